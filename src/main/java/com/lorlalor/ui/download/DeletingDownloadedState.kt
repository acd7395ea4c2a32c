/*
 * Each call creates a new Compose boolean state starting false; callers must remember it
 * themselves.
 */
package com.lorlalor.ui.download

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object DeletingDownloadedState : () -> MutableState<Boolean> {
    override fun invoke(): MutableState<Boolean> = mutableStateOf(false)
}
