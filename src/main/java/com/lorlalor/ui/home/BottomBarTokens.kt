package com.lorlalor.ui.home

import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.SpringSpec
import androidx.compose.animation.core.spring
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

internal object BottomBarTokens {
  val height = 60.dp
  val searchWidth = 60.dp
  val gap = 8.dp
  val maxWidth = 420.dp
  val horizontalPadding = 12.dp
  val verticalPadding = 6.dp
  val selectionHorizontalInset = 4.dp
  /**
   * With the 60.dp bar, the 44.dp pill leaves 8.dp above and below.
   */
  val selectionHeight = 44.dp
  // Centers the selection pill vertically inside the bar
  val selectionVerticalInset = (height - selectionHeight) / 2
  val iconSize = 22.dp
  val searchIconSize = 24.dp

  /**
   * No-bouncy damping stops the selection pill without overshoot.
   */
  val selection: SpringSpec<Dp> = spring<Dp>(dampingRatio = Spring.DampingRatioNoBouncy, stiffness = Spring.StiffnessMedium)
}
