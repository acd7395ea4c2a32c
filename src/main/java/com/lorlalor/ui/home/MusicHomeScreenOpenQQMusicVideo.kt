/*
 * Click handler that appends a video route to the shared routes list when a music video is tapped.
 * The route carries the video's id, title, artist and cover URL, all taken from the tapped item.
 */
package com.lorlalor.ui.home

import androidx.compose.runtime.snapshots.SnapshotStateList
import com.lorlalor.data.home.QQMusicVideo

internal class MusicHomeScreenOpenQQMusicVideo(
    private val routes: SnapshotStateList<MusicRoute>
) : (QQMusicVideo) -> Unit {
    override fun invoke(it: QQMusicVideo) {
        routes += MusicRoute.Video(
            it.videoId,
            it.title,
            it.artist,
            it.coverUrl
        )
    }
}
