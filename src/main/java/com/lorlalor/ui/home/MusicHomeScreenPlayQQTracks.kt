/*
 * Handler that plays QQ tracks: each is converted to a playable track, playback starts at the
 * index, and the player route is appended.
 */
package com.lorlalor.ui.home

import androidx.compose.runtime.snapshots.SnapshotStateList
import com.lorlalor.data.home.QQTrack
import com.lorlalor.playback.PlaybackViewModel

internal class MusicHomeScreenPlayQQTracks(
    private val playbackViewModel: PlaybackViewModel,
    private val routes: SnapshotStateList<MusicRoute>
) : (List<QQTrack>, Int) -> Unit {
    override fun invoke(tracks: List<QQTrack>, index: Int) {
        // The conversion maps every track in order, so the list keeps its size and index still
        // selects the same song.
        playbackViewModel.playTracks(tracks.map(QQTrack::toPlayableTrack), index)
        routes += MusicRoute.Player
    }
}
