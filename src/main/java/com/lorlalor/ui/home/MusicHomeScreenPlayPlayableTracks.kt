/*
 * Handler that starts playback of a track list at the chosen index, then appends the player route
 * to the shared routes list.
 */
package com.lorlalor.ui.home

import androidx.compose.runtime.snapshots.SnapshotStateList
import com.lorlalor.data.music.PlayableTrack
import com.lorlalor.playback.PlaybackViewModel

internal class MusicHomeScreenPlayPlayableTracks(
    private val playbackViewModel: PlaybackViewModel,
    private val routes: SnapshotStateList<MusicRoute>
) : (List<PlayableTrack>, Int) -> Unit {
    override fun invoke(tracks: List<PlayableTrack>, index: Int) {
        // Playback is requested before navigation, so the player route is appended only after the
        // new queue has been handed over.
        playbackViewModel.playTracks(tracks, index)
        routes += MusicRoute.Player
    }
}
