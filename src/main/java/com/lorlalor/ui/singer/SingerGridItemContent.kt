/*
 * Draws one grid cell by index: it looks up the singer in items and shows a SingerGridItem that
 * reports clicks through onSingerClick.
 */
package com.lorlalor.ui.singer

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import com.lorlalor.data.singer.SingerSummary

internal class SingerGridItemContent(
    private val items: List<SingerSummary>,
    private val onSingerClick: (SingerSummary) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        // An index outside items throws here.
        val singer = items[index]
        SingerGridItem(singer = singer, onClick = { onSingerClick(singer) })
    }
}
