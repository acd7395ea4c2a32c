/*
 * Shows the search history as a horizontal lazy row of keyword chips, 4 dp below the item above,
 * inset by the page padding at both ends and spaced 9 dp apart. Tapping a chip passes its keyword
 * to onKeywordClick.
 */
package com.lorlalor.ui.search

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class SearchDiscoveryHistoryRow(
    val history: List<String>,
    val onKeywordClick: (String) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // A fresh SearchDiscoveryHistoryItems is built on every call, so the row's content always
        // uses the current history list and callback.
        LazyRow(
            modifier = Modifier.padding(top = 4.dp),
            contentPadding = PaddingValues(SearchPagePadding, 0.dp),
            horizontalArrangement = Arrangement.spacedBy(9.dp),
            content = SearchDiscoveryHistoryItems(
                history,
                onKeywordClick
            ),
        )
    }

}
