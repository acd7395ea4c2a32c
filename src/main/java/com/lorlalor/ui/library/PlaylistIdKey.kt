/*
 * Key function that uses each playlist's id as its lazy-list item key.
 */
package com.lorlalor.ui.library

import com.lorlalor.data.library.UserPlaylist

internal object PlaylistIdKey : (UserPlaylist) -> Any {
    override fun invoke(playlist: UserPlaylist): Any = playlist.id
}
