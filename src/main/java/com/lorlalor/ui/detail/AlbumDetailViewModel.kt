/*
 * Fetches one album through QQMusicRepository and publishes it as AlbumUiState. ensureLoaded skips
 * a mid that was already requested, while retry reloads it. Each load cancels the previous job, so
 * only the newest request writes state.
 */
package com.lorlalor.ui.detail

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.lorlalor.data.music.QQMusicRepository
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class AlbumDetailViewModel : ViewModel() {
    private val _uiState = MutableStateFlow(AlbumUiState())
    val uiState: StateFlow<AlbumUiState> = _uiState.asStateFlow()

    private var loadedMid: String? = null
    private var loadJob: Job? = null

    fun ensureLoaded(mid: String) {
        if (loadedMid != mid) load(mid)
    }

    fun retry(mid: String) = load(mid)

    private fun load(mid: String) {
        loadJob?.cancel()
        // Set before the fetch finishes, so after a failure ensureLoaded with the same mid does
        // nothing and only retry reloads.
        loadedMid = mid
        _uiState.value = AlbumUiState(isLoading = true)
        loadJob = viewModelScope.launch {
            try {
                val album = QQMusicRepository.getAlbum(mid)
                _uiState.value = AlbumUiState(album = album, isLoading = false)
            } catch (cancellation: CancellationException) {
                throw cancellation
            } catch (_: Exception) {
                _uiState.value = AlbumUiState(isLoading = false, errorMessage = "专辑暂时无法打开，请稍后重试")
            }
        }
    }
}
