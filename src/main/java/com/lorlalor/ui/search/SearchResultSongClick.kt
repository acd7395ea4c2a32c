/*
 * Row click handler that passes the whole current song list from uiState and this row's index to
 * onSongClick.
 */
package com.lorlalor.ui.search

import com.lorlalor.data.search.SearchSong

internal class SearchResultSongClick(
    val onSongClick: (List<SearchSong>, Int) -> Unit,
    val uiState: SearchUiState,
    val index: Int,
) : Function0<Unit> {
    override fun invoke() {
        onSongClick(uiState.songs, index)
    }

}
