/*
 * Renders one lazy-list row whose click runs the singer callback and then dismisses, using a
 * remembered handler.
 */
package com.lorlalor.ui.player

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Person
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

internal class SingerItemContent(
    private val onSinger: () -> Unit,
    private val onDismiss: () -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // Reuse the remembered click handler unless one of the callbacks changed.
        val onClick = remember(onSinger, onDismiss) { SingerAndDismiss(onSinger, onDismiss) }
        // The enabled argument is skipped, so itemAction's default applies, and onClick must be
        // passed by name.
        itemAction(
            Icons.Rounded.Person,
            "\u67e5\u770b\u6b4c\u624b",
            onClick = onClick,
        )
    }
}
