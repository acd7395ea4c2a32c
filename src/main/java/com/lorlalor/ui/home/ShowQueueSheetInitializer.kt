/*
 * Supplies new mutable state for queue sheet visibility, starting hidden on each call.
 */
package com.lorlalor.ui.home

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object ShowQueueSheetInitializer : (() -> MutableState<Boolean>) {
    override fun invoke(): MutableState<Boolean> = mutableStateOf(false)
}
