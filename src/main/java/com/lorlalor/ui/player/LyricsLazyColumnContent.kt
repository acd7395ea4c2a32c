/*
 * Fills a lazy list with one row per lyric line. A single shared LyricLineItem holds the colors,
 * the play position, the browsing and focus states, and the seek callback. Each item slot then
 * calls that item's extension invoke with its own index.
 */
package com.lorlalor.ui.player

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.Color
import com.lorlalor.data.music.LyricLine

internal class LyricsLazyColumnContent(
    private val lines: List<LyricLine>,
    private val currentIndex: Int,
    private val contentColor: Color,
    private val secondaryColor: Color,
    private val isBrowsing: MutableState<Boolean>,
    private val focusedIndex: State<Int>,
    private val onSeek: (Long) -> Unit,
) {
    operator fun LazyListScope.invoke() {
        // A single LyricLineItem is built here and reused by every row. All rows therefore read
        // the same isBrowsing and focusedIndex state objects.
        val lineItem = LyricLineItem(
            currentIndex = currentIndex,
            lines = lines,
            contentColor = contentColor,
            secondaryColor = secondaryColor,
            isBrowsing = isBrowsing,
            focusedIndex = focusedIndex,
            onSeek = onSeek,
        )
        // LyricItemKey gives each row a stable key. The extension invoke needs the with block
        // because it is a member of LyricLineItem.
        items(
            count = lines.size,
            key = LyricItemKey(lines),
            contentType = ItemsContentType(ItemsDefaultContentType, lines),
        ) { index -> with(lineItem) { invoke(index) } }
    }

}
