/*
 * Renders QQHomeContent with callbacks that log into opened and played instead of navigating,
 * after StandIn.start() in @Before. One test walks the feed, taps each kind of item and a region
 * chip, and checks the log in tap order. The other test sends HTTPS through a local socket that
 * never answers, which holds a refresh in progress; it then closes the socket to force load
 * failures and checks both retry paths. Waits poll the semantics tree for up to 20 s because
 * content arrives asynchronously.
 */
package com.lorlalor.ui.home

import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasAnyChild
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasProgressBarRangeInfo
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import com.lorlalor.StandIn
import com.lorlalor.data.home.QQTrack
import java.net.InetAddress
import java.net.ServerSocket
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class QQHomeContentTest {
    @get:Rule
    val rule = createComposeRule()
    /**
     * Each open callback appends one string, so the list records the taps in order.
     */
    private val opened = mutableListOf<String>()
    /**
     * Holds the titles of the tracks handed to the play callback, together with the start index.
     */
    private var played: Pair<List<String>, Int>? = null

    @Before
    fun startServer() = StandIn.start()

    private fun show() = rule.setContent {
        QQHomeContent(
            { opened += it.id }, { opened += it.mid }, { tracks: List<QQTrack>, index -> played = tracks.map { it.title } to index },
            { opened += it.videoId }, { opened += "library" }, { opened += "settings" },
        )
    }

    private fun count(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().size

    private fun waitFor(text: String) = rule.waitUntil(20_000) { count(text) > 0 }

    /** Scrolls the feed (the vertical list) to [text] and returns that node. */
    private fun scrollTo(text: String) = rule.onNode(hasScrollToNodeAction() and SemanticsMatcher.keyIsDefined(SemanticsProperties.VerticalScrollAxisRange))
        .performScrollToNode(hasText(text)).let { rule.onNodeWithText(text) }

    @Test
    fun feedShowsTheStandInsSectionsAndOpensWhatIsTapped() {
        show()
        waitFor("冬日暖歌")
        rule.onNodeWithText("Night Drive").assertIsDisplayed()
        rule.onNodeWithText("冬日暖歌").performClick()
        rule.onNodeWithContentDescription("音乐库").performClick()
        rule.onNodeWithContentDescription("设置").performClick()
        // Tapping a track plays its whole section starting at that track; Neon Tide is second,
        // hence index 1.
        scrollTo("Neon Tide").performClick()
        assertEquals(listOf("城市灯火", "Neon Tide", "Neon Rain", "月光海岸", "逆风", "长夜", "月光小径", "初雪") to 1, played)
        scrollTo("纸上晴天").performClick()
        scrollTo("月光小径 MV").performClick()
        assertEquals(listOf("7100000001", "library", "settings", "002ZhiShang", "mv0002moon"), opened)

        // A region chip replaces the list with that region's new songs.
        scrollTo("港台").performClick()
        // The region list loads asynchronously; the old list's first song vanishing while the
        // region's song appears marks the swap.
        rule.waitUntil(20_000) { count("城市灯火") == 0 && count("逆风") > 0 }
        rule.onNodeWithText("港台").assertIsSelected()
        scrollTo("长夜").performClick()
        // The played list is now the region's three songs, with 长夜 at index 2.
        assertEquals(listOf("月光海岸", "逆风", "长夜") to 2, played)
    }

    @Test
    fun refreshIsDisabledWhileItRunsAndFailedLoadsRetry() {
        show()
        waitFor("冬日暖歌")
        // Requests through a proxy that never answers stay pending; closing it makes them fail.
        val proxy = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
        // These JVM properties set the HTTPS proxy for connections that follow the default system
        // proxy settings.
        System.setProperty("https.proxyHost", "localhost")
        System.setProperty("https.proxyPort", proxy.localPort.toString())
        try {
            rule.onNodeWithContentDescription("刷新首页").performClick()
            // While the refresh runs, its button holds an indeterminate progress indicator and is
            // disabled.
            rule.onNode(hasClickAction() and hasAnyChild(hasProgressBarRangeInfo(ProgressBarRangeInfo.Indeterminate))).assertIsNotEnabled()
            proxy.close()
            waitFor("首页加载失败，请检查网络后重试")
            rule.onNodeWithContentDescription("刷新首页").assertIsEnabled()
            // A failed refresh keeps the feed that was already shown.
            rule.onNodeWithText("冬日暖歌").assertIsDisplayed()
            // The region load fails as well, because the proxy is closed but still configured.
            scrollTo("港台").performClick()
            waitFor("新歌加载失败，点击重试")
        } finally {
            // Clearing in finally runs even when an assertion fails, so later requests go direct.
            System.clearProperty("https.proxyHost")
            System.clearProperty("https.proxyPort")
        }
        // With the proxy settings gone, the retry goes through and the region list loads.
        rule.onNodeWithText("新歌加载失败，点击重试").performClick()
        rule.waitUntil(20_000) { count("逆风") > 0 }
        // Tapping the feed's error message retries the home load, and the message disappears once
        // it succeeds.
        scrollTo("首页加载失败，请检查网络后重试").performClick()
        rule.waitUntil(20_000) { count("首页加载失败，请检查网络后重试") == 0 }
        rule.onNodeWithText("冬日暖歌").assertIsDisplayed()
    }
}
