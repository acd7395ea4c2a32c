/*
 * Drives AdManager against the StandIn server on an online network. Each test first serves a
 * remote config through StandIn.config, using the keys ad, adcs and jlid. start then builds a
 * RemoteConfigManager and an AdManager over shared preferences and one AppAdApi. It refreshes the
 * config, initializes the manager and attaches the activity, in that order. Assertions poll the
 * manager's state while running main-looper work. The tests cover three paths: watching the
 * required number of rewards to unlock the day, verifying a pending transaction left by a crash,
 * and not asking for ads when ads are off or jlid is blank.
 */
package com.lorlalor.ad

import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.lorlalor.AppHost
import com.lorlalor.StandIn
import com.lorlalor.data.ad.AppAdApi
import com.lorlalor.data.ad.AppAdPreferences
import com.lorlalor.data.ad.PendingRewardTransaction
import com.lorlalor.data.remote.RemoteConfigManager
import com.lorlalor.ui.ad.AdUnlockDialog
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class AdManagerTest {
    @get:Rule
    val rule = createAndroidComposeRule<ComponentActivity>()
    /**
     * This is lazy because rule.activity exists only after the compose rule has launched the
     * activity, which happens after field initialization.
     */
    private val preferences by lazy { AppAdPreferences(rule.activity.application) }
    private val api = AppAdApi()

    @Before
    fun startServer() {
        StandIn.start()
        AppHost.online(rule.activity)
    }

    @After
    fun reset() = StandIn.resetConfig()

    /**
     * The config is written before the refresh, so the refresh fetches the values just served;
     * resetConfig after each test restores the file.
     */
    private fun start(vararg config: Pair<String, Any>): AdManager {
        StandIn.config(*config)
        val remoteConfigManager = RemoteConfigManager()
        val manager = AdManager(rule.activity.application, remoteConfigManager, api, preferences)
        remoteConfigManager.refresh()
        manager.initialize()
        manager.attachActivity(rule.activity)
        return manager
    }

    /**
     * This polls for up to 20 seconds. Each round runs 100 ms of main-looper time so posted and
     * delayed callbacks fire, then sleeps 10 ms of real time for background work. On timeout the
     * failure message carries the last state.
     */
    private fun AdManager.until(condition: (AdUiState) -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!condition(state.value)) {
            check(System.currentTimeMillis() < end) { "timed out in ${state.value}" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(10)
        }
    }

    @Test
    fun watchingTheRequiredRewardAdsUnlocksTheDay() {
        val manager = start("ad" to "ok", "adcs" to 2)
        rule.setContent {
            AdUnlockDialog(manager.state.collectAsState().value, { manager.watchReward(rule.activity) }, manager::dismissCompletedDialog)
        }
        manager.until { it.ready }
        rule.onNodeWithText("观看广告即可解锁当天的清爽体验").assertExists()
        rule.onNodeWithText("已观看 0/2").assertExists()
        rule.onNodeWithText("观看广告").performClick()
        manager.until { it.watchedCount == 1 && !it.verifying }

        // The reward stand-in recorded the reported transaction; a second callback with it counts nothing.
        val transId = runBlocking { api.recentRewards(preferences.deviceId, "hj", 0) }.single().transId
        // Repeating the callback for a transaction that was already counted goes through
        // verification but leaves watchedCount at 1.
        manager.handleRewardCallback(transId)
        manager.until { !it.verifying && it.ready }
        assertEquals(1, manager.state.value.watchedCount)

        rule.onNodeWithText("观看广告").performClick()
        manager.until { it.unlocked }
        // With adcs at 2, the second reward unlocks. The count, today's date as yyyy-MM-dd and an
        // empty pending list must all be saved in preferences.
        val today = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
        assertEquals(2, preferences.adWatchCount())
        assertEquals(today, preferences.adUnlockedDate())
        assertTrue(preferences.pendingRewardTransactions().isEmpty())
        rule.onNodeWithText("知道了").performClick()
        assertFalse(manager.state.value.showUnlockDialog)
    }

    @Test
    fun aPendingTransactionLeftByACrashIsVerifiedOnTheNextStart() {
        // The nanoTime suffix keeps this id distinct from transactions recorded earlier on the
        // same server process.
        val transId = "crash-" + System.nanoTime()
        preferences.savePendingRewardTransaction(
            PendingRewardTransaction(transId, preferences.deviceId, "stub-reward-unit", System.currentTimeMillis()),
        )
        val manager = start("ad" to "ok", "adcs" to 2)
        // Starting the manager verifies the saved transaction and counts it as one watch. It also
        // clears the pending list, and the server then holds exactly that id.
        manager.until { it.watchedCount == 1 && !it.verifying }
        assertTrue(preferences.pendingRewardTransactions().isEmpty())
        assertEquals(transId, runBlocking { api.recentRewards(preferences.deviceId, "hj", 0) }.single().transId)
    }

    @Test
    fun adsOffOrABlankIdMakeTheDialogNotAsk() {
        // Each config gets its own manager. ad set to "no", or ad "ok" with jlid blank, must both
        // leave the dialog hidden once the config has loaded.
        for (config in listOf(arrayOf<Pair<String, Any>>("ad" to "no"), arrayOf("ad" to "ok", "jlid" to ""))) {
            val manager = start(*config)
            manager.until { it.configLoaded }
            assertFalse(manager.state.value.showUnlockDialog)
        }
    }
}
