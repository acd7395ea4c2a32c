/*
 * Checks QQSingerRepository against the StandIn server. It covers the singer list, filtered by
 * SingerSelection and paged until a page comes back empty. It also covers a singer's detail, whose
 * first songs and albums fall short of their totals and are completed by moreSongs and moreAlbums
 * from the loaded count.
 */
package com.lorlalor.data.singer

import com.lorlalor.StandIn
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class QQSingerRepositoryTest {
    @Before
    fun startServer() = StandIn.start()

    @Test
    fun singerListFiltersAndLoadsMoreUntilEmpty() = runBlocking {
        val women = SingerSelection(sexId = 1)
        val page = QQSingerRepository.getSingers(women, 1)
        assertEquals(listOf("001LinXue", "004Haruko"), page.singers.map { it.mid })
        assertEquals(listOf("内地", "日本"), page.singers.map { it.areaLabel })
        assertEquals(2, page.total)
        // With a total of 2 on page 1, page 2 is empty, which is where loading more stops.
        assertTrue(QQSingerRepository.getSingers(women, 2).singers.isEmpty())
    }

    @Test
    fun singerDetailLoadsMoreSongsAndAlbums() = runBlocking {
        val singer = QQSingerRepository.getSingerDetail("001LinXue")
        assertEquals("林雪", singer.name)
        assertEquals("内地", singer.area)
        assertEquals(listOf("002ChenYu", "004Haruko"), singer.similarSingers.map { it.mid })
        // The detail comes with 30 of 32 songs and 20 of 22 albums.
        assertEquals(30 to 32, singer.songs.size to singer.songTotal)
        assertEquals(20 to 22, singer.albums.size to singer.albumTotal)
        // The offset is the count already loaded, so each extra batch starts right after what the
        // detail held.
        val songs = QQSingerRepository.moreSongs(singer.mid, singer.songs.size)
        val albums = QQSingerRepository.moreAlbums(singer.mid, singer.albums.size)
        // Deduplicated by mid, the union reaches the totals, so the extra batches add only new
        // items.
        assertEquals(32, (singer.songs + songs).distinctBy { it.mid }.size)
        assertEquals(22, (singer.albums + albums).distinctBy { it.mid }.size)
        assertTrue(songs.all { it.singerMid == "001LinXue" && it.coverUrl.isNotBlank() })
    }
}
