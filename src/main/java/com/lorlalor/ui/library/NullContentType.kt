/*
 * Paired with ContentTypeAtIndex so every playlist row gets the same null content type.
 */
package com.lorlalor.ui.library

import com.lorlalor.data.library.UserPlaylist

/** 歌单行不提供 contentType，始终返回 null。 */
internal object NullContentType : (UserPlaylist) -> Any? {
    override fun invoke(playlist: UserPlaylist): Any? = null
}
