/*
 * Lays out HotKeywords as a horizontally scrolling row of chips spaced 9 dp apart. Each chip
 * reports its keyword through onKeywordClick.
 */
package com.lorlalor.ui.search

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Horizontal row of hot-keyword chips.
@Composable
internal fun LazyItemScope.KeywordRowItem(
    onKeywordClick: (String) -> Unit,
) {
    LazyRow(
        modifier = Modifier.padding(top = 12.dp),
        contentPadding = PaddingValues(horizontal = SearchPagePadding),
        horizontalArrangement = Arrangement.spacedBy(9.dp),
    ) {
        // With key = null, items are identified by position. The content-type lookup returns null
        // for every index, so all chips share one type.
        items(
            HotKeywords.size,
            key = null,
            contentType = KeywordContentType(NullContentType, HotKeywords),
        ) { index ->
            val keyword = HotKeywords[index]
            // The handler is remembered per callback and keyword, so each chip gets the same
            // KeywordClick instance across recompositions until either input changes.
            val keywordClick = remember(onKeywordClick, keyword) {
                KeywordClick(onKeywordClick, keyword)
            }
            KeywordChip(keyword, keywordClick)
        }
    }
}
