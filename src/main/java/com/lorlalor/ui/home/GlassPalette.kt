/*
 * Bundles color settings; only the backing color has a default, transparent.
 */
package com.lorlalor.ui.home

import androidx.compose.ui.graphics.Color

internal data class GlassPalette(
  val backingColor: Color = Color.Transparent,
  val baseColors: List<Color>,
  val highlightColor: Color,
  val shadeColor: Color,
)
