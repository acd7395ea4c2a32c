package com.lorlalor.ui.home

import androidx.compose.runtime.snapshots.SnapshotStateList
import com.lorlalor.data.music.PlayableTrack
import com.lorlalor.playback.PlaybackViewModel

private class PlayTracksAction(
    private val playbackViewModel: PlaybackViewModel,
    private val routes: SnapshotStateList<MusicRoute>,
) : (List<PlayableTrack>, Int) -> Unit {
    /**
     * Queues the tracks starting at index, then always pushes Player onto the routes.
     */
    override fun invoke(tracks: List<PlayableTrack>, index: Int) {
        playbackViewModel.playTracks(tracks, index)
        routes += MusicRoute.Player
    }
}
