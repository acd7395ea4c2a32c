/*
 * Forwards the chosen audio quality to the playback view model and returns whatever that call
 * returns.
 */
package com.lorlalor.ui.home

import com.lorlalor.playback.AudioQuality
import com.lorlalor.playback.PlaybackViewModel

internal class AudioQualitySetter(
    private val receiver: PlaybackViewModel,
) : (AudioQuality) -> Unit {
    override fun invoke(quality: AudioQuality) = receiver.setAudioQuality(quality)
}
