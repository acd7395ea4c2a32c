package com.lorlalor.ui.search

import androidx.compose.foundation.lazy.LazyListScope

/**
 * Adds one lazy item per keyword. An empty history adds nothing, and the same list backs both the
 * count and the content.
 */
internal class SearchDiscoveryHistoryItems(
    val history: List<String>,
    val onKeywordClick: (String) -> Unit,
) : Function1<LazyListScope, Unit> {
    override fun invoke(scope: LazyListScope) {
        val items = history
        val onKeywordClick = onKeywordClick
        val type = NullContentType
        val itemContent = SearchDiscoveryHistoryItemContent(items, onKeywordClick)
        scope.items(
            items.size,
            null,
            KeywordContentType(type, items),
        ) { index -> itemContent(this, index) }
    }

}
