/*
 * Click handler that writes its own quality into the shared selection state, replacing whatever
 * was selected before.
 */
package com.lorlalor.ui.player

import androidx.compose.runtime.MutableState
import com.lorlalor.playback.AudioQuality

internal class DownloadQualitySelectClick(
    private val quality: AudioQuality,
    private val selectedQuality: MutableState<AudioQuality>,
) : () -> Unit {
    override fun invoke() {
        selectedQuality.value = quality
    }
}
