package com.lorlalor.ui.download

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/** Accent label on the confirm-delete button, switching to "清空" while clearing the whole list. */
internal class ConfirmDeleteLabel(
    private val clearingList: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(scope: RowScope) {
        // Reading clearingList.value during composition makes the label recompose whenever the
        // flag flips.
        Text(
            text = if (clearingList.value) "清空" else "删除",
            color = MaterialTheme.colorScheme.error,
        )
    }
}
