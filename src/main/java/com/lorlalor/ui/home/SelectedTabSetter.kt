/*
 * Writes the chosen tab into shared MutableState, so every reader of it recomposes.
 */
package com.lorlalor.ui.home

import androidx.compose.runtime.MutableState

internal class SelectedTabSetter(private val selectedTab: MutableState<HomeTab>) : Function1<HomeTab, Unit> {
  override fun invoke(tab: HomeTab) {
    selectedTab.value = tab
  }
}
