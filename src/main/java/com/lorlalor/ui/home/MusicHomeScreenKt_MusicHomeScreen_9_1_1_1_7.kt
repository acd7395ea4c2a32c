package com.lorlalor.ui.home

import com.lorlalor.playback.PlaybackViewModel

/**
 * Speed callback; passes the chosen speed unchanged to the playback view model.
 */
internal class MusicHomeScreenKt_MusicHomeScreen_9_1_1_1_7(private val playbackViewModel: PlaybackViewModel) : Function1<Float, Unit> {
  override fun invoke(speed: Float) {
    playbackViewModel.setPlaybackSpeed(speed)
  }
}
