/*
 * Calls loadMore when an emitted index comes near the end of the current singer list.
 */
package com.lorlalor.ui.singer

import androidx.compose.runtime.State
import kotlinx.coroutines.flow.FlowCollector

internal class SingerListLoadMoreCollector(
    private val viewModel: SingerListViewModel,
    private val uiState: State<SingerListUiState>,
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        // With 30 singers, lastIndex is 29, so indices from 24 up trigger; with an empty list, -1
        // also triggers.
        if (value >= uiState.value.singers.lastIndex - 5) {
            viewModel.loadMore()
        }
    }
}
