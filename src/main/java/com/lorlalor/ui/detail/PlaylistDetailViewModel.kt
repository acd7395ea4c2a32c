/*
 * Loads one playlist by id through QQMusicRepository and publishes the outcome as a
 * PlaylistUiState flow for the screen to collect. ensureLoaded skips the load when that id was
 * already requested, while retry always reloads. Both go through load, which cancels the previous
 * job, records the id and shows a loading state before the fetch starts.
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

class PlaylistDetailViewModel : ViewModel() {
    private val _uiState = MutableStateFlow(PlaylistUiState())
    val uiState: StateFlow<PlaylistUiState> = _uiState.asStateFlow()

    /**
     * Recorded before the fetch finishes, so ensureLoaded with the same id also does nothing while
     * a load is running or after it failed; only retry forces another attempt.
     */
    private var loadedId: String? = null
    private var loadJob: Job? = null

    fun ensureLoaded(id: String) {
        if (loadedId != id) {
            load(id)
        }
    }

    fun retry(id: String) {
        load(id)
    }

    private fun load(id: String) {
        // Cancelling first keeps an older, slower fetch from later writing its result over the
        // state of the newly requested id.
        loadJob?.cancel()
        loadedId = id
        _uiState.value = PlaylistUiState(isLoading = true)

        loadJob = viewModelScope.launch {
            try {
                val playlist = QQMusicRepository.getPlaylist(id)
                _uiState.value = PlaylistUiState(playlist = playlist, isLoading = false)
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (_: Exception) {
                // Any other failure leaves no playlist and a fixed error message.
                _uiState.value = PlaylistUiState(
                    isLoading = false,
                    errorMessage = "\u6b4c\u5355\u6682\u65f6\u65e0\u6cd5\u6253\u5f00\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5"
                )
            }
        }
    }
}
