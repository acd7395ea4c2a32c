/*
 * Clips the mini player to a rounded rectangle of fixed width and height, measured from the top
 * left corner. The result can be smaller or larger than the layout it is drawn in.
 */
package com.lorlalor.ui.player

import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection

internal data class MiniPlayerRevealShape(
    val width: Float,
    val height: Float,
    val radius: Float,
) : Shape {
    /**
     * The size passed in is ignored. CornerRadius with only x gives circular corners.
     */
    override fun createOutline(
        size: Size,
        layoutDirection: LayoutDirection,
        density: Density,
    ): Outline =
        Outline.Rounded(
            RoundRect(
                left = 0f,
                top = 0f,
                right = width,
                bottom = height,
                cornerRadius = CornerRadius(x = radius),
            ),
        )
}
