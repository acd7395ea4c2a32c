/*
 * Keeps a paged list of singers for the current filter selection and publishes it as a StateFlow.
 * Each filter setter goes through updateSelection, which stores the new selection and calls
 * refresh. refresh cancels any running load, resets the state to initial loading and fetches page
 * 1; loadMore then appends the following page. Every launched job captures the selection it
 * started with and throws away its result if the selection has changed since. A currentPage of 0
 * means no page has arrived yet, which blocks loadMore.
 */
package com.lorlalor.ui.singer

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.lorlalor.data.singer.QQSingerRepository
import com.lorlalor.data.singer.SingerSelection
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class SingerListViewModel : ViewModel() {

    private val _uiState = MutableStateFlow(SingerListUiState())
    val uiState: StateFlow<SingerListUiState> = _uiState.asStateFlow()

    private var selection = SingerSelection()
    private var currentPage = 0
    private var hasLoaded = false
    private var loadJob: Job? = null

    /**
     * Loads only on the first call, because refresh sets hasLoaded even when that load later
     * fails.
     */
    fun ensureLoaded() {
        if (!hasLoaded) refresh()
    }

    fun selectArea(areaId: Int) {
        updateSelection(selection.copy(areaId = areaId))
    }

    fun selectSex(sexId: Int) {
        updateSelection(selection.copy(sexId = sexId))
    }

    fun selectLetter(letterId: Int) {
        updateSelection(selection.copy(letterId = letterId))
    }

    fun selectGenre(genreId: Int) {
        updateSelection(selection.copy(genreId = genreId))
    }

    fun retry() {
        // With no singers listed, this reloads from page 1; otherwise it requests the next page
        // again.
        if (_uiState.value.singers.isEmpty()) refresh() else loadMore()
    }

    fun clearFilters() {
        // When the selection is already the default, updateSelection would return early, so this
        // calls refresh directly to force a reload.
        if (selection == SingerSelection()) refresh() else updateSelection(SingerSelection())
    }

    fun loadMore() {
        val state = _uiState.value
        // Skips the call while a load is running, after the end is reached, or before page 1 has
        // arrived.
        if (state.isInitialLoading || state.isLoadingMore || state.endReached || currentPage == 0) return

        val requestedSelection = selection
        val nextPage = currentPage + 1

        _uiState.update { it.copy(isLoadingMore = true, errorMessage = null) }
        loadJob = viewModelScope.launch {
            try {
                val page = QQSingerRepository.getSingers(requestedSelection, nextPage)
                // ensureActive stops a job that refresh cancelled, and the selection check drops a
                // page fetched for a filter that has since changed.
                ensureActive()
                if (selection != requestedSelection) return@launch
                currentPage = nextPage
                _uiState.update { state ->
                    val merged = (state.singers + page.singers).distinctBy { it.mid }
                    state.copy(
                        singers = merged,
                        total = page.total,
                        isLoadingMore = false,
                        endReached = page.singers.isEmpty() || merged.size >= page.total,
                    )
                }
            } catch (cancelled: CancellationException) {
                // Rethrows so that a cancellation is not shown as a load error.
                throw cancelled
            } catch (error: Exception) {
                _uiState.update { it.copy(isLoadingMore = false, errorMessage = error.readableMessage()) }
            }
        }
    }

    private fun updateSelection(newSelection: SingerSelection) {
        if (selection == newSelection) return
        selection = newSelection
        refresh()
    }

    private fun refresh() {
        loadJob?.cancel()
        val requestedSelection = selection
        currentPage = 0
        hasLoaded = true
        // Replaces the whole state, which drops the earlier singers and any error message.
        _uiState.value = SingerListUiState(selection = requestedSelection, isInitialLoading = true)
        loadJob = viewModelScope.launch {
            try {
                val page = QQSingerRepository.getSingers(requestedSelection, 1)
                ensureActive()
                if (selection != requestedSelection) return@launch
                currentPage = 1
                _uiState.value = SingerListUiState(
                    selection = requestedSelection,
                    singers = page.singers,
                    total = page.total,
                    isInitialLoading = false,
                    endReached = page.singers.isEmpty() || page.singers.size >= page.total,
                )
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (error: Exception) {
                _uiState.update {
                    it.copy(isInitialLoading = false, isLoadingMore = false, errorMessage = error.readableMessage())
                }
            }
        }
    }
}
