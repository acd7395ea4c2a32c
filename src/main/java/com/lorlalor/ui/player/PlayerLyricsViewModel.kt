/*
 * Loads lyrics for one song at a time into a single state flow that the UI observes. Each load
 * call replaces the whole state, cancels any earlier fetch and launches a new one in
 * viewModelScope, so only the latest song's result lands.
 */
package com.lorlalor.ui.player

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.lorlalor.data.music.QQMusicRepository
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class PlayerLyricsViewModel : ViewModel() {
    private val _uiState = MutableStateFlow(LyricsUiState())
    val uiState: StateFlow<LyricsUiState> = _uiState.asStateFlow()
    private var loadJob: Job? = null

    /**
     * 在 viewModelScope 中加载指定歌曲的歌词。
     * 非 force 时，同一首歌已加载完成或仍在加载中则直接返回。
     */
    fun load(songMid: String, force: Boolean = false) {
        if (songMid.isBlank()) return
        if (!force) {
            // Only a success sets hasLoaded, so after a failure a non-forced call for the same
            // song fetches again.
            if (_uiState.value.songMid == songMid && _uiState.value.hasLoaded) return
            if (_uiState.value.songMid == songMid && loadJob?.isActive == true) return
        }
        // Cancelling first keeps a slower earlier fetch from overwriting the new song's state.
        loadJob?.cancel()
        _uiState.value = LyricsUiState(songMid = songMid, isLoading = true)
        loadJob = viewModelScope.launch {
            try {
                val lyrics = QQMusicRepository.getLyrics(songMid)
                _uiState.value = LyricsUiState(
                    songMid = songMid,
                    lines = lyrics,
                    isLoading = false,
                    hasLoaded = true,
                )
            } catch (e: CancellationException) {
                // Rethrown so a cancelled fetch ends quietly instead of writing the error state
                // below.
                throw e
            } catch (e: Exception) {
                _uiState.value = LyricsUiState(
                    songMid = songMid,
                    isLoading = false,
                    hasLoaded = false,
                    error = "歌词加载失败，请点击重试",
                )
            }
        }
    }
}
