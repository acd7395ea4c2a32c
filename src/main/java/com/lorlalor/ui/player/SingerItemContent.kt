package com.lorlalor.ui.player

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Person
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

internal class SingerItemContent(
    private val onSinger: () -> Unit,
    private val onDismiss: () -> Unit,
) : (LazyItemScope, Composer, Int) -> Unit {
    override fun invoke(
        scope: LazyItemScope,
        composer: Composer,
        changed: Int
    ) {
        if ((changed and 0x51) == 0x10 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(
                    1546577727,
                    changed,
                    -1,
                    "com.lorlalor.ui.player.SongActionsSheet.<anonymous>.<anonymous>.<anonymous> (SongActions.kt:62)"
                )
            }
            // Reuse the remembered click handler unless one of the callbacks changed.
            composer.startReplaceGroup(2008523531)
            // or, not ||, so both callbacks are always compared and recorded.
            val invalid = composer.changed(onSinger) or composer.changed(onDismiss)
            var onClick = composer.rememberedValue()
            // Rebuilt on the first pass or when either callback changed; otherwise the same
            // handler instance is passed on.
            if (invalid || onClick === Composer.Empty) {
                onClick = SingerAndDismiss(onSinger, onDismiss)
                composer.updateRememberedValue(onClick)
            }
            composer.endReplaceGroup()
            // The cast holds because this slot only ever stores a SingerAndDismiss.
            @Suppress("UNCHECKED_CAST")
            itemAction(
                Icons.Rounded.Person,
                "\u67e5\u770b\u6b4c\u624b",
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
