/*
 * Tests search against the StandIn server at two levels. One is QQSearchRepository's paged song
 * and media search; the other is the lower-level QQMusicWebApi, which finds songs and throws
 * QQMusicWebApiException for an unknown playlist. The paging checks rely on 28 songs and 22
 * albums: page 1 holds 20, the last page the rest, and hasMore is false only there.
 */
package com.lorlalor.data.search

import com.lorlalor.StandIn
import com.lorlalor.data.music.QQMusicWebApi
import com.lorlalor.data.music.QQMusicWebApiException
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class QQSearchRepositoryTest {
    @Before
    fun startServer() = StandIn.start()

    @Test
    fun songSearchPagesUntilTheEnd() = runBlocking {
        val first = QQSearchRepository.searchSongs("手记", 1)
        assertEquals(20, first.songs.size)
        // 28 matches at 20 per page: page 1 has 20 with more to come, and page 2 has the remaining
        // 8.
        assertEquals(28, first.total)
        assertTrue(first.hasMore)
        val second = QQSearchRepository.searchSongs("手记", 2)
        assertEquals(8, second.songs.size)
        assertFalse(second.hasMore)
        // All 28 keys across both pages are distinct, so no song appears on two pages.
        assertEquals(28, (first.songs + second.songs).map { it.stableKey }.distinct().size)
    }

    @Test
    fun webApiFindsExactlyTheMatchingSongsAndRejectsAnUnknownPlaylist() = runBlocking {
        val page = QQMusicWebApi.searchSongs("月光", 1)
        // Sorted because only the exact set of matches is asserted, not the order the API returns.
        assertEquals(listOf("0001YueGuang", "0005HaiAn"), page.songs.map { it.songMid }.sorted())
        assertEquals("林雪", page.songs.first { it.songMid == "0001YueGuang" }.singer)
        assertFalse(page.hasMore)
        // A page past the last match comes back empty rather than failing.
        assertTrue(QQMusicWebApi.searchSongs("月光", 2).songs.isEmpty())
        assertThrows(QQMusicWebApiException::class.java) { runBlocking { QQMusicWebApi.getPlaylist("7199999999") } }
        // JUnit needs a Unit test method, and runBlocking would otherwise return the exception
        // that assertThrows yields.
        Unit
    }

    @Test
    fun mediaSearchFindsEachCategory() = runBlocking {
        suspend fun ids(keyword: String, category: SearchCategory) =
            QQSearchRepository.searchMedia(keyword, 1, category).items.map { it.id }
        assertEquals(listOf("001LinXue"), ids("林雪", SearchCategory.SINGER))
        assertEquals(listOf("7100000002"), ids("night", SearchCategory.PLAYLIST))
        assertEquals(listOf("mv0001neon"), ids("neon", SearchCategory.MV))
        val albums = QQSearchRepository.searchMedia("林雪", 1, SearchCategory.ALBUM)
        assertEquals(20, albums.items.size)
        // 22 albums: 20 on page 1 with hasMore true, and page 2 holds the last 2.
        assertEquals(22, albums.total)
        assertTrue(albums.hasMore)
        val last = QQSearchRepository.searchMedia("林雪", 2, SearchCategory.ALBUM)
        assertEquals(2, last.items.size)
        assertFalse(last.hasMore)
    }
}
