/*
 * Maps a list index to the content type of the item there.
 */
package com.lorlalor.ui.player

class ItemsContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(it: Int) = contentType(items[it])
}
