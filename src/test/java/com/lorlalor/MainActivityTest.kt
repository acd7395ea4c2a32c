package com.lorlalor

import android.content.Intent
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import androidx.test.platform.app.InstrumentationRegistry
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import android.os.Looper
import java.time.Duration
import org.robolectric.Shadows.shadowOf
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(AppHost()).around(compose)

    @After
    fun reset() = StandIn.resetConfig()

    // Advances the main looper's clock too, which the media controller's delayed messages need.
    private fun until(condition: () -> Boolean) = try { compose.waitUntil(30_000) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        compose.waitForIdle()
        condition()
    } } catch (e: Throwable) { println("DEBUG " + compose.onRoot().printToString()); throw e }

    private fun waitFor(text: String) = until {
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    private fun tap(text: String) = compose.onAllNodesWithText(text).onFirst().performClick()

    private val app get() = ApplicationProvider.getApplicationContext<LorlalorApplication>()

    @Test
    fun startsOnHomeAndEachTabOpensItsScreen() {
        waitFor("冬日暖歌")
        tap("歌手")
        waitFor("共 4 位歌手")
        tap("排行")
        waitFor("人听过")
        tap("历史")
        waitFor("还没有播放记录")
        tap("下载")
        waitFor("已下载")
        compose.onNodeWithContentDescription("搜索").performClick()
        until { compose.onAllNodesWithText("搜索").fetchSemanticsNodes().size == 2 }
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
        println("DEBUG0 " + compose.onRoot().printToString())
        tap("城市灯火")
        until { compose.onAllNodesWithContentDescription("暂停").fetchSemanticsNodes().isNotEmpty() }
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
        until {
            if (!manager.state.value.isLoading) manager.refresh()
            manager.state.value.config != before
        }
    }

    companion object {
        @BeforeClass
        @JvmStatic
        fun server() = StandIn.start()
    }
}
