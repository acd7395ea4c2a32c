/*
 * Turns an animated scroll to the grid's first item into a plain callback.
 */
package com.lorlalor.ui.singer

import androidx.compose.foundation.lazy.grid.LazyGridState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ScrollToTopAction(
    private val scope: CoroutineScope,
    private val gridState: LazyGridState,
) : () -> Unit {
    override fun invoke() {
        // Each call launches a new coroutine, because the scroll suspends.
        scope.launch { gridState.animateScrollToItem(0) }
    }
}
