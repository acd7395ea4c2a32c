/*
 * Checks QQHomeRepository against the StandIn server started before each test. It covers a full
 * refresh that fills playlists, tracks, albums and videos, a per-region song request, and a
 * refresh where one source fails. Each test builds new repository instances on the Robolectric
 * application context. So whatever cached() returns on a second instance must have outlived the
 * instance that ran the refresh.
 */
package com.lorlalor.data.home

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.lorlalor.StandIn
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class QQHomeRepositoryTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Before
    fun startServer() = StandIn.start()

    @Test
    fun refreshFillsEverySectionAndReloadsFromTheCacheAfterRestart() = runBlocking {
        // refresh() returns the content paired with a flag; false here means every section was
        // fetched.
        val (content, partial) = QQHomeRepository(context).refresh()
        assertFalse(partial)
        assertEquals(listOf("7100000001", "7100000002", "7100000003"), content.playlists.map { it.id })
        assertEquals(8, content.tracks.size)
        assertEquals(20, content.albums.size)
        assertEquals(listOf("mv0001neon", "mv0002moon"), content.videos.map { it.videoId })
        // A second instance stands for a restart: its cached() must equal, section by section,
        // what the first refresh returned.
        assertEquals(content, QQHomeRepository(context).cached())
    }

    @Test
    fun regionChangeLoadsThatRegionsSongs() = runBlocking {
        val songs = QQHomeRepository(context).songs(QQTrackRegion.HongKongTaiwan)
        assertEquals(setOf("0005HaiAn", "0006NiFeng", "0007ChangYe"), songs.map { it.songMid }.toSet())
        assertTrue(songs.all { it.region == QQTrackRegion.HongKongTaiwan && it.singerMid == "002ChenYu" })
    }

    @Test
    fun refreshKeepsTheCachedSectionWhenOneSourceFails() = runBlocking {
        val first = QQHomeRepository(context).refresh().first
        // Only u.y.qq.com goes direct; the home page's host goes through a proxy that is not there.
        System.setProperty("https.proxyHost", "localhost")
        System.setProperty("https.proxyPort", "9")
        System.setProperty("http.nonProxyHosts", "u.y.qq.com")
        val (content, partial) = try {
            QQHomeRepository(context).refresh()
        } finally {
            // The properties are cleared in finally, so a failed refresh can't leave later tests
            // behind the missing proxy.
            listOf("https.proxyHost", "https.proxyPort", "http.nonProxyHosts").forEach(System::clearProperty)
        }
        // The flag is now true, yet playlists and tracks still equal the first refresh's: the
        // failed section falls back to what was cached.
        assertTrue(partial)
        assertEquals(first.playlists, content.playlists)
        assertEquals(first.tracks, content.tracks)
    }
}
