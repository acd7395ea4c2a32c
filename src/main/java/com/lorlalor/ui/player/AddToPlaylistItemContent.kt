package com.lorlalor.ui.player

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.PlaylistAdd
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

import com.lorlalor.data.library.LibraryState

internal class AddToPlaylistItemContent(
    private val library: LibraryState,
    private val choosing: MutableState<Boolean>,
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
                    82939710,
                    changed,
                    -1,
                    "com.lorlalor.ui.player.SongActionsSheet.<anonymous>.<anonymous>.<anonymous> (SongActions.kt:61)"
                )
            }
            // Playlist adding is enabled only while the library is not loading, re-read on every
            // pass.
            val enabled = library.loading.not()
            // Reuse the remembered click handler unless the state holder changed.
            composer.startReplaceGroup(2008520771)
            // Only choosing is compared. library feeds the enabled flag, not the handler, so a
            // library change never rebuilds the handler.
            val invalid = composer.changed(choosing)
            var onClick = composer.rememberedValue()
            // The first pass finds Composer.Empty and always builds a ChooseOpener.
            if (invalid || onClick === Composer.Empty) {
                onClick = ChooseOpener(choosing)
                composer.updateRememberedValue(onClick)
            }
            composer.endReplaceGroup()
            @Suppress("UNCHECKED_CAST")
            itemAction(
                Icons.Rounded.PlaylistAdd,
                "\u6536\u85cf\u5230\u6b4c\u5355",
                enabled,
                onClick as () -> Unit,
                composer,
                48,
                0
            )
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
