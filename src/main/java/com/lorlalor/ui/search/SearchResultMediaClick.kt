/*
 * When invoked, passes the stored media item to onMediaClick, so each result row gets its own
 * click handler that takes no arguments.
 */
package com.lorlalor.ui.search

import com.lorlalor.data.search.SearchMedia

internal class SearchResultMediaClick(
    val onMediaClick: (SearchMedia) -> Unit,
    val item: SearchMedia,
) : Function0<Unit> {
    override fun invoke() {
        onMediaClick(item)
    }

}
