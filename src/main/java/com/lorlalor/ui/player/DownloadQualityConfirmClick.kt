/*
 * Click handler that passes the selected quality to onConfirm. The value is read from the shared
 * state at click time, not when the handler is built.
 */
package com.lorlalor.ui.player

import androidx.compose.runtime.MutableState
import com.lorlalor.playback.AudioQuality

internal class DownloadQualityConfirmClick(
    private val onConfirm: (AudioQuality) -> Unit,
    private val selectedQuality: MutableState<AudioQuality>,
) : () -> Unit {
    override fun invoke() {
        onConfirm(selectedQuality.value)
    }
}
