/*
 * Exposes the view model's skip-to-next action as a no-argument callback object.
 */
package com.lorlalor.ui.home

import com.lorlalor.playback.PlaybackViewModel

internal class NextTrackSkipper(private val playbackViewModel: PlaybackViewModel) : Function0<Unit> {
  override fun invoke() {
    playbackViewModel.skipToNext()
  }
}
