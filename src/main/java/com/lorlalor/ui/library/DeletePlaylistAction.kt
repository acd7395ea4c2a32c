/*
 * Deletes the given playlist through the view model, then clears the selection and resets the
 * deleting flag.
 */
package com.lorlalor.ui.library

import androidx.compose.runtime.MutableState
import com.lorlalor.data.library.LibraryViewModel
import com.lorlalor.data.library.UserPlaylist

internal class DeletePlaylistAction(
    private val model: LibraryViewModel,
    private val playlist: UserPlaylist,
    private val selected: MutableState<String?>,
    private val deleting: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // The delete is issued first, and the two state resets follow, so the UI closes only after
        // the request is made.
        model.delete(playlist.id)
        selected.value = null
        deleting.value = false
    }
}
