/*
 * Gives every history row a null content type; indexing items first throws for an out-of-range
 * index.
 */
package com.lorlalor.ui.history

import com.lorlalor.data.music.PlayableTrack

internal class HistoryItemContentTypeProvider(
    private val items: List<PlayableTrack>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
