/*
 * Creates the selection mode state, starting false so history opens outside selection mode.
 */
package com.lorlalor.ui.history

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object SelectingStateInitializer : () -> MutableState<Boolean> {
    override fun invoke(): MutableState<Boolean> = mutableStateOf(false)
}
