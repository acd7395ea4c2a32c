package com.lorlalor.ui.player

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.PlaylistAdd
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

import com.lorlalor.data.library.LibraryState
import com.lorlalor.data.library.UserPlaylist

class PlaylistItemContent(
    private val items: List<UserPlaylist>,
    private val library: LibraryState,
    private val onAdd: (UserPlaylist) -> Unit,
    private val onDismiss: () -> Unit,
) : (LazyItemScope, Int, Composer, Int) -> Unit {
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int
    ) {
        sourceInformation(composer, "C152@7074L22:LazyDsl.kt#428nma")
        // Fill in the change bits for the scope and index when the caller left them uncertain.
        var dirty = changed
        // If bits 6 are unset, the scope is compared here, setting 4 when it changed and 2 when it
        // did not.
        if ((changed and 6) == 0) {
            dirty = (if (composer.changed(scope)) 4 else 2) or changed
        }
        if ((changed and 0x30) == 0) {
            dirty = dirty or (composer.changed(index).let { if (it) 0x20 else 0x10 })
        }
        // Example: changed = 0x80 with scope and index unchanged gives dirty = 0x80|0x02|0x10 =
        // 0x92 = 146, so the row is skipped. A changed index sets 0x20 instead and forces a full
        // run.
        if ((dirty and 0x93) == 146 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(
                    -632812321,
                    dirty,
                    -1,
                    "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:152)"
                )
            }
            // index must lie within items, or get throws.
            val playlist = items[index]
            composer.startReplaceGroup(2133880049)
            // onAdd runs before onDismiss, with this row's playlist captured in the click handler.
            itemAction(
                Icons.Rounded.PlaylistAdd,
                playlist.name,
                library.loading.not(),
                {
                    onAdd(playlist)
                    onDismiss()
                },
                composer,
                0,
                0
            )
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
