/*
 * Creates a fresh Compose name state starting empty, the kind TruncateNameInput writes capped
 * input into.
 */
package com.lorlalor.ui.library

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object NameStateFactory : () -> MutableState<String> {
    override fun invoke(): MutableState<String> = mutableStateOf("")
}
