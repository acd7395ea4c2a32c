/*
 * Groups the mini player's computed sizes and whether controls use two rows.
 */
package com.lorlalor.ui.player

import androidx.compose.ui.unit.Dp

data class MiniPlayerMetrics(
    val informationWidth: Dp,
    val informationHeight: Dp,
    val lyricLineHeight: Dp,
    val expandedHeight: Dp,
    val twoControlRows: Boolean,
)
