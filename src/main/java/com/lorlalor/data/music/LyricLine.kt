/*
 * One line of lyrics, paired with its time in milliseconds.
 */
package com.lorlalor.data.music

data class LyricLine(val timeMs: Long, val text: String)
