/*
 * Appends an album route for the given id to the shared route list when invoked.
 */
package com.lorlalor.ui.home

import androidx.compose.runtime.snapshots.SnapshotStateList

internal class AlbumPageRouteAdder(
    private val routes: SnapshotStateList<MusicRoute>,
) : (String) -> Unit {
    override fun invoke(id: String) {
        routes += MusicRoute.Album(id)
    }
}
