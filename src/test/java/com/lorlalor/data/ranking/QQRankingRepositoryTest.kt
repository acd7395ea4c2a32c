/*
 * Checks QQRankingRepository against the StandIn server. It asserts the catalog's ids in their
 * served order and one ranking's title and songs, including the first song's mid, singer name and
 * singer mid.
 */
package com.lorlalor.data.ranking

import com.lorlalor.StandIn
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class QQRankingRepositoryTest {
    @Before
    fun startServer() = StandIn.start()

    @Test
    fun rankingListAndARankingsSongs() = runBlocking {
        assertEquals(listOf(62, 26, 27), QQRankingRepository.catalog().map { it.id })
        val ranking = QQRankingRepository.getRanking(26)
        assertEquals("热歌榜", ranking.title)
        // The ranks must be exactly 1 through 8 in list order, so the songs come sorted by rank
        // with none skipped.
        assertEquals((1..8).toList(), ranking.songs.map { it.rank })
        val first = ranking.songs.first()
        assertEquals(listOf("0001YueGuang", "林雪", "001LinXue"), listOf(first.songMid, first.singer, first.singerMid))
    }
}
