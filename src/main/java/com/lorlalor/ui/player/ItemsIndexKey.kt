/*
 * Maps a list index to the key computed for the item there.
 */
package com.lorlalor.ui.player

class ItemsIndexKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(it: Int) = key(items[it])
}
