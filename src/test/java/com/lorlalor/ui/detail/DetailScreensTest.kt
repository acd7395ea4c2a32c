/*
 * Composes the detail screens in a plain ComponentActivity with the StandIn server behind them.
 * The first test swaps PlaylistDetailScreen for AlbumDetailScreen in one composition through a
 * mutable state. It records the play callback and the song-actions handler into fields that
 * playsAndOpensTheSinger checks. The other tests check that MusicVideoScreen asks for landscape in
 * fullscreen and restores portrait on back or on leaving, and that an unknown video offers a
 * reload.
 */
package com.lorlalor.ui.detail

import android.content.pm.ActivityInfo
import androidx.activity.ComponentActivity
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import com.lorlalor.StandIn
import com.lorlalor.data.music.PlayableTrack
import com.lorlalor.ui.player.LocalSongActions
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DetailScreensTest {
    @get:Rule
    val rule = createAndroidComposeRule<ComponentActivity>()

    @Before
    fun startServer() = StandIn.start()

    /**
     * Collects all matching nodes rather than asserting one, so it returns false instead of
     * failing and can be polled by waitUntil.
     */
    private fun shown(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    /**
     * Set by the screens' play callback to the song mids and the start index.
     */
    private var played: Pair<List<String>, Int>? = null
    private var actionTrack: PlayableTrack? = null

    /**
     * Play all must start the list at 0, and tapping a row must start the same list at that row's
     * index.
     */
    private fun playsAndOpensTheSinger(playAll: String, track: String, tracks: List<String>, index: Int) {
        rule.onNodeWithText(playAll).performClick()
        assertEquals(tracks to 0, played)
        // Scrolls the list until the row exists, since a row off screen may not be composed yet.
        rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(track))
        rule.onNodeWithText(track).performClick()
        assertEquals(tracks to index, played)
        // A row's action button hands its track to the song actions, whose singer entry opens the singer.
        rule.onAllNodesWithContentDescription("更多操作").onFirst().performClick()
        assertEquals("001LinXue", actionTrack?.singerMid)
    }

    @Test
    fun playlistAndAlbumPagesLoadAndPlay() {
        var page by mutableStateOf("playlist")
        rule.setContent {
            // LocalSongActions is replaced by a handler that only records the track it receives.
            CompositionLocalProvider(LocalSongActions provides { actionTrack = it }) {
                val play = { tracks: List<PlayableTrack>, start: Int -> played = tracks.map { it.songMid } to start }
                if (page == "playlist") PlaylistDetailScreen("7100000001", onBack = {}, onPlayTrack = play, onAlbumClick = {})
                else AlbumDetailScreen("001XueXian", onBack = {}, onPlayTrack = play)
            }
        }
        rule.waitUntil(20_000) { shown("冬日暖歌") }
        assertTrue(shown("雪球") && shown("5 首歌曲"))
        // The tapped row must start this five-song list at index 2.
        playsAndOpensTheSinger("播放全部", "城市灯火", listOf("0002ChuXue", "0001YueGuang", "0004DengHuo", "0011Kaze", "0007ChangYe"), 2)

        // Changing page swaps the screen inside the same setContent, while played and actionTrack
        // keep the playlist's values until the album overwrites them.
        page = "album"
        rule.waitUntil(20_000) { shown("雪线") }
        playsAndOpensTheSinger("播放专辑", "初雪", listOf("0001YueGuang", "0002ChuXue"), 1)
    }

    @Test
    fun musicVideoPlaysTheResolvedStreamAndBackRestoresOrientation() {
        val activity = rule.activity
        // Portrait is set first, so the test can tell it was restored rather than just left as it
        // was.
        activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        var open by mutableStateOf(true)
        rule.setContent {
            if (open) MusicVideoScreen("mv0001neon", "Neon Tide (Official MV)", "Nova Lights", "", onBack = { open = false })
        }
        // Only the stand-in's MP4 at the resolved address lets the player get ready.
        rule.waitUntil(20_000) { shown("正在播放") || shown("播放结束") }

        rule.onNodeWithContentDescription("全屏").performClick()
        rule.waitForIdle()
        // Fullscreen asks for sensor landscape. Back leaves fullscreen, restores portrait and
        // keeps the page shown.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.requestedOrientation)
        rule.runOnUiThread { activity.onBackPressedDispatcher.onBackPressed() }
        rule.waitForIdle()
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.requestedOrientation)
        assertTrue(shown("Nova Lights"))

        // Leaving the page while fullscreen restores the orientation too.
        rule.onNodeWithContentDescription("全屏").performClick()
        rule.waitForIdle()
        open = false
        rule.waitForIdle()
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.requestedOrientation)
    }

    @Test
    fun unknownMusicVideoOffersReload() {
        // An id the server doesn't know ends in the error text with a reload button.
        rule.setContent { MusicVideoScreen("mv9999none", "无", "", "", onBack = {}) }
        rule.waitUntil(20_000) { shown("视频暂时无法播放") }
        rule.onNodeWithText("重新加载").assertExists()
    }
}
