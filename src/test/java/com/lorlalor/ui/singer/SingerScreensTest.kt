/*
 * Exercises the singer grid and singer detail screens at a fixed 411×891 dp size, so the rows
 * composed without scrolling do not depend on the default device size. Each test starts StandIn,
 * builds its own view model, and captures the screen's callbacks in local variables. waitFor()
 * idles and polls either view-model state or the presence of a text. The tests cover the grid with
 * its filters and end-of-list paging, a singer page with its song and album paging and its links,
 * and an unknown singer's error with retry.
 */
package com.lorlalor.ui.singer

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import com.lorlalor.StandIn
import com.lorlalor.data.singer.SingerSong
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class, qualifiers = "w411dp-h891dp")
class SingerScreensTest {
    @get:Rule
    val rule = createComposeRule()

    @Before
    fun startServer() = StandIn.start()

    /**
     * Fetching nodes returns false instead of failing when the text is absent, so it can serve as
     * a wait condition.
     */
    private fun shown(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    // Each check idles the main looper first, so view-model coroutines resumed from the IO threads run.
    private fun waitFor(condition: () -> Boolean) = rule.waitUntil(20_000) { rule.waitForIdle(); condition() }

    private fun waitFor(text: String) = waitFor { shown(text) }

    @Test
    fun gridListsFiltersPagesAndOpensSingers() {
        val viewModel = SingerListViewModel()
        // Receives the mid of the tapped singer.
        var opened: String? = null
        rule.setContent { SingerListScreen(onSingerClick = { opened = it.mid }, viewModel = viewModel) }
        val all = listOf("林雪", "陈宇", "Nova Lights", "晴子")
        // A tap on a filter starts a fresh first page at once; the grid is read when it has landed.
        fun grid(vararg singers: String) {
            waitFor { !viewModel.uiState.value.isInitialLoading }
            // filter keeps the order of all, so the visible singers are compared in the catalog
            // order given.
            assertEquals(singers.toList(), all.filter(::shown))
        }
        grid(*all.toTypedArray())
        // The whole catalog fits in the first page, so a request from the end of the grid asks for no further page.
        runBlocking { SingerListLoadMoreCollector(viewModel, mutableStateOf(viewModel.uiState.value)).emit(3) }
        viewModel.uiState.value.let { assertTrue(it.endReached && !it.isLoadingMore && it.singers.size == 4) }

        // Filters combine: "女" leaves two singers, adding "流行" leaves one, and "清除筛选" restores all
        // four.
        rule.onNodeWithText("女").performClick()
        grid("林雪", "晴子")
        rule.onNodeWithText("流行").performClick()
        grid("林雪")
        rule.onNodeWithText("清除筛选").performClick()
        grid(*all.toTypedArray())

        rule.onNodeWithText("林雪").performClick()
        assertEquals("001LinXue", opened)
    }

    @Test
    fun singerPageShowsSectionsPagesAndOpensSongsAlbumsAndSingers() {
        val viewModel = SingerDetailViewModel()
        var played: Pair<List<SingerSong>, Int>? = null
        var album: String? = null
        var singer: String? = null
        rule.setContent {
            // The lambdas are positional: back, a linked singer's mid, songs with a start index,
            // and an album id, in that order.
            SingerDetailScreen("001LinXue", {}, { singer = it }, { songs, start -> played = songs to start }, { album = it }, viewModel = viewModel)
        }
        // The biography text shows that the singer has loaded.
        waitFor("内地流行女歌手，声线清澈，常写冬天与城市的小事。")
        // The header shows the total of 32 songs, while the first page holds fewer rows.
        assertTrue(shown("共 32 首"))
        rule.onNodeWithText("初雪").performClick()
        // The tap passes the singer's full loaded song list and index 1 for "初雪", the second song.
        assertEquals(viewModel.uiState.value.singer!!.songs to 1, played)

        // The first scrollable node is the page itself; a row must be scrolled into composition
        // before it can be tapped.
        val page = rule.onAllNodes(hasScrollToNodeAction()).onFirst()
        page.performScrollToNode(hasText("加载更多歌曲"))
        rule.onNodeWithText("加载更多歌曲").performClick()
        // After one load-more, all 32 songs are present.
        waitFor { viewModel.uiState.value.singer!!.songs.size == 32 }
        page.performScrollToNode(hasText("纸上晴天"))
        rule.onNodeWithText("纸上晴天").performClick()
        assertEquals("002ZhiShang", album)
        page.performScrollToNode(hasText("加载更多专辑"))
        rule.onNodeWithText("加载更多专辑").performClick()
        // One load-more brings the albums to 22.
        waitFor { viewModel.uiState.value.singer!!.albums.size == 22 }
        // "陈宇" sits below the albums; tapping it reports the mid 002ChenYu.
        page.performScrollToNode(hasText("陈宇"))
        rule.onNodeWithText("陈宇").performClick()
        assertEquals("002ChenYu", singer)
    }

    @Test
    fun unknownSingerShowsTheErrorWithRetry() {
        val viewModel = SingerDetailViewModel()
        // The mid 000Nobody makes the detail load fail, which brings up the error text.
        rule.setContent { SingerDetailScreen("000Nobody", {}, {}, { _, _ -> }, {}, viewModel = viewModel) }
        waitFor("歌手内容暂时无法加载，请稍后重试")
        rule.onNodeWithText("重试").performClick()
        // The check runs straight after the tap, before idling, so the view model must already be
        // loading again; the same error then returns.
        assertTrue(viewModel.uiState.value.isInitialLoading)
        waitFor("歌手内容暂时无法加载，请稍后重试")
    }
}
