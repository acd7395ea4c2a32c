/*
 * Forwards a Long position to the view model's seekTo as a callback.
 */
package com.lorlalor.ui.home

import com.lorlalor.playback.PlaybackViewModel

internal class PlaybackSeeker(private val playbackViewModel: PlaybackViewModel) : Function1<Long, Unit> {
  override fun invoke(position: Long) {
    playbackViewModel.seekTo(position)
  }
}
