/*
 * Appends an album route for the given id to the end of the shared route list.
 */
package com.lorlalor.ui.home

import androidx.compose.runtime.snapshots.SnapshotStateList

internal class AlbumRouteAdder(
    private val routes: SnapshotStateList<MusicRoute>,
) : (String) -> Unit {
    override fun invoke(id: String) {
        routes += MusicRoute.Album(id)
    }
}
