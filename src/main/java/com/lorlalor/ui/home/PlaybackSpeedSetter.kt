/*
 * Forwards a Float speed to the playback view model's setPlaybackSpeed as a callback.
 */
package com.lorlalor.ui.home

import com.lorlalor.playback.PlaybackViewModel

internal class PlaybackSpeedSetter(private val playbackViewModel: PlaybackViewModel) : Function1<Float, Unit> {
  override fun invoke(speed: Float) {
    playbackViewModel.setPlaybackSpeed(speed)
  }
}
