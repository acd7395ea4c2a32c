/*
 * Shows the text from quality.audioQualityLabel() for one audio quality option. The text is bold
 * only when that option equals currentQuality, and normal weight otherwise.
 */
package com.lorlalor.ui.player

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import com.lorlalor.playback.AudioQuality

internal class AudioQualityLabel(
    private val quality: AudioQuality,
    private val currentQuality: AudioQuality,
) {
    @Composable
    operator fun invoke() {
        Text(
            text = quality.audioQualityLabel(),
            fontWeight = if (quality == currentQuality) FontWeight.Bold else FontWeight.Normal,
        )
    }
}
