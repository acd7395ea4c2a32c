/*
 * Immutable snapshot of the search screen: typed and submitted text, category, song or media
 * results, paging flags, history and error.
 */
package com.lorlalor.ui.search

import com.lorlalor.data.search.SearchCategory
import com.lorlalor.data.search.SearchMedia
import com.lorlalor.data.search.SearchSong

data class SearchUiState(
    val query: String = "",
    val submittedKeyword: String = "",
    val category: SearchCategory = SearchCategory.SONG,
    val songs: List<SearchSong> = emptyList(),
    val media: List<SearchMedia> = emptyList(),
    val total: Int = 0,
    val history: List<String> = emptyList(),
    val hasSearched: Boolean = false,
    val isInitialLoading: Boolean = false,
    val isLoadingMore: Boolean = false,
    val endReached: Boolean = false,
    val errorMessage: String? = null,
) {
    /**
     * Counts only the list for the current category, so SONG with 3 songs and 5 media gives 3.
     */
    val resultCount: Int
        get() = when (category) {
            SearchCategory.SONG -> songs.size
            else -> media.size
        }
}
