/*
 * Abandons the current edit by setting editing to null, so nothing is created or renamed.
 */
package com.lorlalor.ui.library

import androidx.compose.runtime.MutableState

internal class ClearEditingAction(
    private val editing: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        editing.value = null
    }
}
