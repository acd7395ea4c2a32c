/*
 * Renders the singer's albums section as one lazy list item, passing the album list, album total
 * and click callback unchanged.
 */
package com.lorlalor.ui.singer

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.lorlalor.data.singer.SingerDetail

class AlbumsSectionItem(
    private val singer: SingerDetail,
    private val onAlbumClick: (String) -> Unit,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        SingerAlbumsSection(singer.albums, singer.albumTotal, onAlbumClick)
    }
}
