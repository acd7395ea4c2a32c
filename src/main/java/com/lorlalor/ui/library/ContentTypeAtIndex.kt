/*
 * Turns a per-playlist content-type function into an index lookup over a fixed playlist list.
 */
package com.lorlalor.ui.library

import com.lorlalor.data.library.UserPlaylist

internal class ContentTypeAtIndex(
    private val contentType: (UserPlaylist) -> Any?,
    private val items: List<UserPlaylist>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
