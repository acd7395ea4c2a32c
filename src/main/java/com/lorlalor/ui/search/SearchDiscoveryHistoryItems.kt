/*
 * Adds one lazy-list item per history keyword, with null keys and a content type built from the
 * history list, and draws every item through a single shared item-content object.
 */
package com.lorlalor.ui.search

import androidx.compose.foundation.lazy.LazyListScope

internal class SearchDiscoveryHistoryItems(
    val history: List<String>,
    val onKeywordClick: (String) -> Unit,
) : Function1<LazyListScope, Unit> {
    override fun invoke(scope: LazyListScope) {
        val itemContent = SearchDiscoveryHistoryItemContent(history, onKeywordClick)
        scope.items(
            history.size,
            null,
            KeywordContentType(NullContentType, history),
        ) { index -> itemContent(this, index) }
    }

}
