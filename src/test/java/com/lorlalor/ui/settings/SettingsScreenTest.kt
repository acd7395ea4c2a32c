/*
 * Drives SettingsScreen in a real ComponentActivity and records the quality it reports through
 * onSwitchQuality. Each setting is checked both in UserPreferences.state and in the
 * SharedPreferences object that UserPreferences holds, which the stored getter reads by
 * reflection. show() starts each test with the overlay permission denied. The first test walks
 * through audio quality, Wi-Fi only, the sleep timer and clearing the Coil disk cache. The second
 * follows the overlay switch through the permission request and back.
 */
package com.lorlalor.ui.settings

import android.app.Activity
import android.content.SharedPreferences
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import coil.Coil
import coil.annotation.ExperimentalCoilApi
import com.lorlalor.data.UserPreferences
import com.lorlalor.playback.AudioQuality
import okio.FileSystem
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings

@RunWith(RobolectricTestRunner::class)
class SettingsScreenTest {
    @get:Rule
    val rule = createAndroidComposeRule<ComponentActivity>()

    /**
     * Holds the last quality passed to onSwitchQuality and stays null until one is chosen.
     */
    private var switched: AudioQuality? = null

    @Before
    fun show() {
        // This runs before setContent, so the screen first composes without the overlay
        // permission.
        ShadowSettings.setCanDrawOverlays(false)
        rule.setContent { SettingsScreen(onBack = {}, onSwitchQuality = { switched = it }) }
    }

    // UserPreferences outlives the test; other tests (downloads) read wifiOnly.
    @After
    fun reset() {
        UserPreferences.wifiOnly(false)
        UserPreferences.playerOverlay(false)
    }

    /**
     * Fetching the nodes returns false when the text is absent instead of failing, so it can be
     * used inside waitUntil.
     */
    private fun shown(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    // What UserPreferences wrote: it keeps the store of the first app that initialised it.
    private val stored get() = UserPreferences::class.java.getDeclaredField("preferences")
        .apply { isAccessible = true }.get(UserPreferences) as SharedPreferences

    @OptIn(ExperimentalCoilApi::class)
    @Test
    fun qualityWifiOnlySleepTimerAndCache() {
        rule.onNodeWithText("播放音质").performClick()
        rule.onNodeWithText("无损音质").performClick()
        assertEquals(AudioQuality.LOSSLESS, switched)

        // The first toggle is Wi-Fi only; it must start off, which relies on reset() from the
        // previous test.
        rule.onAllNodes(isToggleable())[0].assertIsOff().performClick().assertIsOn()
        assertTrue(UserPreferences.state.value.wifiOnly && stored.getBoolean("wifiOnly", false))

        rule.onNodeWithText("定时关闭").performClick()
        rule.onNodeWithText("30 分钟").performClick()
        val until = stored.getLong("sleepUntil", 0)
        // The 30-minute option stores an absolute time: until minus now must fall between
        // 1,740,000 and 1,800,000 ms, and the lower minute absorbs time that has passed since it
        // was stored.
        assertTrue(until - System.currentTimeMillis() in 29 * 60_000L..30 * 60_000L)
        assertTrue(shown("${java.text.SimpleDateFormat("HH:mm").format(until)} 停止播放"))
        rule.onNodeWithText("定时关闭").performClick()
        rule.onNodeWithText("关闭定时").performClick()
        // The default of -1 shows that sleepUntil was written as 0, not merely removed.
        assertTrue(stored.getLong("sleepUntil", -1) == 0L && shown("未开启"))

        val cache = Coil.imageLoader(rule.activity).diskCache!!
        // Writes a small "cover" entry through an editor and commits it, so there is something for
        // the clear action to remove.
        cache.openEditor("cover")!!.run { FileSystem.SYSTEM.write(data) { writeUtf8("jpg") }; commit() }
        rule.onNodeWithText("清除缓存").performClick()
        rule.onNodeWithText("清除").performClick()
        // Clearing finishes asynchronously, so the test waits up to 5 s for "已清除" before it checks
        // that the entry is gone.
        rule.waitUntil(5_000) { shown("已清除") }
        assertNull(cache.openSnapshot("cover"))
    }

    @Test
    fun overlaySwitchAsksForThePermission() {
        // The second toggle is the player overlay; without the permission, a tap leaves it off and
        // offers "去开启".
        rule.onAllNodes(isToggleable())[1].performClick().assertIsOff()
        rule.onNodeWithText("去开启").performClick()
        // The screen starts the overlay settings screen for a result, with a package: URI of this
        // app as its data.
        val request = shadowOf(rule.activity).nextStartedActivityForResult
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, request.intent.action)
        assertEquals("package:${rule.activity.packageName}", request.intent.dataString)
        assertFalse(UserPreferences.state.value.playerOverlay)

        // Coming back with the permission granted turns the mini player on.
        ShadowSettings.setCanDrawOverlays(true)
        // The result is delivered on the UI thread; since canDrawOverlays is now true, the switch
        // turns on and is stored.
        rule.runOnUiThread { shadowOf(rule.activity).receiveResult(request.intent, Activity.RESULT_OK, null) }
        rule.onAllNodes(isToggleable())[1].assertIsOn()
        assertTrue(stored.getBoolean("playerOverlay", false))
    }
}
