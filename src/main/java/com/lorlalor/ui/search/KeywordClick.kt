/*
 * Binds one keyword to a callback, giving a no-argument click handler.
 */
package com.lorlalor.ui.search

internal class KeywordClick(
    private val onKeywordClick: (String) -> Unit,
    private val keyword: String,
) : () -> Unit {
    override fun invoke() {
        onKeywordClick(keyword)
    }
}
