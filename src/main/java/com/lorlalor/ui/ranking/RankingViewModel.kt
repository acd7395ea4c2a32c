/*
 * Drives the ranking screen through one state flow. ensureLoaded starts the first chart fetch plus
 * a separate catalog fetch, and select and retry go through load, which cancels the previous fetch
 * before starting a new one.
 */
package com.lorlalor.ui.ranking

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.lorlalor.data.ranking.QQRankingRepository
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class RankingViewModel : ViewModel() {
    private val _uiState = MutableStateFlow(RankingUiState())
    val uiState: StateFlow<RankingUiState> = _uiState.asStateFlow()

    private var loadJob: Job? = null
    /**
     * Set by load, so ensureLoaded does its work only until the first load has started.
     */
    private var hasLoaded = false

    fun ensureLoaded() {
        if (hasLoaded) return
        load()
        viewModelScope.launch {
            try {
                val catalog = QQRankingRepository.catalog()
                _uiState.update { it.copy(catalog = catalog) }
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                // Keep ranking fetching independent from catalog availability.
            }
        }
    }

    fun select(id: Int) {
        // Re-selecting the current chart does nothing; otherwise ranking is cleared so the old
        // chart's songs are not shown under the new id.
        if (id == _uiState.value.selectedId) return
        _uiState.update { it.copy(ranking = null, selectedId = id) }
        load()
    }

    fun retry() {
        load()
    }

    private fun load() {
        loadJob?.cancel()
        hasLoaded = true
        _uiState.update { it.copy(isLoading = true, errorMessage = null) }
        // Captured before launching, so the job fetches this id even if selectedId changes later.
        val rankingId = _uiState.value.selectedId
        loadJob = viewModelScope.launch {
            try {
                val ranking = QQRankingRepository.getRanking(rankingId)
                // A fetch that finished after its job was cancelled stops here rather than
                // overwriting the newer chart's state.
                ensureActive()
                _uiState.update {
                    // Songs with neither a mid nor a positive id are dropped, and among songs with
                    // the same stableKey only the first is kept.
                    it.copy(
                        ranking = ranking.copy(
                            songs = ranking.songs
                                .filterNot { song -> song.songMid.isBlank() && song.songId <= 0L }
                                .distinctBy { song -> song.stableKey },
                        ),
                        isLoading = false,
                    )
                }
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                _uiState.update { it.copy(isLoading = false, errorMessage = "榜单暂时无法加载，请稍后重试") }
            }
        }
    }
}
