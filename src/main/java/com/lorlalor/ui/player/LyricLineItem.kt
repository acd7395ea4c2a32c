/*
 * Composes one centered lyric row for a lazy list and decides whether that row is the highlighted
 * one. While isBrowsing is true, the highlight follows focusedIndex and rows can be tapped to
 * seek. Otherwise it follows currentIndex and taps do nothing. Both states are read during
 * composition, so changing them recomposes the rows.
 */
package com.lorlalor.ui.player

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorlalor.data.music.LyricLine

internal class LyricLineItem(
    private val currentIndex: Int,
    private val lines: List<LyricLine>,
    private val contentColor: Color,
    private val secondaryColor: Color,
    private val isBrowsing: MutableState<Boolean>,
    private val focusedIndex: State<Int>,
    private val onSeek: (Long) -> Unit,
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
            // Example: while browsing with focusedIndex 7 and currentIndex 3, only row 7 is
            // active. Once browsing ends, row 3 is active instead.
            val active = index == if (isBrowsing.value) focusedIndex.value else currentIndex
            // The remembered source lets each row keep the same interaction source across
            // recompositions. With indication set to null, taps show no visual feedback.
            val interactionSource = remember { MutableInteractionSource() }
            // Active rows use contentColor, bold weight and titleMedium; all other rows use
            // secondaryColor and bodyLarge. A tap runs LyricLineClick, which clears isBrowsing
            // before seeking, so only one seek is possible per browsing session.
            Text(
                text = lines[index].text,
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable(
                        interactionSource = interactionSource,
                        indication = null,
                        enabled = isBrowsing.value,
                        onClick = LyricLineClick(onSeek, lines, index, isBrowsing),
                    )
                    .padding(horizontal = 8.dp),
                color = if (active) contentColor else secondaryColor,
                fontWeight = if (active) FontWeight.Bold else FontWeight.Normal,
                textAlign = TextAlign.Center,
                lineHeight = 25.sp,
                style = if (active) MaterialTheme.typography.titleMedium else MaterialTheme.typography.bodyLarge,
            )
    }

}
