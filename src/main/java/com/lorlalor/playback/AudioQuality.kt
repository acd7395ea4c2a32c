/*
 * Maps each audio quality to a source value and a stored preference value.
 */
package com.lorlalor.playback

enum class AudioQuality(
    val sourceValue: String,
    val preferenceValue: String
) {
    STANDARD(sourceValue = "128", preferenceValue = "standard"),
    HIGH(sourceValue = "320", preferenceValue = "high"),
    LOSSLESS(sourceValue = "flac", preferenceValue = "lossless");

    companion object {
        /**
         * A null or unrecognised preference falls back to HIGH.
         */
        fun fromPreference(value: String?) = entries.firstOrNull { it.preferenceValue == value } ?: HIGH
    }
}
