/*
 * Creates the clear confirmation flag, starting false so no confirmation shows at first.
 */
package com.lorlalor.ui.history

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object ShowClearConfirmationInitializer : () -> MutableState<Boolean> {
    override fun invoke(): MutableState<Boolean> = mutableStateOf(false)
}
