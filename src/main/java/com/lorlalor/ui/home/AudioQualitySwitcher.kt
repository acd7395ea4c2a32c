/*
 * Wraps setAudioQuality on the playback view model as a one-argument callback for quality pickers.
 */
package com.lorlalor.ui.home

import com.lorlalor.playback.AudioQuality
import com.lorlalor.playback.PlaybackViewModel

internal class AudioQualitySwitcher(private val playbackViewModel: PlaybackViewModel) : Function1<AudioQuality, Unit> {
  override fun invoke(quality: AudioQuality) {
    playbackViewModel.setAudioQuality(quality)
  }
}
