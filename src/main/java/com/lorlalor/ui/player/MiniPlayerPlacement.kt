/*
 * Stores the mini player's position and collapsed flag; the view model keeps x and y within 0 to
 * 1.
 */
package com.lorlalor.ui.player

data class MiniPlayerPlacement(
    val x: Float = 0f,
    val y: Float = 1f,
    val collapsed: Boolean = false,
)
