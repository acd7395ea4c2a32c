/*
 * Maps a tapped search result to a route based on its category and appends that route to the
 * shared list.
 */
package com.lorlalor.ui.home

import androidx.compose.runtime.snapshots.SnapshotStateList
import com.lorlalor.data.search.SearchCategory
import com.lorlalor.data.search.SearchMedia

internal class SearchResultRouter(
    private val routes: SnapshotStateList<MusicRoute>,
) : (SearchCategory, SearchMedia) -> Unit {
    override fun invoke(category: SearchCategory, item: SearchMedia) {
        // Singer, album and playlist results need only the item id, while every other category
        // becomes a video route carrying title, subtitle and cover URL.
        routes += when (category) {
            SearchCategory.SINGER -> MusicRoute.Singer(item.id)
            SearchCategory.ALBUM -> MusicRoute.Album(item.id)
            SearchCategory.PLAYLIST -> MusicRoute.Playlist(item.id)
            else -> MusicRoute.Video(item.id, item.title, item.subtitle, item.coverUrl)
        }
    }
}
