/*
 * Keeps the user's playlists in a StateFlow, loads them once from shared preferences as JSON and
 * writes every change back on an IO coroutine. Each mutation goes through update, which does
 * nothing while loading, replaces the state, then hands the new list to a conflated channel that
 * the writer loop drains. The favorites playlist is kept at index 0 and cannot be renamed or
 * deleted.
 */
package com.lorlalor.data.library

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.lorlalor.data.music.PlayableTrack
import com.lorlalor.data.music.toJson
import com.lorlalor.data.music.toPlayableTrack
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

internal const val FAVORITES_ID = "favorites"
internal const val FAVORITES_NAME = "我喜欢的音乐"
private const val MAX_PLAYLIST_NAME = 40

class LibraryViewModel(app: Application) : AndroidViewModel(app) {
    private val preferences = app.getSharedPreferences("music_library", Context.MODE_PRIVATE)
    private val mutable = MutableStateFlow(LibraryState())
    val state: StateFlow<LibraryState> = mutable.asStateFlow()
    /**
     * Conflated, so if several edits land during one write, only the newest list is written next.
     */
    private val saves = Channel<List<UserPlaylist>>(Channel.CONFLATED)

    init {
        viewModelScope.launch {
            val loaded = withContext(Dispatchers.IO) {
                // Any malformed stored JSON yields an empty list, so the library opens with just
                // an empty favorites playlist.
                runCatching {
                    val array = JSONArray(preferences.getString("lists", "[]"))
                    buildList {
                        for (index in 0 until array.length()) {
                            val playlist = array.getJSONObject(index)
                            val tracks = playlist.optJSONArray("tracks") ?: JSONArray()
                            add(
                                UserPlaylist(
                                    playlist.getString("id"),
                                    playlist.getString("name"),
                                    List(tracks.length()) { tracks.getJSONObject(it).toPlayableTrack() },
                                ),
                            )
                        }
                    }
                }.getOrDefault(emptyList())
            }
            // Favorites is moved to the front, or created if absent, because toggleFavorite reads
            // playlists.first().
            val favorites = loaded.firstOrNull { it.id == FAVORITES_ID } ?: UserPlaylist(FAVORITES_ID, FAVORITES_NAME)
            // Clearing loading here is what lets update run; edits made before this point are
            // dropped.
            mutable.value = LibraryState(listOf(favorites) + loaded.filterNot { it.id == FAVORITES_ID }, false)
        }
        viewModelScope.launch(Dispatchers.IO) {
            for (playlists in saves) {
                val array = JSONArray()
                playlists.forEach { playlist ->
                    array.put(
                        JSONObject()
                            .put("id", playlist.id)
                            .put("name", playlist.name)
                            .put("tracks", JSONArray().apply { playlist.tracks.forEach { put(it.toJson()) } }),
                    )
                }
                // commit writes synchronously, which is acceptable because this loop runs on
                // Dispatchers.IO.
                preferences.edit().putString("lists", array.toString()).commit()
            }
        }
    }

    /**
     * Returns the new id, or null for a blank name or while loading. A 50-character name keeps
     * only its first 40 characters.
     */
    fun create(name: String): String? {
        val value = name.trim().take(MAX_PLAYLIST_NAME)
        if (value.isBlank() || mutable.value.loading) return null
        val id = UUID.randomUUID().toString()
        update { it + UserPlaylist(id, value) }
        return id
    }

    fun rename(id: String, name: String) {
        // An unknown id leaves every playlist unchanged, but the list is still saved.
        if (id == FAVORITES_ID || name.isBlank()) return
        update { playlists ->
            playlists.map { if (it.id == id) it.copy(name = name.trim().take(MAX_PLAYLIST_NAME)) else it }
        }
    }

    fun delete(id: String) {
        if (id != FAVORITES_ID) update { playlists -> playlists.filterNot { it.id == id } }
    }

    /**
     * A track whose songMid is already in the playlist is skipped, so adding it twice keeps one
     * copy.
     */
    fun add(id: String, track: PlayableTrack) {
        update { playlists -> playlists.map { playlist ->
            if (playlist.id != id || playlist.tracks.any { it.songMid == track.songMid }) playlist
            else playlist.copy(tracks = playlist.tracks + track)
        } }
    }

    /**
     * Every track whose songMid is in mids is dropped, and an empty set removes nothing.
     */
    fun remove(id: String, mids: Set<String>) {
        update { playlists -> playlists.map { playlist ->
            if (playlist.id != id) playlist else playlist.copy(tracks = playlist.tracks.filterNot { it.songMid in mids })
        } }
    }

    fun toggleFavorite(track: PlayableTrack) {
        // Relies on the load step having placed favorites first in the list.
        val favorites = mutable.value.playlists.first().tracks
        if (favorites.any { it.songMid == track.songMid }) remove(FAVORITES_ID, setOf(track.songMid)) else add(FAVORITES_ID, track)
    }

    /**
     * Each call both publishes the new list to the state and queues it for saving.
     */
    private fun update(transform: (List<UserPlaylist>) -> List<UserPlaylist>) {
        if (mutable.value.loading) return
        val playlists = transform(mutable.value.playlists)
        mutable.value = mutable.value.copy(playlists = playlists)
        saves.trySend(playlists)
    }
}
