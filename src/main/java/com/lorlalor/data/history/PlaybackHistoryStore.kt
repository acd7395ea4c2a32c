package com.lorlalor.data.history

import android.content.Context
import com.lorlalor.data.music.PlayableTrack
import com.lorlalor.data.music.toJson
import com.lorlalor.data.music.toPlayableTrack
import org.json.JSONArray

/** Keeps the playback history, newest first, across restarts. */
class PlaybackHistoryStore(context: Context) {
    private val preferences = context.getSharedPreferences("playback_history", Context.MODE_PRIVATE)

    /** Returns an empty list when nothing is saved or the saved list can't be parsed. */
    fun load(): List<PlayableTrack> = try {
        val tracks = JSONArray(preferences.getString("tracks", null) ?: "[]")
        List(tracks.length()) { index -> tracks.getJSONObject(index).toPlayableTrack() }
    } catch (_: Throwable) {
        emptyList()
    }

    fun save(tracks: List<PlayableTrack>) {
        preferences.edit().putString("tracks", JSONArray(tracks.map { it.toJson() }).toString()).apply()
    }
}
