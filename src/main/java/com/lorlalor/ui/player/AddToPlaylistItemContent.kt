package com.lorlalor.ui.player

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.PlaylistAdd
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.lorlalor.data.library.LibraryState

internal class AddToPlaylistItemContent(
    private val library: LibraryState,
    private val choosing: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // Playlist adding is enabled only while the library is not loading, re-read on every
        // pass.
        val enabled = library.loading.not()
        // Reuse the remembered click handler unless the state holder changed.
        // Only choosing is compared. library feeds the enabled flag, not the handler, so a
        // library change never rebuilds the handler.
        val onClick = remember(choosing) { ChooseOpener(choosing) }
        itemAction(
            Icons.Rounded.PlaylistAdd,
            "\u6536\u85cf\u5230\u6b4c\u5355",
            enabled,
            onClick,
        )
    }
}
