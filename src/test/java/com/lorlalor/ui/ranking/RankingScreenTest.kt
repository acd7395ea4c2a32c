/*
 * Drives RankingScreen under Robolectric with a RankingViewModel and records each song tap the
 * screen reports. setUp starts StandIn, sets the content, and then blocks until the view model
 * holds both a ranking and a non-empty catalog, so every test begins from loaded state. One test
 * switches rankings and checks the list and index handed to the tap callback. The other selects an
 * id that is not in the catalog and checks that the error text survives a retry.
 */
package com.lorlalor.ui.ranking

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.lorlalor.StandIn
import com.lorlalor.data.ranking.RankingSong
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class RankingScreenTest {
    @get:Rule
    val rule = createComposeRule()
    private val vm = RankingViewModel()
    /**
     * Each entry is the song list and index passed to the tap callback; the tests call single(),
     * so exactly one tap must be recorded.
     */
    private val clicks = mutableListOf<Pair<List<RankingSong>, Int>>()

    @Before
    fun setUp() {
        StandIn.start()
        rule.setContent { RankingScreen({ songs, index -> clicks += songs to index }, viewModel = vm) }
        // Both conditions are needed because the tests read catalog ids and tap ranking names
        // straight away.
        await { vm.uiState.value.ranking != null && vm.uiState.value.catalog.isNotEmpty() }
    }

    /**
     * waitForIdle inside each poll lets pending main-looper work run before the condition is read;
     * waitUntil throws if it is still false after 20 s.
     */
    private fun await(condition: () -> Boolean) = rule.waitUntil(20_000) { rule.waitForIdle(); condition() }

    @Test
    fun selectedRankingShowsItsSongsAndTappedSongPlaysTheRanking() {
        assertEquals(listOf(62, 26, 27), vm.uiState.value.catalog.map { it.id })
        // Matching on a click action as well as the text picks the tappable node, because the text
        // alone may match more than one node.
        rule.onNode(hasText("飙升榜") and hasClickAction()).performClick()
        rule.onNodeWithText("新歌榜").assertExists()
        rule.onNodeWithText("热歌榜").performClick()
        // The switch is asynchronous, so the test waits until the ranking with id 26 has landed;
        // 26 is the second catalog id.
        await { vm.uiState.value.ranking?.topId == 26 }
        assertEquals((1..8).toList(), vm.uiState.value.ranking!!.songs.map { it.rank })
        rule.onNodeWithText("2%").assertExists()
        rule.onNodeWithText("逆风").performClick()
        // "逆风" is the third row, so the index is 2, and element 2 of the reported list must be
        // that same song.
        assertEquals(2, clicks.single().second)
        assertEquals("0006NiFeng", clicks.single().first[2].songMid)
    }

    @Test
    fun failedRankingShowsRetry() {
        // 999 is not among the catalog ids 62, 26 and 27, so loading it ends in errorMessage.
        rule.runOnIdle { vm.select(999) }
        await { vm.uiState.value.errorMessage != null }
        rule.onNodeWithText("排行榜加载失败").assertExists()
        rule.onNodeWithText("重试").performClick()
        // The retry loads the same failing id again, so once loading stops the error text is still
        // shown.
        await { !vm.uiState.value.isLoading }
        rule.onNodeWithText("排行榜加载失败").assertExists()
    }
}
