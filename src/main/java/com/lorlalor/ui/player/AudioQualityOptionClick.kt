/*
 * Click handler for one quality menu entry: it hides the menu by clearing the shared visibility
 * state, then passes its quality to onSelect.
 */
package com.lorlalor.ui.player

import androidx.compose.runtime.MutableState
import com.lorlalor.playback.AudioQuality

internal class AudioQualityOptionClick(
    private val onSelect: (AudioQuality) -> Unit,
    private val quality: AudioQuality,
    private val menuVisible: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        menuVisible.value = false
        onSelect(quality)
    }
}
