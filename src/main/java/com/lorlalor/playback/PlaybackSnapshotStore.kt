/*
 * Persists one playback session as a single JSON string in private shared preferences and restores
 * it. save writes each track's JSON with its quality added, plus index, position, repeat and
 * speed. load parses this back and clamps every scalar to a usable range.
 */
package com.lorlalor.playback

import android.content.Context
import android.content.SharedPreferences
import androidx.media3.common.Player
import com.lorlalor.data.music.toJson
import com.lorlalor.data.music.toPlayableTrack
import org.json.JSONArray
import org.json.JSONObject

class PlaybackSnapshotStore(context: Context) {
    private val preferences = context.getSharedPreferences("playback_session", Context.MODE_PRIVATE)

    /**
     * A missing session, any parse failure, an empty queue or a track with a blank songMid yields
     * null rather than a partial session.
     */
    fun load(): PlaybackSnapshot? { return try {
        val root = JSONObject(preferences.getString("session", null) ?: return null)
        val tracksJson = root.getJSONArray("tracks")
        val tracks = List(tracksJson.length()) { index -> tracksJson.getJSONObject(index).toPlayableTrack() }
        if (tracks.isEmpty() || tracks.any { it.songMid.isBlank() }) return null
        PlaybackSnapshot(
            tracks = tracks,
            qualities = List(tracksJson.length()) { index ->
                AudioQuality.fromPreference(tracksJson.getJSONObject(index).optString("quality"))
            },
            index = root.optInt("index").coerceIn(tracks.indices),
            position = root.optLong("position").coerceAtLeast(0L),
            repeat = root.optInt("repeat", Player.REPEAT_MODE_ALL).let {
                if (it in Player.REPEAT_MODE_OFF..Player.REPEAT_MODE_ALL) it else Player.REPEAT_MODE_ALL
            },
            speed = root.optDouble("speed", 1.0).toFloat().coerceIn(0.5f, 2f),
        )
    } catch (_: Throwable) {
        null
    } }

    /**
     * qualities needs an entry for every track index. commit writes synchronously before
     * returning.
     */
    fun save(snapshot: PlaybackSnapshot) {
        val tracks = JSONArray()
        snapshot.tracks.forEachIndexed { index, track ->
            tracks.put(track.toJson().put("quality", snapshot.qualities[index].preferenceValue))
        }
        preferences.edit().putString(
            "session",
            JSONObject()
                .put("tracks", tracks)
                .put("index", snapshot.index)
                .put("position", snapshot.position)
                .put("repeat", snapshot.repeat)
                .put("speed", snapshot.speed)
                .toString(),
        ).commit()
    }
}
