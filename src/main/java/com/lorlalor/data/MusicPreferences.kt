/*
 * Immutable settings snapshot; sleepUntil is an epoch-millisecond deadline, where 0 means no sleep
 * timer.
 */
package com.lorlalor.data

import com.lorlalor.playback.AudioQuality

data class MusicPreferences(
    val theme: String = "system",
    val quality: AudioQuality = AudioQuality.HIGH,
    val wifiOnly: Boolean = false,
    val sleepUntil: Long = 0,
    val playerOverlay: Boolean = false
)
