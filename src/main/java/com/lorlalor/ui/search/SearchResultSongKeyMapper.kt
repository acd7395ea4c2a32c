/*
 * Turns a list index into the stableKey of the song at that position, for use as the lazy-list
 * key.
 */
package com.lorlalor.ui.search

internal class SearchResultSongKeyMapper(
    val uiState: SearchUiState,
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any {
        return uiState.songs[index].stableKey
    }

}
