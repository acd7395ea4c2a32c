/*
 * Click handler that sets the shared choosing flag to true and never clears it.
 */
package com.lorlalor.ui.player

import androidx.compose.runtime.MutableState

internal class ChooseOpener(
    private val choosing: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        choosing.value = true
    }
}
