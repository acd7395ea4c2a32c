/*
 * Plays an already-playable track list from the given index and then appends the player route.
 */
package com.lorlalor.ui.home

import androidx.compose.runtime.snapshots.SnapshotStateList
import com.lorlalor.data.music.PlayableTrack
import com.lorlalor.playback.PlaybackViewModel

private class PlayTrackListAction(
    private val playbackViewModel: PlaybackViewModel,
    private val routes: SnapshotStateList<MusicRoute>,
) : (List<PlayableTrack>, Int) -> Unit {
    override fun invoke(tracks: List<PlayableTrack>, index: Int) {
        playbackViewModel.playTracks(tracks, index)
        // Navigation follows the play call, so the player opens after the queue and index are
        // handed over.
        routes += MusicRoute.Player
    }
}
