/*
 * Renders one playlist track row for a lazy list by picking the track at the given index and
 * giving the row two callbacks: one that plays the playlist from that index and one that opens the
 * track's album.
 */
package com.lorlalor.ui.detail

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.lorlalor.data.music.PlayableTrack
import com.lorlalor.data.music.PlaylistDetail

public class PlaylistTrackItem(
    private val items: List<PlayableTrack>,
    private val onAlbumClick: (String) -> Unit,
    private val onPlayTrack: (List<PlayableTrack>, Int) -> Unit,
    private val playlist: PlaylistDetail,
) {

    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        val track = items[index]
        // The local names shadow the constructor properties, so this. is needed to reach the
        // originals.
        val onPlayTrack = PlayTrackAction(this.onPlayTrack, playlist, index)
        // Remembered per handler and track, so recompositions reuse the same action until either
        // changes.
        val onAlbumClick = remember(this.onAlbumClick, track) { AlbumClickAction(this.onAlbumClick, track) }
        return DetailTrackRow(index, track, onPlayTrack, onAlbumClick)
    }


}
