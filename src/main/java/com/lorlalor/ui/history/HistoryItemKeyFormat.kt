/*
 * Row key is historyKey plus "-" plus index: key "k" at index 3 gives "k-3", so repeated tracks
 * stay distinct.
 */
package com.lorlalor.ui.history

import com.lorlalor.data.music.PlayableTrack
import com.lorlalor.playback.historyKey

internal object HistoryItemKeyFormat : (Int, PlayableTrack) -> Any {
    override fun invoke(
        index: Int,
        track: PlayableTrack,
    ): Any = track.historyKey() + "-" + index
}
