package com.lorlalor.ui.home

import com.lorlalor.playback.PlaybackViewModel

/**
 * Repeat-mode callback; each call toggles the mode on the playback view model.
 */
internal class MusicHomeScreenKt_MusicHomeScreen_9_1_1_1_6(private val playbackViewModel: PlaybackViewModel) : Function0<Unit> {
  override fun invoke() {
    playbackViewModel.toggleRepeatMode()
  }
}
