package com.lorlalor.ui.history

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.lorlalor.data.music.PlayableTrack
import com.lorlalor.ui.player.LocalSongActions
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PlaybackHistoryScreenTest {
    @get:Rule
    val rule = createComposeRule()
    private val tracks = listOf("0003ZhiFeiJi" to "纸飞机", "0002ChuXue" to "初雪", "0001YueGuang" to "月光")
        .mapIndexed { i, (mid, title) -> PlayableTrack(songId = 100003L - i, songMid = mid, title = title, artist = "林雪") }
    private val history = mutableStateListOf<PlayableTrack>()
    private val played = mutableListOf<Pair<List<PlayableTrack>, Int>>()
    private val actions = mutableListOf<PlayableTrack>()

    @Before
    fun setUp() {
        history += tracks
        rule.setContent {
            CompositionLocalProvider(LocalSongActions provides { actions += it }) {
                PlaybackHistoryScreen(history, { list, index -> played += list to index }, { history.clear() },
                    { history.remove(it) }, { history.removeAll(it) })
            }
        }
    }

    private fun titles() = rule.onAllNodes(hasText("林雪")).fetchSemanticsNodes().map { it.config[SemanticsProperties.Text].first().text }

    @Test
    fun listsNewestFirstPlaysFromItAndOpensSongActions() {
        assertEquals(listOf("纸飞机", "初雪", "月光"), titles())
        rule.onNodeWithText("初雪").performClick()
        assertEquals(listOf(tracks to 1), played)
        rule.onAllNodesWithContentDescription("更多操作")[2].performClick()
        assertEquals(listOf(tracks[2]), actions)
        rule.onAllNodesWithContentDescription("移除")[0].performClick()
        rule.waitForIdle()
        assertEquals(listOf("初雪", "月光"), titles())
    }

    @Test
    fun deletesSelectedAndClearsOnlyAfterConfirmation() {
        rule.onNodeWithText("选择").performClick()
        rule.onNodeWithText("纸飞机").performClick()
        rule.onNodeWithText("月光").performClick()
        rule.onNodeWithText("已选 2 首").assertExists()
        rule.onNodeWithText("删除").performClick()
        rule.waitForIdle()
        assertEquals(listOf(tracks[1]), history.toList())
        assertEquals(emptyList<Any>(), played)

        rule.onNodeWithText("清空").performClick()
        rule.onNode(hasText("取消") and hasAnyAncestor(isDialog())).performClick()
        assertEquals(listOf(tracks[1]), history.toList())
        rule.onNodeWithText("清空").performClick()
        rule.onNode(hasText("清空") and hasAnyAncestor(isDialog())).performClick()
        rule.onNodeWithText("还没有播放记录").assertExists()
    }
}
