/*
 * Draws the song at a given index as a SearchSongRow. Its click handler keeps both the state and
 * the index, so onSongClick gets the full song list and the tapped song's position rather than
 * just that one song.
 */
package com.lorlalor.ui.search

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.lorlalor.data.search.SearchSong

internal class SearchResultSongItem(
    val uiState: SearchUiState,
    val onSongClick: (List<SearchSong>, Int) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        SearchSongRow(
            uiState.songs[index],
            SearchResultSongClick(
                onSongClick,
                uiState,
                index
            ),
        )
    }

}
