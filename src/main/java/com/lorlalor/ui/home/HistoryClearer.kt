/*
 * Clears playback history by delegating to the held view model.
 */
package com.lorlalor.ui.home

import com.lorlalor.playback.PlaybackViewModel

internal class HistoryClearer(
    private val receiver: PlaybackViewModel,
) : () -> Unit {
    override fun invoke() = receiver.clearHistory()
}
