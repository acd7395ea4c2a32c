/*
 * Builds the lazy-list row for the playlist at a given index from the name, track-count and icon
 * composables; tapping the row runs SelectPlaylistAction on the shared selected state.
 */
package com.lorlalor.ui.library

import androidx.compose.foundation.clickable
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.ListItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import com.lorlalor.data.library.UserPlaylist

internal class PlaylistItem(
    private val items: List<UserPlaylist>,
    private val selected: MutableState<String?>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // index must be within items, or this throws; PlaylistItemsBlock sizes the list from the
        // same list.
        val playlist = items[index]
        ListItem(
            headlineContent = { PlaylistNameLine(playlist)() },
            supportingContent = { PlaylistTrackCountLine(playlist)() },
            leadingContent = { PlaylistIcon(playlist)() },
            modifier = Modifier.clickable(onClick = SelectPlaylistAction(playlist, selected))
        )
    }
}
