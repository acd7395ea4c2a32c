/*
 * Turns a key function of (index, track) into an index-only lookup by reading the track from
 * items, so it throws for an index outside items.
 */
package com.lorlalor.ui.detail

import com.lorlalor.data.music.PlayableTrack

public class TrackKeyLookup(
    private val key: (Int, PlayableTrack) -> Any,
    private val items: List<PlayableTrack>,
) : (Int) -> Any {

    override operator fun invoke(index: Int): Any {
        return key(index, items[index])
    }

}
