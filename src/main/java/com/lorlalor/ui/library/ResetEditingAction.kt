/*
 * Click handler that passes empty strings to setEditing and then to setName, in that order.
 */
package com.lorlalor.ui.library

import androidx.compose.runtime.MutableState

internal class ResetEditingAction(
    private val editing: MutableState<String?>,
    private val name: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        setEditing(editing, "")
        setName(name, "")
    }
}
