package com.lorlalor.ui.download

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

/**
 * Each call returns a fresh state starting at null; callers must keep the one they create.
 */
internal object ExportTaskIdState : () -> MutableState<String?> {
    // Id of the download being exported, or null when none is.
    override fun invoke(): MutableState<String?> = mutableStateOf<String?>(null)
}
