package com.lorlalor.ui.player

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.QueueMusic
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

internal class AppendItemContent(
    private val onAppend: () -> Unit,
    private val onDismiss: () -> Unit,
) : (LazyItemScope, Composer, Int) -> Unit {
    override fun invoke(
        scope: LazyItemScope,
        composer: Composer,
        changed: Int
    ) {
        // When the masked change bits equal 0x10 and the composer allows skipping, the previous
        // output is kept and nothing below runs.
        if ((changed and 0x51) == 0x10 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(
                    1450630972,
                    changed,
                    -1,
                    "com.lorlalor.ui.player.SongActionsSheet.<anonymous>.<anonymous>.<anonymous> (SongActions.kt:58)"
                )
            }
            // Reuse the remembered click handler unless one of the callbacks changed.
            composer.startReplaceGroup(2008510347)
            // Non-short-circuit or keeps both changed() calls running, so each callback is
            // compared and recorded on every pass.
            val invalid = composer.changed(onAppend) or composer.changed(onDismiss)
            var onClick = composer.rememberedValue()
            // Composer.Empty means nothing is stored yet, so the first pass always builds the
            // handler.
            if (invalid || onClick === Composer.Empty) {
                onClick = AppendAndDismiss(onAppend, onDismiss)
                composer.updateRememberedValue(onClick)
            }
            composer.endReplaceGroup()
            // The cast holds because this group's slot only ever stores an AppendAndDismiss.
            @Suppress("UNCHECKED_CAST")
            itemAction(
                Icons.Rounded.QueueMusic,
                "\u52a0\u5165\u64ad\u653e\u5217\u8868",
                false,
                onClick as () -> Unit,
                composer,
                48,
                4
            )
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
