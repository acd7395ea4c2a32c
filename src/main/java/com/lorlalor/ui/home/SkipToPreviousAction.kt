/*
 * Wraps the view model's skip-to-previous call as a no-argument action, holding that view model
 * for its lifetime.
 */
package com.lorlalor.ui.home

import com.lorlalor.playback.PlaybackViewModel

internal class SkipToPreviousAction(
    private val playbackViewModel: PlaybackViewModel,
) : (() -> Unit) {
    override fun invoke() {
        playbackViewModel.skipToPrevious()
    }
}
