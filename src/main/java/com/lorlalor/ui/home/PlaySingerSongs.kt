/*
 * Plays a singer's songs from a chosen index, stamping each track with the current singer's mid,
 * and then opens the player.
 */
package com.lorlalor.ui.home

import androidx.compose.runtime.snapshots.SnapshotStateList
import com.lorlalor.data.music.PlayableTrack
import com.lorlalor.data.singer.SingerSong
import com.lorlalor.playback.PlaybackViewModel

private class PlaySingerSongs(
    private val playbackViewModel: PlaybackViewModel,
    private val routes: SnapshotStateList<MusicRoute>,
    private val currentRoute: MusicRoute,
) : (List<SingerSong>, Int) -> Unit {
    override fun invoke(songs: List<SingerSong>, index: Int) {
        // currentRoute must be a MusicRoute.Singer, or the cast throws on the first song; with an
        // empty list the lambda never runs, so no cast happens.
        val tracks = songs.map { song ->
            song.toPlayableTrack().copy(singerMid = (currentRoute as MusicRoute.Singer).mid)
        }
        playbackViewModel.playTracks(tracks, index)
        routes += MusicRoute.Player
    }
}
