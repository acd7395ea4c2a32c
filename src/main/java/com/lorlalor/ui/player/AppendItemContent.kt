/*
 * Renders one lazy-list row whose click appends and then dismisses, using a handler that is
 * remembered across recompositions.
 */
package com.lorlalor.ui.player

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.QueueMusic
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

internal class AppendItemContent(
    private val onAppend: () -> Unit,
    private val onDismiss: () -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // Reuse the remembered click handler unless one of the callbacks changed.
        val onClick = remember(onAppend, onDismiss) { AppendAndDismiss(onAppend, onDismiss) }
        // The enabled argument is skipped, so itemAction's default applies, and onClick must be
        // passed by name after it.
        itemAction(
            Icons.Rounded.QueueMusic,
            "\u52a0\u5165\u64ad\u653e\u5217\u8868",
            onClick = onClick,
        )
    }
}
