/*
 * Creates a fresh Compose selection state starting at null, which DeletePlaylistAction and
 * SaveEditAction overwrite.
 */
package com.lorlalor.ui.library

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object SelectedStateFactory : () -> MutableState<String?> {
    override fun invoke(): MutableState<String?> = mutableStateOf(null)
}
