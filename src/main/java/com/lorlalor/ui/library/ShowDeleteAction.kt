/*
 * Click handler that passes true to setDeleting for the given deleting state.
 */
package com.lorlalor.ui.library

import androidx.compose.runtime.MutableState

internal class ShowDeleteAction(private val deleting: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        setDeleting(deleting, true)
    }
}
