/*
 * Wraps the view model's play/pause toggle as a no-argument action, holding that view model for
 * its lifetime.
 */
package com.lorlalor.ui.home

import com.lorlalor.playback.PlaybackViewModel

internal class TogglePlayPauseAction(
    private val playbackViewModel: PlaybackViewModel,
) : (() -> Unit) {
    override fun invoke() {
        playbackViewModel.togglePlayPause()
    }
}
