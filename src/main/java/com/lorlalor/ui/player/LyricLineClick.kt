/*
 * Click handler for one lyric line: it ends browsing mode, then passes that line's timeMs to
 * onSeek.
 */
package com.lorlalor.ui.player

import androidx.compose.runtime.MutableState
import com.lorlalor.data.music.LyricLine

internal class LyricLineClick(
    private val onSeek: (Long) -> Unit,
    private val lines: List<LyricLine>,
    private val index: Int,
    private val isBrowsing: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        isBrowsing.value = false
        onSeek(lines[index].timeMs)
    }

}
