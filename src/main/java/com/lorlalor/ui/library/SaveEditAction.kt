/*
 * Commits the name being edited, either by creating a playlist or by renaming an existing one, and
 * then closes the edit.
 */
package com.lorlalor.ui.library

import androidx.compose.runtime.MutableState
import com.lorlalor.data.library.LibraryViewModel

internal class SaveEditAction(
    private val model: LibraryViewModel,
    private val editing: MutableState<String?>,
    private val name: MutableState<String>,
    private val selected: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        // An empty editing key means a new playlist is being created.
        if (editing.value == "") {
            // The id returned by create becomes the selection, so a new playlist is selected right
            // away.
            selected.value = model.create(name.value)
        } else {
            // Editing must be non-null here; otherwise the !! assertion throws.
            model.rename(editing.value!!, name.value)
        }
        editing.value = null
    }
}
