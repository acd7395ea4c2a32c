/*
 * Renders one page of a horizontal pager of hot playlists as a single row of equal-width cards. It
 * reads from the page lists held by the class, which are already split into pages.
 */
package com.lorlalor.ui.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.pager.PagerScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.lorlalor.data.home.QQPlaylist

internal class HotPlaylistPage(
    private val playlistPages: List<List<QQPlaylist>>,
    private val onPlaylistClick: (QQPlaylist) -> Unit
) {
    @Composable
    operator fun invoke(pagerScope: PagerScope, page: Int) {
        Row(
            modifier = Modifier.fillMaxSize(),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Each card gets weight 1f, so the row's width is shared evenly. With three cards
            // there are two 12dp gaps, so each card is (width - 24dp) / 3 wide. The page must be a
            // valid index into playlistPages, or the lookup throws.
            playlistPages[page].forEach { playlist ->
                PlaylistCard(
                    playlist = playlist,
                    onClick = { onPlaylistClick(playlist) },
                    modifier = Modifier.weight(1f)
                )
            }
        }
    }
}
