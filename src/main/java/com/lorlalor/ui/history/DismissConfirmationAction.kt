/*
 * Callable that only sets showClearConfirmation to false, closing the confirmation without
 * clearing anything.
 */
package com.lorlalor.ui.history

import androidx.compose.runtime.MutableState

internal class DismissConfirmationAction(private val showClearConfirmation: MutableState<Boolean>) :
    () -> Unit {
    override operator fun invoke() {
        showClearConfirmation.value = false
    }
}
