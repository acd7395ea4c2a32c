/*
 * Click handler that hides the dropdown menu, then runs onDelete.
 */
package com.lorlalor.ui.download

import androidx.compose.runtime.MutableState

internal class DeleteMenuItemClick(
    private val onDelete: () -> Unit,
    private val menuExpanded: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
                        // The menu closes before the callback runs.
                        menuExpanded.value = false
                        onDelete()
                    }
}
