/*
 * Reports the index of the grid's last visible item, or -1 when no item is laid out.
 */
package com.lorlalor.ui.singer

import androidx.compose.foundation.lazy.grid.LazyGridState

internal class SingerListLastVisibleIndex(
    private val gridState: LazyGridState,
) : () -> Int {
    override fun invoke(): Int =
        gridState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: -1
}
