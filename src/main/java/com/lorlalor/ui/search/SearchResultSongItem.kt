package com.lorlalor.ui.search

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import com.lorlalor.data.search.SearchSong

/**
 * Draws one song row. The index must be valid for uiState.songs.
 */
internal class SearchResultSongItem(
    val uiState: SearchUiState,
    val onSongClick: (List<SearchSong>, Int) -> Unit,
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int,
    ) {
        val uiState = uiState
        val onSongClick = onSongClick
        SearchSongRow(
            uiState.songs[index] as SearchSong,
            SearchResultSongClick(
                onSongClick,
                uiState,
                index
            ),
            composer,
            0,
        )
    }

}
