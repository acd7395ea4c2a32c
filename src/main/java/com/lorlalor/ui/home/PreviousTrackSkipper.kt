/*
 * Exposes the view model's skip-to-previous action as a no-argument callback object.
 */
package com.lorlalor.ui.home

import com.lorlalor.playback.PlaybackViewModel

internal class PreviousTrackSkipper(private val playbackViewModel: PlaybackViewModel) : Function0<Unit> {
  override fun invoke() {
    playbackViewModel.skipToPrevious()
  }
}
