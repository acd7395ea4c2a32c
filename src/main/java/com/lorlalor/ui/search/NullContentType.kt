/*
 * Content-type function that returns null for any item it is given.
 */
package com.lorlalor.ui.search

internal object NullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
