/*
 * Returns null for any item, for use where an item function needs a content type.
 */
package com.lorlalor.ui.search

object SearchResultNoItemType : Function1<Any?, Nothing?> {
    override fun invoke(item: Any?): Nothing? {
        return null
    }

}
