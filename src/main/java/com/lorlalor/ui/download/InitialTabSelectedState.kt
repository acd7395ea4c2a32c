/*
 * Factory giving a new false-initialized Boolean state on each call.
 */
package com.lorlalor.ui.download

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal val InitialTabSelectedState: () -> MutableState<Boolean> = { mutableStateOf(false) }
