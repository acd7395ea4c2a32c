/*
 * Exercises the QQMusicRepository singleton against the StandIn server. It covers playlist and
 * album details, timed lyrics, music video and playback URLs, and the probe that judges whether a
 * URL answers with audio. It also checks the messages raised for unknown ids, including those from
 * QQSingerRepository and QQRankingRepository. Suspend calls run in runBlocking; probePlaybackUrl
 * is called directly.
 */
package com.lorlalor.data.music

import com.lorlalor.StandIn
import com.lorlalor.data.ranking.QQRankingRepository
import com.lorlalor.data.singer.QQSingerRepository
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class QQMusicRepositoryTest {
    @Before
    fun startServer() = StandIn.start()

    @Test
    fun playlistDetail() = runBlocking {
        val playlist = QQMusicRepository.getPlaylist("7100000001")
        assertEquals("冬日暖歌", playlist.title)
        // The order is asserted, so tracks must keep the playlist's own order and not be sorted.
        assertEquals(listOf("0002ChuXue", "0001YueGuang", "0004DengHuo", "0011Kaze", "0007ChangYe"), playlist.tracks.map { it.songMid })
    }

    @Test
    fun albumDetail() = runBlocking {
        val album = QQMusicRepository.getAlbum("001XueXian")
        assertEquals(listOf("雪线", "林雪", "2024-11-20"), listOf(album.title, album.artist, album.publishTime))
        assertEquals(listOf("0001YueGuang", "0002ChuXue"), album.tracks.map { it.songMid })
    }

    @Test
    fun lyricsComeInTimeOrder() = runBlocking {
        val lines = QQMusicRepository.getLyrics("0001YueGuang")
        // Ascending from 0: a 4,000 ms gap, then steps of 6,400 ms (4,000 + 6,400 = 10,400, and so
        // on); lines[1] is the line at 4,000 ms.
        assertEquals(listOf(0L, 4_000L, 10_400L, 16_800L, 23_200L, 29_600L), lines.map { it.timeMs })
        assertEquals("沿着月光走回家", lines[1].text)
    }

    @Test
    fun musicVideoUrl() = runBlocking {
        assertEquals("https://y.gtimg.cn/stub/mv/mv0001neon.mp4", QQMusicRepository.getMusicVideoUrl("mv0001neon"))
    }

    @Test
    fun playbackUrlIsTheProbedAudio() = runBlocking {
        val track = PlayableTrack(100001, "0001YueGuang", "m0001YueGuang", "月光小径", "林雪")
        // The expected URL is built from the track's mediaMid, 'm0001YueGuang', with an M800
        // prefix and a .wav ending.
        assertEquals("https://y.gtimg.cn/stub/audio/M800m0001YueGuang.wav", QQMusicRepository.resolvePlaybackUrl(track))
    }

    @Test
    fun probeRejectsJsonAndHtmlBodies() {
        // Both URLs answer with a JSON or an HTML page, and the probe returns null for them rather
        // than taking them as audio.
        assertNull(QQMusicRepository.probePlaybackUrl("https://c.y.qq.com/v8/fcg-bin/fcg_myqq_toplist.fcg?format=json", quality = "320"))
        assertNull(QQMusicRepository.probePlaybackUrl("https://y.qq.com/n/ryqq/songDetail/0001YueGuang", quality = "320"))
    }

    @Test
    fun unknownIdsSurfaceTheClientsError() = runBlocking {
        // Runs a call and yields the caught exception's message, or null if it succeeded, so each
        // line below compares message text.
        suspend fun failure(block: suspend () -> Any) = try { block(); null } catch (e: Exception) { e.message }
        // Every id here is unknown. The message text is compared verbatim, so editing any of these
        // strings in the repositories breaks this test.
        assertEquals("歌单暂时无法打开", failure { QQMusicRepository.getPlaylist("7199999999") })
        assertEquals("专辑暂时无法打开", failure { QQMusicRepository.getAlbum("009None") })
        assertEquals("歌词暂时无法加载", failure { QQMusicRepository.getLyrics("0099None") })
        assertEquals("歌手资料暂时不可用", failure { QQSingerRepository.getSingerDetail("009None") })
        assertEquals("排行榜暂时不可用", failure { QQRankingRepository.getRanking(999) })
    }
}
