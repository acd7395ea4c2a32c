/*
 * Draws the header above the search results as one full-width row, with the current category label
 * at the start and the total result count at the end. The label has weight 1f, so it takes all the
 * width the count does not need and the count stays at the row's end edge.
 */
package com.lorlalor.ui.search

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

internal class SearchResultHeader(
    val uiState: SearchUiState,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // Page padding on both sides, 4 dp above and 8 dp below, so the gap is larger on the side
        // facing the first result.
        Row(
            Modifier
                .fillMaxWidth()
                .padding(SearchPagePadding, 4.dp, SearchPagePadding, 8.dp),
            Arrangement.Start,
            Alignment.CenterVertically,
        ) {
            Text(
                text = uiState.category.label,
                modifier = Modifier.weight(1f),
                color = MaterialTheme.colorScheme.onSurface,
                fontWeight = FontWeight.Black,
                style = MaterialTheme.typography.titleMedium,
            )
            // The count text is formatCount's output for uiState.total, followed by a space and a
            // fixed unit suffix.
            Text(
                text = formatCount(uiState.total) + " 项",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelMedium,
            )
        }
    }

}
