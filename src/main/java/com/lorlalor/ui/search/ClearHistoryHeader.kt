/*
 * Draws the title row of the recent-search section as one lazy-list item: a history icon, a bold
 * label and a clear button. It holds no state; the button just calls the caller's onClearHistory.
 */
package com.lorlalor.ui.search

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.History
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

// Header of the recent-search section with a clear button.
@Composable
internal fun LazyItemScope.ClearHistoryHeader(
    onClearHistory: () -> Unit,
) {
    // Horizontal padding uses SearchPagePadding, the same value the keyword row uses as content
    // padding, so both sections line up at the edges.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(
                start = SearchPagePadding,
                top = 30.dp,
                end = SearchPagePadding,
            ),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        // A null contentDescription leaves the icon out of accessibility readouts; the label
        // beside it carries the meaning.
        Icon(
            imageVector = Icons.Rounded.History,
            contentDescription = null,
            modifier = Modifier.size(19.dp),
            tint = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        // weight(1f) gives the label all remaining width, which pushes the button to the end edge
        // despite Arrangement.Start.
        Text(
            text = "最近搜索",
            modifier = Modifier
                .weight(1f)
                .padding(start = 7.dp),
            color = MaterialTheme.colorScheme.onSurface,
            style = MaterialTheme.typography.titleSmall,
            fontWeight = FontWeight.Bold,
        )
        TextButton(
            onClick = onClearHistory,
            content = { Text(text = "清空") },
        )
    }
}
