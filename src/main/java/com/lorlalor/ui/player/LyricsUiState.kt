/*
 * Holds the lyrics screen state: song id, lyric lines, load progress flags and an optional error.
 */
package com.lorlalor.ui.player

import com.lorlalor.data.music.LyricLine

data class LyricsUiState(
    val songMid: String = "",
    val lines: List<LyricLine> = emptyList(),
    val isLoading: Boolean = false,
    val hasLoaded: Boolean = false,
    val error: String? = null,
)
