/*
 * Renders the row for the playlist at a given index. The row is enabled only while the library is
 * not loading, and a click hands that playlist to onAdd and then dismisses.
 */
package com.lorlalor.ui.player

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.PlaylistAdd
import androidx.compose.runtime.Composable

import com.lorlalor.data.library.LibraryState
import com.lorlalor.data.library.UserPlaylist

class PlaylistItemContent(
    private val items: List<UserPlaylist>,
    private val library: LibraryState,
    private val onAdd: (UserPlaylist) -> Unit,
    private val onDismiss: () -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // index must lie within items, or this throws.
        val playlist = items[index]
        itemAction(
            Icons.Rounded.PlaylistAdd,
            playlist.name,
            library.loading.not(),
            {
                // The lambda captures this row's playlist, so each row adds its own.
                onAdd(playlist)
                onDismiss()
            },
        )
    }
}
