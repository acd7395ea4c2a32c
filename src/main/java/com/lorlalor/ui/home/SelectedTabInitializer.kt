/*
 * Supplies the initial tab selection as new mutable state, starting on HomeTab.Home for each call.
 */
package com.lorlalor.ui.home

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object SelectedTabInitializer : (() -> MutableState<HomeTab>) {
    override fun invoke(): MutableState<HomeTab> = mutableStateOf(HomeTab.Home)
}
