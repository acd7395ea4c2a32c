/*
 * Draws a full-width tonal retry button as a lazy-list item, with the page padding at the sides
 * and 12 dp above and below. Pressing it calls onRetry directly, and the button's label is the
 * shared retryButtonContent composable.
 */
package com.lorlalor.ui.search

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.FilledTonalButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class SearchResultRetryItem(
    val onRetry: () -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        FilledTonalButton(
            onClick = onRetry,
            modifier =
                Modifier
                    .fillMaxWidth()
                    .padding(SearchPagePadding, 12.dp),
            content = ComposableSingletonsSearchScreen.retryButtonContent,
        )
    }

}
