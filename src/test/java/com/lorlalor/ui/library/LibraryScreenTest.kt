/*
 * Drives LibraryScreen with a LibraryViewModel built directly on the application, passing the
 * model as the screen's action handler and recording the back and play callbacks in locals. A
 * single test walks the whole flow: favorites are added through the model, then a playlist is
 * created, renamed and deleted, and favorites are played and trimmed before back is handled. Each
 * step asserts on model.state and on the texts shown. The order of steps matters, since each step
 * relies on the screen the previous one left open.
 */
package com.lorlalor.ui.library

import android.app.Application
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.lorlalor.data.library.LibraryViewModel
import com.lorlalor.data.music.PlayableTrack
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LibraryScreenTest {
    @get:Rule
    val rule = createComposeRule()

    /**
     * Returns true when at least one node carries the text; unlike assertExists, it does not fail
     * when none does.
     */
    private fun shown(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun listsCreatesRenamesDeletesRemovesAndPlays() {
        val model = LibraryViewModel(ApplicationProvider.getApplicationContext<Application>())
        var played: Pair<List<String>, Int>? = null
        var left = false
        rule.setContent {
            val state by model.state.collectAsState()
            // onPlay records song mids and the start index, so the assertions need no player.
            LibraryScreen(state, model, onBack = { left = true }, onPlay = { tracks, start -> played = tracks.map { it.songMid } to start })
        }
        // The list appears only once the model's state holds the favorites playlist.
        rule.waitUntil(10_000) { shown("我喜欢的音乐") }
        model.toggleFavorite(PlayableTrack(songMid = "0001YueGuang", title = "月光小径", artist = "林雪"))
        model.toggleFavorite(PlayableTrack(songMid = "0002ChuXue", title = "初雪", artist = "林雪"))
        // The header counts tracks in favorites, and two toggles make 2.
        rule.onNodeWithText("2 首歌曲").assertExists()

        // A new playlist keeps the first 40 characters of its name and opens at once, empty.
        rule.onNodeWithContentDescription("新建歌单").performClick()
        // The field caps its own input: 50 characters typed, 40 kept.
        rule.onNode(hasSetTextAction()).performTextInput("长".repeat(50))
        rule.onNode(hasSetTextAction()).assert(hasText("长".repeat(40)))
        rule.onNodeWithText("确定").performClick()
        // Index 1, because favorites stays first and the new playlist follows it.
        assertEquals("长".repeat(40), model.state.value.playlists[1].name)
        assertTrue(shown("还没有收藏歌曲"))

        rule.onNodeWithContentDescription("重命名").performClick()
        rule.onNode(hasSetTextAction()).performTextReplacement("睡前")
        rule.onNodeWithText("确定").performClick()
        assertEquals("睡前", model.state.value.playlists[1].name)

        // Deleting asks first; cancelling keeps the playlist.
        rule.onNodeWithContentDescription("删除").performClick()
        rule.onNodeWithText("删除「睡前」？").assertExists()
        rule.onNodeWithText("取消").performClick()
        assertEquals(2, model.state.value.playlists.size)
        rule.onNodeWithContentDescription("删除").performClick()
        // The icon carries 删除 only as a content description, so a match by text finds the dialog's
        // button alone.
        rule.onNodeWithText("删除").performClick()
        assertEquals(listOf("我喜欢的音乐"), model.state.value.playlists.map { it.name })
        assertTrue(shown("我的音乐"))

        // Favorites plays all or from a track, and a track can be removed.
        rule.onNodeWithText("我喜欢的音乐").performClick()
        // Favorites offers no delete action.
        rule.onNodeWithContentDescription("删除").assertDoesNotExist()
        rule.onNodeWithText("播放全部 · 2 首").performClick()
        assertEquals(listOf("0001YueGuang", "0002ChuXue") to 0, played)
        rule.onNodeWithText("初雪").performClick()
        assertEquals(listOf("0001YueGuang", "0002ChuXue") to 1, played)
        // The first removal button belongs to the first track, so only 0002ChuXue remains.
        rule.onAllNodesWithContentDescription("移出歌单").onFirst().performClick()
        assertEquals(listOf("0002ChuXue"), model.state.value.playlists[0].tracks.map { it.songMid })
        assertTrue(shown("播放全部 · 1 首"))

        // Back leaves the playlist first, then the screen.
        rule.onNodeWithContentDescription("返回").performClick()
        assertTrue(shown("我的音乐") && !left)
        rule.onNodeWithContentDescription("返回").performClick()
        assertTrue(left)
    }
}
