/*
 * Click handler bound to one playlist; PlaylistItem attaches it so tapping a row passes that
 * playlist's id to setSelected.
 */
package com.lorlalor.ui.library

import androidx.compose.runtime.MutableState
import com.lorlalor.data.library.UserPlaylist

internal class SelectPlaylistAction(
    private val playlist: UserPlaylist,
    private val selected: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        setSelected(selected, playlist.id)
    }
}
