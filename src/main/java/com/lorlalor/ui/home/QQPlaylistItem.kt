/*
 * Renders the hot playlist section of the home list from the current state, passing the playlists
 * and the click callback to HotPlaylistSection.
 */
package com.lorlalor.ui.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.lorlalor.data.home.QQPlaylist

/** Hot playlist section, shown only when there are playlists. */
internal class QQPlaylistItem(
    private val onPlaylistClick: (QQPlaylist) -> Unit,
    private val state: State<HomeUiState>,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        // An empty playlist list emits nothing, so the item takes no space instead of showing an
        // empty section.
        if (!this@QQPlaylistItem.state.value.content.playlists.isEmpty()) {
            HotPlaylistSection(
                this@QQPlaylistItem.state.value.content.playlists,
                this@QQPlaylistItem.onPlaylistClick,
            )
        }
    }
}
