/*
 * Gives the lazy list a key for a position by looking up items[index] and applying key to that
 * item.
 */
package com.lorlalor.ui.search

class SearchResultItemKeys(
	val key: (Any) -> Any,
	val items: List<Any>,
): (Int) -> Any? {

	override fun invoke(index: Int): Any?  {
		return key(items[index])
    }

}
