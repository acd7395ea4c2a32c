/*
 * Searches page 1 of the singer category for the current track's artist, then stores the results
 * as singer choices or shows a snackbar. Cancellation is rethrown; any other exception becomes an
 * error snackbar.
 */
package com.lorlalor.ui.home

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import com.lorlalor.data.music.PlayableTrack
import com.lorlalor.data.search.MediaSearchPage
import com.lorlalor.data.search.QQSearchRepository
import com.lorlalor.data.search.SearchCategory
import com.lorlalor.data.search.SearchMedia
import java.util.concurrent.CancellationException

internal class SingerSearchJob(
    private val track: PlayableTrack,
    private val snackbarHostState: SnackbarHostState,
    private val singerChoices: MutableState<List<SearchMedia>?>,
) {
    suspend fun run() {
        try {
            // Only the first of several " / "-separated artists is searched for.
            val page: MediaSearchPage = QQSearchRepository.searchMedia(
                track.artist.substringBefore(" / "),
                1,
                SearchCategory.SINGER,
            )
            // An empty result shows a not-found snackbar and leaves singerChoices unchanged.
            if (page.items.isEmpty()) {
                snackbarHostState.showSnackbar("暂时没有找到这位歌手")
            } else {
                setSingerChoices(singerChoices, page.items)
            }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            snackbarHostState.showSnackbar("歌手信息暂时无法加载，请稍后重试")
        }
    }
}
