package com.lorlalor.ui.detail

import com.lorlalor.data.music.PlayableTrack

/**
 * Content-type callback per index; an index outside items throws.
 */
public class TrackContentTypeLookup(
    private val items: List<PlayableTrack>,
) : (Int) -> Any? {

    // All rows share the same (null) content type.
    override operator fun invoke(index: Int): Any? {
        val item = items[index]
        return null
    }

}
