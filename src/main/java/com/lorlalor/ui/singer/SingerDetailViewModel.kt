/*
 * Loads one singer's detail into a single state flow and pages that singer's songs and albums on
 * demand. load resets the state, records the mid in loadedMid and starts one cancellable detail
 * job. The paging methods then ask for the next page at an offset equal to the number of items
 * already held and merge it in. Paging coroutines are not held in loadJob, so each one checks
 * loadedMid and drops its result if another singer has been loaded since.
 */
package com.lorlalor.ui.singer

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.lorlalor.data.singer.QQSingerRepository
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * 歌手详情的加载-展示通道。详情在进入时加载一次；歌曲和专辑各自独立分页，到底后不再重复请求。
 */
class SingerDetailViewModel : ViewModel() {

    /**
     * Holds only the detail request; paging launches are not stored here, so cancelling this job
     * leaves them running.
     */
    private var loadJob: Job? = null

    // 记录当前加载的是哪位歌手，同一位歌手不重复请求。
    private var loadedMid: String? = null

    private val _uiState = MutableStateFlow(SingerDetailUiState())
    val uiState: StateFlow<SingerDetailUiState> = _uiState.asStateFlow()

    /** 首次进入时加载；同一位歌手不重复请求。 */
    fun ensureLoaded(singerMid: String) {
        // A failed load still leaves loadedMid set, so calling again with the same mid does
        // nothing; only retry reloads it.
        if (loadedMid == singerMid) return
        load(singerMid)
    }

    /** 重试：按给定歌手重新加载详情。 */
    fun retry(singerMid: String) = load(singerMid)

    /** 歌曲触底，加载更多一页歌曲。 */
    fun moreSongs() {
        val state = _uiState.value
        val singer = state.singer ?: return
        // The page offset is the current count, so with 40 of 40 songs held no request is sent.
        if (state.loadingSongs || state.songsEnded || singer.songs.size >= singer.songTotal) return
        _uiState.update { it.copy(loadingSongs = true, songsError = null) }
        viewModelScope.launch {
            try {
                val page = QQSingerRepository.moreSongs(singer.mid, singer.songs.size)
                // Drops the page if another singer was loaded while this request was running.
                if (loadedMid != singer.mid) return@launch
                // Example: 30 held plus 30 duplicates gives 30 merged, which equals the old size,
                // so songsEnded becomes true.
                val merged = (singer.songs + page).distinctBy { it.mid }
                _uiState.update {
                    it.copy(
                        singer = it.singer?.copy(songs = merged),
                        loadingSongs = false,
                        // 没新增则认为到底，避免反复触底重试同一个边界。
                        songsEnded = merged.size == singer.songs.size,
                    )
                }
            } catch (e: CancellationException) {
                // Rethrown so that cancellation stops the coroutine instead of being shown as a
                // load error.
                throw e
            } catch (e: Exception) {
                if (loadedMid != singer.mid) return@launch
                _uiState.update { it.copy(loadingSongs = false, songsError = "歌曲加载失败，点击重试") }
            }
        }
    }

    /** 专辑触底，加载更多一页专辑。 */
    fun moreAlbums() {
        val state = _uiState.value
        val singer = state.singer ?: return
        if (state.loadingAlbums || state.albumsEnded || singer.albums.size >= singer.albumTotal) return
        _uiState.update { it.copy(loadingAlbums = true, albumsError = null) }
        viewModelScope.launch {
            try {
                val page = QQSingerRepository.moreAlbums(singer.mid, singer.albums.size)
                if (loadedMid != singer.mid) return@launch
                val merged = (singer.albums + page).distinctBy { it.mid }
                _uiState.update {
                    it.copy(
                        singer = it.singer?.copy(albums = merged),
                        loadingAlbums = false,
                        albumsEnded = merged.size == singer.albums.size,
                    )
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                if (loadedMid != singer.mid) return@launch
                _uiState.update { it.copy(loadingAlbums = false, albumsError = "专辑加载失败，点击重试") }
            }
        }
    }

    private fun load(singerMid: String) {
        loadJob?.cancel()
        // Set before launching so that paging results still on their way for the previous singer
        // fail the loadedMid check.
        loadedMid = singerMid
        // 每次加载都重置状态，歌曲/专辑分页从头开始。
        _uiState.value = SingerDetailUiState(isInitialLoading = true)
        loadJob = viewModelScope.launch {
            try {
                val singer = QQSingerRepository.getSingerDetail(singerMid)
                // Throws if this job was cancelled while the request was running, so a replaced
                // load cannot write state.
                ensureActive()
                if (loadedMid != singerMid) return@launch
                _uiState.value = SingerDetailUiState(singer = singer, isInitialLoading = false)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // The error replaces the whole state, so no singer is left and paging calls return
                // early.
                _uiState.value = SingerDetailUiState(isInitialLoading = false, errorMessage = e.readableMessage())
            }
        }
    }
}
