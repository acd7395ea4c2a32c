/*
 * Tests two pure functions, compareVersions and parseRemoteAppConfig, with no server involved. The
 * first orders version strings part by part; the second maps config JSON fields to update and ad
 * settings, with defaults for blank or missing values.
 */
package com.lorlalor.data.remote

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class RemoteAppConfigTest {
    @Test
    fun versionsCompareByTheirParts() {
        // 1.1 sorts above 1.01, so the second part is not read as a plain integer, where both
        // would be 1.
        assertTrue(compareVersions("1.1", "1.01") > 0)
        assertTrue(compareVersions("1.01", "1.1") < 0)
        assertEquals(0, compareVersions("1.01", "1.01"))
        // A missing trailing part compares equal to 0, so 1.2 equals 1.2.0.
        assertEquals(0, compareVersions("1.2", "1.2.0"))
        assertTrue(compareVersions("2", "1.99") > 0)
        // An empty version sorts below 1.01.
        assertTrue(compareVersions("", "1.01") < 0)
    }

    @Test
    fun newerVersionMeansUpdateAndBlankValuesFallBack() {
        val config = parseRemoteAppConfig(JSONObject("""{"ver":"1.1","text":" 新版本 ","link":"https://app.example/d","ad":"OK","adcs":120,"adbtn":" ","appid":"a1","jlid":"r1"}"""))
        assertTrue(config.hasUpdate)
        // The update text is trimmed of surrounding spaces.
        assertEquals("新版本", config.updateText)
        assertEquals("https://app.example/d", config.updateLink)
        assertTrue(config.adsEnabled)
        // An adcs of 120 is read as 99.
        assertEquals(99, config.adRequiredCount)
        // A blank adbtn falls back to the default button text, and the missing description to its
        // default text.
        assertEquals("观看广告", config.adButtonText)
        assertEquals("观看广告即可解锁当天的清爽体验", config.adDescription)
        assertTrue(config.adUsable)

        // A ver given as the JSON number 1.01 still parses. With no ad fields, ads are off, the
        // count is 0 and ads are not usable.
        val plain = parseRemoteAppConfig(JSONObject("""{"ver":1.01}"""))
        assertFalse(plain.hasUpdate)
        assertFalse(plain.adsEnabled)
        assertEquals(0, plain.adRequiredCount)
        assertFalse(plain.adUsable)
    }
}
