/*
 * Handler that plays ranking songs from the chosen index and then appends the player route to the
 * shared routes list.
 */
package com.lorlalor.ui.home

import androidx.compose.runtime.snapshots.SnapshotStateList
import com.lorlalor.data.ranking.RankingSong
import com.lorlalor.playback.PlaybackViewModel

internal class MusicHomeScreenPlayRankingSongs(
    private val playbackViewModel: PlaybackViewModel,
    private val routes: SnapshotStateList<MusicRoute>
) : (List<RankingSong>, Int) -> Unit {
    override fun invoke(songs: List<RankingSong>, index: Int) {
        // The songs are converted as one list before the index is passed along with that converted
        // list to playback.
        playbackViewModel.playTracks(songs.toRankingPlayableTracks(), index)
        routes += MusicRoute.Player
    }
}
