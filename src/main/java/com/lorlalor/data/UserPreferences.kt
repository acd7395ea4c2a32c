/*
 * Keeps music settings in a process-wide StateFlow backed by SharedPreferences. init must run
 * before any setter that persists, because those setters write through the lateinit preferences.
 * It loads saved values once, and later calls return early. Each setter updates the flow first and
 * then saves asynchronously with apply(), except quality, which stays in memory only.
 */
package com.lorlalor.data

import android.content.Context
import android.content.SharedPreferences
import com.lorlalor.playback.AudioQuality
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object UserPreferences {
    private lateinit var preferences: SharedPreferences
    /**
     * Starts with defaults, so anything collecting before init sees MusicPreferences().
     */
    private val mutable = MutableStateFlow(MusicPreferences())
    val state: StateFlow<MusicPreferences> = mutable.asStateFlow()

    fun init(context: Context) {
        if (::preferences.isInitialized) return
        preferences = context.getSharedPreferences("music_settings", Context.MODE_PRIVATE)
        // The audio quality is read from the playback preferences, not from "music_settings".
        val playbackPreferences =
            context.getSharedPreferences("playback_preferences", Context.MODE_PRIVATE)
        // Missing keys fall back to the same defaults that MusicPreferences declares.
        mutable.value = MusicPreferences(
            theme = preferences.getString("theme", "system").orEmpty(),
            quality = AudioQuality.fromPreference(playbackPreferences.getString("audio_quality", null)),
            wifiOnly = preferences.getBoolean("wifiOnly", false),
            sleepUntil = preferences.getLong("sleepUntil", 0),
            playerOverlay = preferences.getBoolean("playerOverlay", false)
        )
    }
    fun theme(value: String) { mutable.value = mutable.value.copy(theme = value); preferences.edit().putString("theme", value).apply() }
    fun quality(value: AudioQuality) {
        // Only updates the in-memory state; the quality is not persisted here.
        mutable.value = mutable.value.copy(quality = value)
    }
    fun wifiOnly(value: Boolean) { mutable.value = mutable.value.copy(wifiOnly = value); preferences.edit().putBoolean("wifiOnly", value).apply() }
    fun playerOverlay(value: Boolean) { mutable.value = mutable.value.copy(playerOverlay = value); preferences.edit().putBoolean("playerOverlay", value).apply() }
    /**
     * Non-positive minutes clear the timer to 0; otherwise 30 minutes stores now plus 1,800,000
     * ms. The Long literal keeps the product from overflowing Int.
     */
    fun sleep(minutes: Int) { val value = if (minutes <= 0) 0L else System.currentTimeMillis() + minutes * 60_000L; mutable.value = mutable.value.copy(sleepUntil = value); preferences.edit().putLong("sleepUntil", value).apply() }
}
