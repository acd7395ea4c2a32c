/*
 * Renders the new album section of the home list by passing the current albums and the click
 * callback to NewAlbumSection, with no emptiness check of its own.
 */
package com.lorlalor.ui.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.lorlalor.data.home.QQAlbum

/** New album section of the home page. */
internal class QQNewAlbumItem(
    private val onAlbumClick: (QQAlbum) -> Unit,
    private val state: State<HomeUiState>,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        NewAlbumSection(
            this@QQNewAlbumItem.state.value.content.albums,
            this@QQNewAlbumItem.onAlbumClick,
        )
    }
}
