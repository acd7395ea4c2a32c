/*
 * Supplies a lazy-list item key for each lyric line index.
 */
package com.lorlalor.ui.player

import com.lorlalor.data.music.LyricLine

internal class LyricItemKey(private val lines: List<LyricLine>) : (Int) -> Any {
    /**
     * Adding the index keeps keys distinct when two lines share a timestamp, for example 1200-3
     * and 1200-4.
     */
    override fun invoke(index: Int): Any = "${lines[index].timeMs}-$index"
}
