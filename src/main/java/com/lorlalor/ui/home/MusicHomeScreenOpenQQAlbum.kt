/*
 * Click handler that appends an album route, built from the tapped album's mid, to the shared
 * observable routes list.
 */
package com.lorlalor.ui.home

import androidx.compose.runtime.snapshots.SnapshotStateList
import com.lorlalor.data.home.QQAlbum

internal class MusicHomeScreenOpenQQAlbum(
    private val routes: SnapshotStateList<MusicRoute>
) : (QQAlbum) -> Unit {
    override fun invoke(it: QQAlbum) {
        routes += MusicRoute.Album(it.mid)
    }
}
