/*
 * A singleton factory whose each invoke returns a new MutableState that starts at false.
 */
package com.lorlalor.ui.detail

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object FullscreenStateInitializer : () -> MutableState<Boolean> {
    override fun invoke(): MutableState<Boolean> = mutableStateOf(false)
}
