/*
 * Renders PlaybackHistoryScreen from a real PlaybackViewModel's history, with the screen's clear,
 * remove and play callbacks wired to that model and the song-actions enqueue supplied through
 * LocalSongActions. setUp plays the three songs through and then pauses, so every test starts with
 * history c, b, a. Each step asserts on uiState through until, which polls via PlaybackHost, and
 * on the rendered titles after waitForIdle.
 */
package com.lorlalor.ui.history

import android.app.Application
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.test.core.app.ApplicationProvider
import com.lorlalor.StandIn
import com.lorlalor.playback.MusicPlaybackService
import com.lorlalor.playback.PlaybackHost
import com.lorlalor.playback.PlaybackViewModel
import com.lorlalor.ui.home.HistoryClearer
import com.lorlalor.ui.home.HistoryTrackRemover
import com.lorlalor.ui.home.HistoryTracksRemover
import com.lorlalor.ui.player.LocalSongActions
import org.junit.After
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
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val store = ViewModelStore()
    private lateinit var service: MusicPlaybackService
    private lateinit var vm: PlaybackViewModel
    private val a = PlaybackHost.song(1, "0001YueGuang", "月光小径")
    private val b = PlaybackHost.song(2, "0002ChuXue", "初雪")
    private val c = PlaybackHost.song(3, "0003ZhiFeiJi", "纸飞机")

    /**
     * A getter, so every read sees the latest uiState value rather than one captured at
     * construction.
     */
    private val state get() = vm.uiState.value

    @Before
    fun setUp() {
        StandIn.start()
        service = PlaybackHost.bind(app)
        vm = ViewModelProvider(store, ViewModelProvider.AndroidViewModelFactory(app))[PlaybackViewModel::class.java]
        // Playing the three through leaves them in history newest first.
        vm.playTracks(listOf(a, b, c), 0)
        until { state.history == listOf(c, b, a) }
        // Paused, so playback does not move on while the tests run.
        vm.togglePlayPause()
        until { !state.isPlaying }
        rule.setContent {
            val playback by vm.uiState.collectAsState()
            // The song-actions sheet's 添加到播放队列.
            CompositionLocalProvider(LocalSongActions provides { vm.enqueue(it, next = false) }) {
                PlaybackHistoryScreen(playback.history, vm::playTracks, HistoryClearer(vm),
                    HistoryTrackRemover(vm), HistoryTracksRemover(vm))
            }
        }
    }

    @After
    fun tearDown() {
        store.clear()
        service.onDestroy()
    }

    private fun until(condition: () -> Boolean) = PlaybackHost.until({ state }, condition)

    /**
     * Every history row's merged text contains the artist string shared by all three songs, and
     * the first text in each row is the title, so this returns the titles in row order.
     */
    private fun titles() = rule.onAllNodes(hasText("林雪")).fetchSemanticsNodes().map { it.config[SemanticsProperties.Text].first().text }

    @Test
    fun listsNewestFirstAddsToQueueRemovesOneAndPlaysFromIt() {
        assertEquals(listOf("纸飞机", "初雪", "月光小径"), titles())
        // Row 0 is c, the newest; its action appends c to the end of the queue a, b, c.
        rule.onAllNodesWithContentDescription("更多操作")[0].performClick()
        until { state.queue == listOf(a, b, c, c) }
        // Row 2 is a, the oldest entry, so only c and b remain.
        rule.onAllNodesWithContentDescription("移除")[2].performClick()
        until { state.history == listOf(c, b) }
        rule.waitForIdle()
        assertEquals(listOf("纸飞机", "初雪"), titles())
        // Tapping a history row replaces the queue with the history list and starts at the tapped
        // song; single-track repeat keeps b current for the check.
        PlaybackHost.repeatOne(vm)
        rule.onNodeWithText("初雪").performClick()
        until { state.queue == listOf(c, b) && state.currentTrack == b }
    }

    @Test
    fun deletesSelectedAndClearsOnlyAfterConfirmation() {
        rule.onNodeWithText("选择").performClick()
        rule.onNodeWithText("纸飞机").performClick()
        rule.onNodeWithText("月光小径").performClick()
        rule.onNodeWithText("已选 2 首").assertExists()
        // Deleting a selection needs no confirmation, unlike 清空 below.
        rule.onNodeWithText("删除").performClick()
        until { state.history == listOf(b) }
        rule.waitForIdle()
        assertEquals(listOf("初雪"), titles())

        rule.onNodeWithText("清空").performClick()
        // 清空 is both the toolbar action and the dialog's confirm button, so dialog buttons are
        // matched under a dialog; cancelling changes nothing, so it is checked without waiting.
        rule.onNode(hasText("取消") and hasAnyAncestor(isDialog())).performClick()
        assertEquals(listOf(b), state.history)
        rule.onNodeWithText("清空").performClick()
        rule.onNode(hasText("清空") and hasAnyAncestor(isDialog())).performClick()
        until { state.history.isEmpty() }
        rule.onNodeWithText("还没有播放记录").assertExists()
    }
}
