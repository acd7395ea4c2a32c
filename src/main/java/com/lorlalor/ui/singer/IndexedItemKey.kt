/*
 * Turns a caller's (index, item) key function into an index-only lookup.
 */
package com.lorlalor.ui.singer

class IndexedItemKey<T>(
    private val key: (Int, T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    /**
     * Throws for an index outside items.
     */
    override fun invoke(index: Int): Any = key(index, items[index])
}
