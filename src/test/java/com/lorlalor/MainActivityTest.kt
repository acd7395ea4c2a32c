package com.lorlalor

import android.content.Intent
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.hasScrollAction
import androidx.test.core.app.ApplicationProvider
import androidx.test.platform.app.InstrumentationRegistry
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(AppHost()).around(compose)

    @After
    fun reset() = StandIn.resetConfig()

    private fun waitFor(text: String, timeout: Long = 20_000) = compose.waitUntil(timeout) {
        compose.waitForIdle()
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    private fun tap(text: String) = compose.onAllNodesWithText(text).onFirst().performClick()

    private val app get() = ApplicationProvider.getApplicationContext<LorlalorApplication>()

    @Test
    fun startsOnHomeAndEachTabOpensItsScreen() {
        waitFor("冬日暖歌")
        tap("歌手")
        waitFor("晴子")
        tap("排行")
        waitFor("热歌榜")
        tap("历史")
        waitFor("播放历史")
        tap("下载")
        waitFor("已下载")
        compose.onNodeWithContentDescription("搜索").performClick()
        waitFor("最近搜索")
        tap("首页")
        waitFor("冬日暖歌")
    }

    @Test
    fun playlistRouteSurvivesRecreationAndBackReturnsToTheTab() {
        waitFor("冬日暖歌")
        tap("冬日暖歌")
        waitFor("适合下雪天的温柔歌曲")
        compose.activityRule.scenario.recreate()
        waitFor("适合下雪天的温柔歌曲")
        compose.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        waitFor("音乐馆")
        assertTrue(compose.onAllNodesWithText("适合下雪天的温柔歌曲").fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun tappingASongPlaysItAndTheQueueDestinationOpensTheSheet() {
        waitFor("冬日暖歌")
        compose.onAllNodes(hasScrollAction()).onFirst().performScrollToNode(hasText("月光小径"))
        tap("月光小径")
        compose.waitUntil(20_000) { app.run { compose.activity.isDestroyed.not() } && compose.onAllNodesWithContentDescription("暂停").fetchSemanticsNodes().isNotEmpty() }
        compose.activityRule.scenario.onActivity {
            InstrumentationRegistry.getInstrumentation()
                .callActivityOnNewIntent(it, Intent().putExtra(MainActivity.EXTRA_PLAYER_DESTINATION, "queue"))
        }
        waitFor("播放队列")
    }

    @Test
    fun remoteConfigTurnsOnTheRewardDialogAndForcesAnUpdate() {
        waitFor("冬日暖歌")
        StandIn.config("ad" to "ok", "adcs" to 2)
        refreshConfig()
        waitFor("观看广告即可解锁当天的清爽体验")
        StandIn.config("ver" to "9.9")
        refreshConfig()
        waitFor("发现新版本")
    }

    private fun refreshConfig() {
        val manager = app.container.remoteConfigManager
        val before = manager.state.value.config
        compose.waitUntil(20_000) {
            if (!manager.state.value.isLoading) manager.refresh()
            compose.waitForIdle()
            manager.state.value.config != before
        }
    }

    companion object {
        @BeforeClass
        @JvmStatic
        fun server() = StandIn.start()
    }
}
