/*
 * Click handler that appends a playlist route, keyed by the tapped playlist's id, to the shared
 * observable routes list.
 */
package com.lorlalor.ui.home

import androidx.compose.runtime.snapshots.SnapshotStateList
import com.lorlalor.data.home.QQPlaylist

internal class MusicHomeScreenOpenQQPlaylist(
    private val routes: SnapshotStateList<MusicRoute>
) : (QQPlaylist) -> Unit {
    override fun invoke(it: QQPlaylist) {
        routes += MusicRoute.Playlist(it.id)
    }
}
