/*
 * Adapts an (index, track) key function to an index-only key callback by looking the track up in
 * items.
 */
package com.lorlalor.ui.history

import com.lorlalor.data.music.PlayableTrack

internal class HistoryItemKeyProvider(
    private val key: (Int, PlayableTrack) -> Any,
    private val items: List<PlayableTrack>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
