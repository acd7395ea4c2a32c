package com.lorlalor

import android.content.Intent
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performSemanticsAction
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import androidx.test.platform.app.InstrumentationRegistry
import com.lorlalor.data.history.PlaybackHistoryStore
import com.lorlalor.playback.PlaybackHost
import com.lorlalor.playback.PlaybackViewModel
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The app's jobs through MainActivity and its routes, against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val compose = createAndroidComposeRule<MainActivity>()
    private val app get() = ApplicationProvider.getApplicationContext<LorlalorApplication>()

    // One track in the history before the app starts, saved without a singer mid as some sources give it.
    private val history = object : ExternalResource() {
        override fun before() = PlaybackHistoryStore(app).save(listOf(PlaybackHost.song(2, "0002ChuXue", "初雪")))
    }

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(AppHost()).around(history).around(compose)

    @After
    fun reset() = StandIn.resetConfig()

    // Advances the main looper's clock too, which the media controller's delayed messages need.
    private fun until(condition: () -> Boolean) = compose.waitUntil(30_000) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        compose.waitForIdle()
        condition()
    }

    private fun shown(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    private fun described(description: String) = compose.onAllNodesWithContentDescription(description).fetchSemanticsNodes().isNotEmpty()
    private fun waitFor(text: String) = until { shown(text) }

    // The click action itself: a row can sit under the bottom bar on the small test screen.
    private fun tap(text: String) = compose.onAllNodesWithText(text).onFirst().performSemanticsAction(SemanticsActions.OnClick)
    private fun tapDescribed(description: String) =
        compose.onAllNodesWithContentDescription(description).onFirst().performSemanticsAction(SemanticsActions.OnClick)

    // The app's own PlaybackViewModel, held by single-track repeat so that the played track stays current.
    private fun holdTrack() = PlaybackHost.repeatOne(ViewModelProvider(compose.activity)[PlaybackViewModel::class.java])

    private fun back() = compose.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }

    // Keeps the launch intent's action and component, so the scenario still knows the activity.
    private fun sendDestination(destination: String) = compose.activityRule.scenario.onActivity {
        InstrumentationRegistry.getInstrumentation()
            .callActivityOnNewIntent(it, Intent(it.intent).putExtra(MainActivity.EXTRA_PLAYER_DESTINATION, destination))
    }

    @Test
    fun startsOnHomeAndEachTabOpensItsScreen() {
        waitFor("冬日暖歌")
        tap("歌手")
        waitFor("共 4 位歌手")
        tap("排行")
        waitFor("人听过")
        tap("历史")
        until { shown("最近播放") && described("移除") }
        tap("下载")
        waitFor("已下载")
        tapDescribed("搜索")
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
        back()
        waitFor("音乐馆")
        assertTrue(!shown("适合下雪天的温柔歌曲"))
    }

    @Test
    fun tappingASongOpensThePlayerAndPlays() {
        StandIn.config("_audio_seconds" to 60)
        waitFor("城市灯火")
        holdTrack()
        tap("城市灯火")
        // The pause button shows only while the service's player is playing.
        until { described("暂停") && described("播放队列") && shown("城市灯火") && !shown("音乐馆") }
    }

    @Test
    fun theQueueDestinationOpensThePlayerWithTheQueueSheet() {
        StandIn.config("_audio_seconds" to 60)
        waitFor("冬日暖歌")
        tap("历史")
        waitFor("初雪")
        holdTrack()
        tap("初雪")
        until { described("暂停") }
        back()
        waitFor("最近播放")
        sendDestination("queue")
        // The sheet over the Player route, which has replaced the history tab.
        waitFor("播放队列（1）")
        assertTrue(!shown("最近播放"))
    }

    @Test
    fun viewSingerWithoutASingerMidOffersTheChooserFromASearch() {
        waitFor("冬日暖歌")
        tap("历史")
        until { described("更多操作") }
        tapDescribed("更多操作")
        waitFor("查看歌手")
        tap("查看歌手")
        waitFor("选择歌手")
        compose.onNode(hasText("林雪") and hasAnyAncestor(isDialog())).performSemanticsAction(SemanticsActions.OnClick)
        waitFor("内地流行女歌手")
        assertTrue(!shown("选择歌手"))
    }

    @Test
    fun remoteConfigTurnsOnTheRewardAdAndForcesAnUpdate() {
        waitFor("冬日暖歌")
        StandIn.config("ad" to "ok", "adcs" to 1)
        refreshUntilShown("观看广告即可解锁当天的清爽体验")
        // The button is enabled once the stand-in SDK has loaded the ad, on the host's online network.
        until { compose.onAllNodes(hasText("观看广告") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        tap("观看广告")
        waitFor("今天已解锁，祝你听得愉快。")
        StandIn.config("ver" to "9.9")
        refreshUntilShown("发现新版本")
    }

    // Refreshes as the app would on a later start, until the served config has come through.
    private fun refreshUntilShown(text: String) = until {
        val manager = app.container.remoteConfigManager
        if (!manager.state.value.isLoading) manager.refresh()
        shown(text)
    }

    companion object {
        @BeforeClass
        @JvmStatic
        fun server() = StandIn.start()
    }
}
