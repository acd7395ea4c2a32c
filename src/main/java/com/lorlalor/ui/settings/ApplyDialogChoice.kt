package com.lorlalor.ui.settings

import androidx.compose.runtime.MutableState
import com.lorlalor.data.UserPreferences
import com.lorlalor.playback.AudioQuality

/*
 * The open dialog decides which setting the chosen value applies to:
 * "theme" sets the theme, anything else the audio quality.
 */
internal class ApplyDialogChoice(
    private val value: String,
    private val onQuality: (AudioQuality) -> Unit,
    private val dialog: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        // A null dialog also falls to the audio-quality branch.
        if (dialog.value == "theme") UserPreferences.theme(value) else onQuality(AudioQuality.fromPreference(value))
        // Keep this after the check; clearing first would send every choice to audio quality.
        dialog.value = null
    }
}
