package com.lorlalor.ui.download

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

/** 选择模式标记。 */

internal val IsSelectingState: () -> MutableState<Boolean> = { mutableStateOf(false) }
