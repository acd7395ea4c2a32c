/*
 * Keeps the home screen state in one StateFlow that the UI observes. Page content and a region's
 * song list come from the repository on separate jobs. Startup shows cached content first, then
 * fetches fresh content. Failures become messages in the state rather than exceptions.
 */
package com.lorlalor.ui.home

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.lorlalor.data.home.QQHomeRepository
import com.lorlalor.data.home.QQTrackRegion
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class HomeViewModel(application: Application) : AndroidViewModel(application) {
    private val repository = QQHomeRepository(application)
    private val mutableState = MutableStateFlow(HomeUiState())
    val state: StateFlow<HomeUiState> = mutableState.asStateFlow()
    private var refreshJob: Job? = null
    private var songsJob: Job? = null

    init {
        // Stored as refreshJob so that refresh() calls made during startup are ignored until the
        // first fetch ends.
        refreshJob = viewModelScope.launch {
            repository.cached()?.let { cached ->
                mutableState.update { it.copy(content = cached, loading = false) }
            }
            load()
        }
    }

    fun refresh() {
        // A refresh requested while a fetch is running is dropped, not queued.
        if (refreshJob?.isActive == true) return
        refreshJob = viewModelScope.launch { load() }
    }

    private suspend fun load() {
        mutableState.update { it.copy(refreshing = true, message = null) }
        try {
            // When the pair's second value is true, some content was not updated: the first value
            // is still shown, along with a retry hint.
            val fetched = repository.refresh()
            mutableState.update {
                // While a region is selected, its own song list is kept
                val content = if (it.region == null) fetched.first else fetched.first.copy(tracks = it.content.tracks)
                it.copy(content = content, loading = false, refreshing = false, message = if (fetched.second) "部分内容未更新，点击刷新重试" else null)
            }
        } catch (error: CancellationException) {
            // Rethrown so that cancellation stops the coroutine instead of being reported as a
            // load failure.
            throw error
        } catch (_: Exception) {
            mutableState.update { it.copy(loading = false, refreshing = false, message = "首页加载失败，请检查网络后重试") }
        }
    }

    fun selectRegion(region: QQTrackRegion?, force: Boolean = false) {
        // force lets a retry reload the region that is already selected.
        if (!force && region == state.value.region) return
        // Cancelling the earlier request keeps a slower, older response from overwriting the
        // tracks of the newly chosen region.
        songsJob?.cancel()
        // region is set before the request starts, so a load() finishing meanwhile keeps the
        // current tracks instead of replacing them.
        mutableState.update { it.copy(songsLoading = true, region = region, songsMessage = null) }
        songsJob = viewModelScope.launch {
            try {
                val songs = repository.songs(region)
                mutableState.update {
                    it.copy(
                        songsLoading = false,
                        content = it.content.copy(tracks = songs)
                    )
                }
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
                mutableState.update { it.copy(songsLoading = false, songsMessage = "新歌加载失败，点击重试") }
            }
        }
    }
}
