/*
 * Orders lyric lines by timeMs, earliest first; equal times compare as 0.
 */
package com.lorlalor.data.music

import java.util.Comparator

internal class LyricLineTimeComparator : Comparator<LyricLine> {
    override fun compare(a: LyricLine, b: LyricLine): Int = compareValues(a.timeMs, b.timeMs)
}
