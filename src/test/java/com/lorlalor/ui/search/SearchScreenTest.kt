/*
 * Drives SearchScreen with a SearchViewModel built on the Robolectric Application and records song
 * taps and media taps separately. search() replaces the text of the single text-settable node and
 * fires its IME action, which submits the keyword. await() polls view-model state between idle
 * passes. The tests cover paging of song results, switching result categories, and a history that
 * a second view model built on the same Application can read back.
 */
package com.lorlalor.ui.search

import android.app.Application
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.lorlalor.StandIn
import com.lorlalor.data.search.SearchCategory
import com.lorlalor.data.search.SearchMedia
import com.lorlalor.data.search.SearchSong
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class SearchScreenTest {
    @get:Rule
    val rule = createComposeRule()
    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * The view model is built in setUp, after StandIn.start(), rather than in a field initializer.
     */
    private lateinit var vm: SearchViewModel
    private val songClicks = mutableListOf<Pair<List<SearchSong>, Int>>()
    /**
     * Only the item id is kept with its category, so the final assertion compares plain pairs in
     * tap order.
     */
    private val mediaClicks = mutableListOf<Pair<SearchCategory, String>>()

    @Before
    fun setUp() {
        StandIn.start()
        vm = SearchViewModel(app)
        rule.setContent {
            SearchScreen({ songs, index -> songClicks += songs to index }, { category: SearchCategory, item: SearchMedia -> mediaClicks += category to item.id }, viewModel = vm)
        }
    }

    private fun search(keyword: String) {
        // Replacement clears any earlier keyword; onNode fails if more than one node accepts text.
        rule.onNode(hasSetTextAction()).performTextReplacement(keyword)
        rule.onNode(hasSetTextAction()).performImeAction()
    }

    /** Waits for the view model's state; waitForIdle lets the main looper deliver the answers. */
    private fun await(condition: () -> Boolean) = rule.waitUntil(20_000) { rule.waitForIdle(); condition() }

    @Test
    fun songResultsPageOnScrollAndTappedSongPlaysTheList() {
        search("林雪")
        // The first page holds 20 songs, while the "32 项" label shows the full total.
        await { vm.uiState.value.songs.size == 20 }
        rule.onNodeWithText("32 项").assertExists()
        // "初雪" is the second row, so the callback gets index 1 and the whole result list.
        rule.onNodeWithText("初雪").performClick()
        assertEquals(1, songClicks.single().second)
        assertEquals("0002ChuXue", songClicks.single().first[1].songMid)
        // Index 20 is just past the first 20 songs; scrolling there makes the list ask for more,
        // so all 32 songs load and endReached becomes true.
        rule.onNode(hasScrollToIndexAction()).performScrollToIndex(20)
        await { vm.uiState.value.songs.size == 32 }
        assert(vm.uiState.value.endReached)
    }

    @Test
    fun switchingCategorySearchesMediaAndTappedItemOpens() {
        // Tapping a tab starts a media search in that category; the title is tapped only once
        // media results exist.
        fun open(tab: String, title: String) {
            rule.onNodeWithText(tab).performClick()
            await { vm.uiState.value.media.isNotEmpty() }
            rule.onNodeWithText(title).performClick()
        }
        search("Nova")
        await { vm.uiState.value.songs.isNotEmpty() }
        open("歌手", "Nova Lights")
        open("专辑", "Afterglow")
        open("MV", "Neon Tide (Official MV)")
        // The playlist is searched under a second keyword, and the test waits for that first page
        // to land before it switches tab.
        search("Night")
        await { !vm.uiState.value.isInitialLoading }
        open("歌单", "Night Drive")
        assertEquals(
            listOf(SearchCategory.SINGER to "003NovaLights", SearchCategory.ALBUM to "004Afterglow",
                SearchCategory.MV to "mv0001neon", SearchCategory.PLAYLIST to "7100000002"),
            mediaClicks,
        )
    }

    @Test
    fun historyKeepsSubmittedKeywordsAndBlankKeywordDoesNotSearch() {
        // A keyword of spaces only is not submitted: hasSearched stays false and "热门搜索" is still
        // shown.
        search("  ")
        assertFalse(vm.uiState.value.hasSearched)
        rule.onNodeWithText("热门搜索").assertExists()
        search("neon")
        await { vm.uiState.value.songs.size == 2 }
        // Emptying the field after a search brings back the "最近搜索" section.
        rule.onNode(hasSetTextAction()).performTextClearance()
        rule.onNodeWithText("最近搜索").assertExists()
        // A fresh view model on the same Application reads "neon" back, so the history is kept
        // outside the view-model instance.
        val restarted = SearchViewModel(app)
        await { restarted.uiState.value.history == listOf("neon") }
        // Tapping a history entry submits it again, which sets submittedKeyword and reloads its
        // two songs.
        rule.onNodeWithText("neon").performClick()
        await { vm.uiState.value.songs.size == 2 }
        assertEquals("neon", vm.uiState.value.submittedKeyword)
        rule.onNode(hasSetTextAction()).performTextClearance()
        // Clearing the history empties both the list in state and the "最近搜索" section.
        rule.onNodeWithText("清空").performClick()
        rule.onNodeWithText("最近搜索").assertDoesNotExist()
        assertEquals(emptyList<String>(), vm.uiState.value.history)
    }
}
