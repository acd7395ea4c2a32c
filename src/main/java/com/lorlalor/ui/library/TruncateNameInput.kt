/*
 * Stores typed text into the name state, keeping at most its first 40 characters.
 */
package com.lorlalor.ui.library

import androidx.compose.runtime.MutableState

internal class TruncateNameInput(
    private val name: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        // A 45-character input keeps characters 1 to 40; shorter input is stored unchanged.
        name.value = it.take(40)
    }
}
