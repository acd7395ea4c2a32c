/*
 * Draws the album at a given lazy-list index as an album card. Clicking the card passes that album
 * to the supplied callback.
 */
package com.lorlalor.ui.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.lorlalor.data.home.QQAlbum

internal class NewAlbumItemContent(
    private val items: List<QQAlbum>,
    private val onAlbumClick: (QQAlbum) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val album = items[index]
        AlbumCard(
            album = album,
            onClick = { onAlbumClick(album) }
        )
    }
}
