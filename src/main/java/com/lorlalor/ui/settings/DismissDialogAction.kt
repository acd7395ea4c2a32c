/*
 * Resets the shared dialog state to null and takes no other action.
 */
package com.lorlalor.ui.settings

import androidx.compose.runtime.MutableState

internal class DismissDialogAction(
    private val dialog: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        dialog.value = null
    }
}
