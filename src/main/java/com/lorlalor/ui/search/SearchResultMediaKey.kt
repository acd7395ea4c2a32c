/*
 * Key selector that returns a media item's id for use as its lazy-list key.
 */
package com.lorlalor.ui.search

import com.lorlalor.data.search.SearchMedia

internal object SearchResultMediaKey : Function1<SearchMedia, Any> {
    override fun invoke(media: SearchMedia): Any {
        return media.id
    }

}
