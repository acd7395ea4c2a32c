/*
 * Renders a single lyric line, or a loading or error message instead, and picks which line matches
 * the playback position. currentLyric returns the last line whose time is at or before positionMs.
 * For example, with lines at 0, 5000 and 12000 ms and a position of 7000, it returns the 5000
 * line. Before the first line, or with no lines, it returns null. LyricsText scales the font by
 * fontScale and fades the bottom of the text while collapsed.
 */
package com.lorlalor.ui.player

import androidx.compose.foundation.layout.Box
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp
import com.lorlalor.playback.PlaybackUiState

data class SongListTextMetrics(val secondaryFontSize: TextUnit = 13.sp)

data class SongListTextSize(val metrics: SongListTextMetrics = SongListTextMetrics())

/**
 * Because this is a static composition local, providing a new value recomposes the whole subtree
 * under the provider. Without a provider, readers get a default SongListTextSize whose secondary
 * size is 13.sp.
 */
val LocalSongListTextSize = staticCompositionLocalOf { SongListTextSize() }

/**
 * The line playing at the current position: the last one that starts at or before it.
 */
fun PlaybackUiState.currentLyric(lyrics: LyricsUiState): String? =
    lyrics.lines.lastOrNull { it.timeMs <= positionMs }?.text

@Composable
fun LyricsText(
    currentLine: String?,
    isLoading: Boolean,
    error: String?,
    expanded: Boolean,
    fontScale: Float,
    fontSize: TextUnit,
    fadeColor: Color,
    modifier: Modifier = Modifier,
) {
    // Collapsed, the text keeps to three lines and its lower part fades into fadeColor.
    Box(
        modifier.drawWithContent {
            // The content is drawn first, so the gradient rectangle paints over the text rather
            // than under it.
            drawContent()
            // The gradient is transparent over the top 70% of the box and blends to fadeColor at
            // the bottom edge. When expanded, nothing is drawn over the text.
            if (!expanded) drawRect(Brush.verticalGradient(0.7f to Color.Transparent, 1f to fadeColor))
        },
        contentAlignment = Alignment.CenterStart,
    ) {
        Text(
            text = when {
                // Loading wins over an error, and an error wins over the line. A null line shows
                // as empty text.
                isLoading -> "歌词加载中…"
                error != null -> error
                else -> currentLine.orEmpty()
            },
            fontSize = fontSize * fontScale,
            maxLines = if (expanded) Int.MAX_VALUE else 3,
            overflow = TextOverflow.Ellipsis,
        )
    }
}
