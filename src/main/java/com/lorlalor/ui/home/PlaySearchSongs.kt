/*
 * Converts search result songs into playable tracks, plays them from the given index and then
 * opens the player.
 */
package com.lorlalor.ui.home

import androidx.compose.runtime.snapshots.SnapshotStateList
import com.lorlalor.data.search.SearchSong
import com.lorlalor.playback.PlaybackViewModel

internal class PlaySearchSongs(
    private val playbackViewModel: PlaybackViewModel,
    private val routes: SnapshotStateList<MusicRoute>,
) : (List<SearchSong>, Int) -> Unit {
    override fun invoke(songs: List<SearchSong>, index: Int) {
        // The whole song list is converted on every call, so the queue reflects the list passed in
        // at that moment.
        playbackViewModel.playTracks(songs.toSearchPlayableTracks(), index)
        routes += MusicRoute.Player
    }
}
