/*
 * Fills a lazy list with one header item followed by one row per playlist track, passing play,
 * playlist and model into each.
 */
package com.lorlalor.ui.library

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.itemsIndexed
import com.lorlalor.data.library.LibraryViewModel
import com.lorlalor.data.library.UserPlaylist
import com.lorlalor.data.music.PlayableTrack
import com.lorlalor.ui.detail.TrackKey

internal class PlaylistTracksList(
    private val playlist: UserPlaylist,
    private val onPlay: (List<PlayableTrack>, Int) -> Unit,
    private val model: LibraryViewModel,
) : (LazyListScope) -> Unit {
    override fun invoke(lazyListScope: LazyListScope) {
        // The header sits at list position zero, but itemsIndexed still numbers tracks from zero,
        // so the third track gets index 2.
        lazyListScope.item { PlaylistHeaderItem(onPlay, playlist) }
        val list = playlist.tracks
        lazyListScope.itemsIndexed(
            items = list,
            key = TrackKey,
            itemContent = { index, track -> TrackItemContent(list, onPlay, playlist, model)(this, index, track) }
       )
   }
}
