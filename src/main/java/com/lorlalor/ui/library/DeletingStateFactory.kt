/*
 * Creates a fresh Compose Boolean state starting at false, the kind of flag the delete actions
 * reset.
 */
package com.lorlalor.ui.library

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object DeletingStateFactory : () -> MutableState<Boolean> {
    override fun invoke(): MutableState<Boolean> = mutableStateOf(false)
}
