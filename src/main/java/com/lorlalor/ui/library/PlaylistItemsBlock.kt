/*
 * Adds one lazy-list row per playlist in the library state, keyed by playlist id and drawn by
 * PlaylistItem with the shared selected state.
 */
package com.lorlalor.ui.library

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import com.lorlalor.data.library.LibraryState
import com.lorlalor.data.library.UserPlaylist

internal class PlaylistItemsBlock(
    private val state: LibraryState,
    private val selected: MutableState<String?>
) : (LazyListScope) -> Unit {
    override fun invoke(lazyColumn: LazyListScope) {
        // Read once so the count, key, content type and row lambdas all index the same list.
        val playlists: List<UserPlaylist> = state.playlists
        // Compose needs unique keys, so duplicate playlist ids would throw.
        lazyColumn.items(
            playlists.size,
            KeyAtIndex(PlaylistIdKey, playlists),
            ContentTypeAtIndex(NullContentType, playlists)
        ) { index ->
            PlaylistItem(playlists, selected).invoke(this, index)
        }
    }
}
