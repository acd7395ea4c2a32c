/*
 * Callback taking a track list and a start index: it asks the playback view model to play those
 * tracks from that index, then appends the Player route to routes.
 */
package com.lorlalor.ui.home

import androidx.compose.runtime.snapshots.SnapshotStateList
import com.lorlalor.data.music.PlayableTrack
import com.lorlalor.playback.PlaybackViewModel

internal class PlayTracksAction(
    private val playbackViewModel: PlaybackViewModel,
    private val routes: SnapshotStateList<MusicRoute>,
) : (List<PlayableTrack>, Int) -> Unit {
    override fun invoke(tracks: List<PlayableTrack>, startIndex: Int) {
        playbackViewModel.playTracks(tracks, startIndex)
        routes.add(MusicRoute.Player)
    }
}
