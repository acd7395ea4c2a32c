package com.lorlalor.ui.search

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * A horizontal row of history keywords, placed as a single item of the outer lazy list.
 */
internal class SearchDiscoveryHistoryRow(
    val history: List<String>,
    val onKeywordClick: (String) -> Unit,
) : Function3<LazyItemScope, Composer, Int, Unit> {
    override fun invoke(
        scope: LazyItemScope,
        composer: Composer,
        changed: Int,
    ) {
        // SearchPagePadding on the sides lines the chips up with the page edge. Chips sit 9dp
        // apart, 4dp below the previous item.
        LazyRow(
            Modifier.padding(top = 4.dp),
            null,
            PaddingValues(SearchPagePadding, 0.dp),
            false,
            Arrangement.spacedBy(9.dp),
            null,
            null,
            false,
            SearchDiscoveryHistoryItems(
                history,
                onKeywordClick
            ),
            composer,
            24966,
            234,
        )
    }

}
