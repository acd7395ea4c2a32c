package com.lorlalor.ui.search

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

/**
 * Draws one history keyword chip. The index comes from a lazy list sized by items.size, so it
 * stays in range.
 */
class SearchDiscoveryHistoryItemContent(
    val items: List<String>,
    val onKeywordClick: (String) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        // Reuse the remembered click handler unless the callback or the keyword changed
        val onClick = remember(onKeywordClick, item) { { onKeywordClick(item) } }
        KeywordChip(item, onClick)
    }
}
