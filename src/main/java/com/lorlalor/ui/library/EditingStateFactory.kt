/*
 * Creates a fresh Compose editing state starting at null, which SaveEditAction treats as no open
 * edit.
 */
package com.lorlalor.ui.library

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object EditingStateFactory : () -> MutableState<String?> {
    override fun invoke(): MutableState<String?> = mutableStateOf(null)
}
