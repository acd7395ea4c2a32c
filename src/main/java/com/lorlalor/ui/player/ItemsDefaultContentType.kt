/*
 * Content-type function that gives null for every item, whatever its value.
 */
package com.lorlalor.ui.player

object ItemsDefaultContentType : (Any?) -> Nothing? {
    override fun invoke(it: Any?) = null
}
