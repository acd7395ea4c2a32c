/*
 * Share click handler: hides the dropdown, then calls onShare.
 */
package com.lorlalor.ui.download

import androidx.compose.runtime.MutableState

internal class ShareMenuItemClick(
    private val onShare: () -> Unit,
    private val menuExpanded: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
                        // Cleared before onShare runs.
                        menuExpanded.value = false
                        onShare()
                    }
}
