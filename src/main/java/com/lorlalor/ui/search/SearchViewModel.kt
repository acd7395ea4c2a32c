/*
 * Drives a paged search screen, keeping all of its UI data in one StateFlow. Submitting a keyword
 * resets the results, puts the keyword in a history list of at most 12 entries that is saved as a
 * JSON array in shared preferences, and launches a coroutine that fetches page 1 from
 * QQSearchRepository for the selected category. loadMore and retry reach later pages through the
 * same request path. The page counter stays 0 until a request succeeds, which gates loadMore and
 * decides what retry does. The historyEdited flag stops the startup history read from overwriting
 * newer edits.
 */
package com.lorlalor.ui.search

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.lorlalor.data.search.QQSearchRepository
import com.lorlalor.data.search.SearchCategory
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.json.JSONArray

class SearchViewModel(application: Application) : AndroidViewModel(application) {
    private val preferences = application.getSharedPreferences("search_history", Application.MODE_PRIVATE)
    private val mutable = MutableStateFlow(SearchUiState())
    val uiState: StateFlow<SearchUiState> = mutable.asStateFlow()
    private var job: Job? = null
    /**
     * The last page that loaded successfully, where 0 means no page has loaded for the current
     * search.
     */
    private var page = 0
    /**
     * Volatile because it is written by the public methods and read inside the init coroutine on
     * Dispatchers.IO.
     */
    @Volatile private var historyEdited = false

    init {
        viewModelScope.launch(Dispatchers.IO) {
            val values = runCatching {
                val json = JSONArray(preferences.getString("keywords", "[]"))
                List(json.length()) { json.optString(it) }
            }.getOrDefault(emptyList()).filter(String::isNotBlank).take(12)
            // Stored history is applied only if nothing was submitted or cleared meanwhile, so a
            // slow read cannot undo newer edits. The flag is read inside update, so an edit made
            // meanwhile makes the update retry and keep it.
            mutable.update { if (historyEdited) it else it.copy(history = values) }
        }
    }

    fun updateQuery(value: String) {
        val safe = value.take(80)
        // Text that differs from the submitted keyword after trimming cancels the running search
        // and clears the results, keeping the category and history. For example, with "abc"
        // submitted, typing "abc " only updates the query.
        if (safe.trim() != mutable.value.submittedKeyword) {
            job?.cancel()
            page = 0
            mutable.update { SearchUiState(query = safe, category = it.category, history = it.history) }
        } else mutable.update { it.copy(query = safe) }
    }

    fun selectCategory(category: SearchCategory) {
        if (category == mutable.value.category) return
        mutable.update { it.copy(category = category) }
        // Reruns an existing search so the results match the new category.
        if (mutable.value.hasSearched) submit(mutable.value.submittedKeyword)
    }

    fun submit(keyword: String? = null) {
        val value = (keyword ?: mutable.value.query).trim().take(80)
        if (value.isBlank()) return
        job?.cancel(); page = 0; historyEdited = true
        // The keyword moves to the front and case-insensitive duplicates are dropped. For example,
        // history ["Foo","bar"] plus a submitted "foo" gives ["foo","bar"], capped at 12 entries.
        mutable.update {
            SearchUiState(query = value, submittedKeyword = value, category = it.category,
                history = (listOf(value) + it.history.filterNot { item -> item.equals(value, true) }).take(12),
                hasSearched = true, isInitialLoading = true)
        }
        saveHistory()
        request(1)
    }

    fun loadMore() {
        val state = mutable.value
        // Ignored while a load is running, after the last page, or before any page has loaded.
        if (state.isInitialLoading || state.isLoadingMore || state.endReached || page == 0) return
        mutable.update { it.copy(isLoadingMore = true, errorMessage = null) }
        request(page + 1)
    }

    private fun request(requestedPage: Int) {
        // Captured before the launch, so the request uses the keyword and category that are
        // current at call time.
        val state = mutable.value
        job = viewModelScope.launch {
            try {
                val songPage = if (state.category == SearchCategory.SONG) {
                    QQSearchRepository.searchSongs(state.submittedKeyword, requestedPage)
                } else null
                val mediaPage = if (state.category != SearchCategory.SONG) {
                    QQSearchRepository.searchMedia(state.submittedKeyword, requestedPage, state.category)
                } else null
                // A job cancelled while fetching throws here, so its stale results never overwrite
                // the state of a newer search.
                ensureActive()
                page = requestedPage
                mutable.update {
                    // Drop songs that carry neither a mid nor an id, then de-duplicate across pages.
                    val nextSongs = (if (requestedPage == 1) emptyList() else it.songs)
                        .plus(songPage?.songs.orEmpty())
                        .filter { song -> song.songMid.isNotBlank() || song.songId > 0L }
                        .distinctBy { song -> song.stableKey }
                    // Page 1 replaces the earlier lists, while later pages append to them,
                    // de-duplicated by id.
                    val nextMedia = (if (requestedPage == 1) emptyList() else it.media)
                        .plus(mediaPage?.items.orEmpty())
                        .distinctBy { item -> item.id }
                    // The total and the end flag come from whichever page was fetched. A missing
                    // hasMore counts as the end of the results.
                    it.copy(isInitialLoading = false, isLoadingMore = false, errorMessage = null,
                        songs = nextSongs, media = nextMedia,
                        total = songPage?.total ?: mediaPage?.total ?: 0,
                        endReached = !(songPage?.hasMore ?: mediaPage?.hasMore ?: false))
                }
            } catch (cancellation: CancellationException) { throw cancellation } catch (_: Exception) {
                // Keeps the loaded results and the page count, so retry can repeat only the step
                // that failed.
                mutable.update { it.copy(isInitialLoading = false, isLoadingMore = false,
                    errorMessage = "搜索暂时不可用，请稍后重试") }
            }
        }
    }

    /**
     * With no page loaded, retry reruns the whole search; otherwise it requests the next page.
     */
    fun retry() { if (page == 0) submit(mutable.value.submittedKeyword) else loadMore() }
    fun clearQuery() { job?.cancel(); page = 0; mutable.update { SearchUiState(category = it.category, history = it.history) } }
    /**
     * The flag is set first so a pending startup read cannot restore the cleared history.
     */
    fun clearHistory() { historyEdited = true; mutable.update { it.copy(history = emptyList()) }; saveHistory() }

    private fun saveHistory() {
        // Stores the history currently held in the state, and apply writes it asynchronously.
        preferences.edit().putString("keywords", JSONArray(mutable.value.history).toString()).apply()
    }
}
