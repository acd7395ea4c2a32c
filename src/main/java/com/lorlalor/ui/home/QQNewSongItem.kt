/*
 * Renders the new song section only once loading is false. Its region callbacks go to the view
 * model, and its track clicks go to the caller's callback with the list and an index.
 */
package com.lorlalor.ui.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.lorlalor.data.home.QQTrack

/** New song section, hidden while the home content is loading. */
internal class QQNewSongItem(
    private val onTrackClick: (List<QQTrack>, Int) -> Unit,
    private val state: State<HomeUiState>,
    private val homeViewModel: HomeViewModel,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        if (!this@QQNewSongItem.state.value.loading) {
            NewSongSection(
                this@QQNewSongItem.state.value,
                { homeViewModel.selectRegion(it) },
                { homeViewModel.selectRegion(this@QQNewSongItem.state.value.region, true) },
                this@QQNewSongItem.onTrackClick,
            )
        }
    }
}
