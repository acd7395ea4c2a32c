/*
 * Starts playback of downloaded tasks from a chosen index, then opens the player screen.
 */
package com.lorlalor.ui.home

import androidx.compose.runtime.snapshots.SnapshotStateList
import com.lorlalor.data.download.DownloadTask
import com.lorlalor.playback.PlaybackViewModel

internal class PlayDownloadedTracks(
    private val playbackViewModel: PlaybackViewModel,
    private val routes: SnapshotStateList<MusicRoute>,
) : (List<DownloadTask>, Int) -> Unit {
    override fun invoke(tracks: List<DownloadTask>, index: Int) {
        playbackViewModel.playDownloadedTracks(tracks, index)
        // The player route is appended only after the play call returns, so playback is requested
        // before navigation.
        routes += MusicRoute.Player
    }
}
