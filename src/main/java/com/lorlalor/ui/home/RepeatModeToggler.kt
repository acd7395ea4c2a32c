/*
 * Exposes toggleRepeatMode on the playback view model as a no-argument callback.
 */
package com.lorlalor.ui.home

import com.lorlalor.playback.PlaybackViewModel

internal class RepeatModeToggler(private val playbackViewModel: PlaybackViewModel) : Function0<Unit> {
  override fun invoke() {
    playbackViewModel.toggleRepeatMode()
  }
}
