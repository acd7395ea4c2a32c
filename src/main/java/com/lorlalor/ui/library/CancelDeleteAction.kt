/*
 * Cancels a pending delete by resetting the shared deleting flag to false, leaving playlists
 * untouched.
 */
package com.lorlalor.ui.library

import androidx.compose.runtime.MutableState

internal class CancelDeleteAction(
    private val deleting: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        deleting.value = false
    }
}
