/*
 * Keys a row as songMid plus index; for example, "a1" at index 3 gives "a1-3", so a repeated song
 * still gets a distinct key.
 */
package com.lorlalor.ui.detail

import com.lorlalor.data.music.PlayableTrack

internal object TrackKey : (Int, PlayableTrack) -> Any {
    override fun invoke(index: Int, track: PlayableTrack): Any {
        return "${track.songMid}-$index"
    }
}
