package com.lorlalor.ui.download

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

/**
 * Each call returns a new state starting at false, so callers must hold one instance.
 */
internal object ClearingListState : () -> MutableState<Boolean> {
    // Whether the whole list is being cleared; decides which wording the confirm button shows.
    override fun invoke(): MutableState<Boolean> = mutableStateOf(false)
}
