/*
 * Click handler that hands the playlist's id to setEditing and then its name to setName, in that
 * order, using the two states it was built with.
 */
package com.lorlalor.ui.library

import androidx.compose.runtime.MutableState
import com.lorlalor.data.library.UserPlaylist

internal class EditPlaylistAction(
    private val playlist: UserPlaylist,
    private val editing: MutableState<String?>,
    private val name: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        setEditing(editing, playlist.id)
        setName(name, playlist.name)
    }
}
