/*
 * Resets the shared dialog state to null whenever it is invoked as a callback.
 */
package com.lorlalor.ui.settings

import androidx.compose.runtime.MutableState

internal class CancelDialogAction(
    private val dialog: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        dialog.value = null
    }
}
