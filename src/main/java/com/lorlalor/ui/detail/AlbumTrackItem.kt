/*
 * Renders one album track row for a lazy list by reading the track at the given index and pairing
 * it with an AlbumPlayTrack built from the shared onPlayTrack, the album and that same index.
 */
package com.lorlalor.ui.detail

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.lorlalor.data.music.AlbumDetail
import com.lorlalor.data.music.PlayableTrack

class AlbumTrackItem(
    private val items: List<PlayableTrack>,
    private val onPlayTrack: (List<PlayableTrack>, Int) -> Unit,
    private val album: AlbumDetail,
) {

    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        // The null last argument leaves album rows without the album-click action that playlist
        // rows get; items[index] throws for an index outside items.
        DetailTrackRow(
            index,
            items[index],
            AlbumPlayTrack(
                onPlayTrack = onPlayTrack,
                album = album,
                index = index
            ),
            null
        )
    }

}
