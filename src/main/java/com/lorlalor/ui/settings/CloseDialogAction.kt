/*
 * Sets the shared dialog state to null, just as the cancel action does.
 */
package com.lorlalor.ui.settings

import androidx.compose.runtime.MutableState

internal class CloseDialogAction(
    private val dialog: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        dialog.value = null
    }
}
