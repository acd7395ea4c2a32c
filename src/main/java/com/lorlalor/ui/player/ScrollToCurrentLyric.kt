/*
 * Scrolls a lyric list so the line at currentIndex sits at the vertical center of the viewport. It
 * makes a coarse jump based on an estimated item height, then corrects the position using the
 * measured item.
 */
package com.lorlalor.ui.player

import androidx.compose.foundation.gestures.animateScrollBy
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import kotlin.math.abs

internal suspend fun scrollToCurrentLyric(
    listState: LazyListState,
    density: Density,
    currentIndex: Int,
    isLoading: Boolean,
    isBrowsing: MutableState<Boolean>,
) {
    // Does nothing when there is no current line (a negative index), while the user is browsing,
    // or while loading.
    if (currentIndex < 0 || isBrowsing.value || isLoading) return

    // The delay is cancellable, so if the calling coroutine is cancelled during this wait, no
    // scroll happens.
    delay(80)

    val layoutInfo = listState.layoutInfo
    val viewportCenter = (layoutInfo.viewportStartOffset + layoutInfo.viewportEndOffset) / 2f
    val currentItem = layoutInfo.visibleItemsInfo.firstOrNull { item ->
        item.index == currentIndex
    }
    // Uses the item's measured height if it is visible, otherwise 25 sp in pixels. Example: a
    // viewport of 0..1000 and an item height of 60 give an offset of 30 - 500 = -470, so the
    // item's top lands at 470 and its center at 500.
    val halfItemSize = (currentItem?.size?.toFloat() ?: with(density) { 25.sp.toPx() }) / 2f

    // Jump to the current line first, then center it from the measured item.
    listState.animateScrollToItem(currentIndex, (halfItemSize - viewportCenter).toInt())

    val scrolledLayoutInfo = listState.layoutInfo
    val scrolledItem = scrolledLayoutInfo.visibleItemsInfo.firstOrNull { item ->
        item.index == currentIndex
    } ?: return
    // The residual is the item's center minus the viewport's center. A positive value means the
    // item sits below center, and scrolling by that amount corrects it. If the item is not visible
    // after the jump, the function returns without correcting.
    val offset = scrolledItem.offset + scrolledItem.size / 2f -
        (scrolledLayoutInfo.viewportStartOffset + scrolledLayoutInfo.viewportEndOffset) / 2f
    // Differences of 1 px or less are ignored, which avoids a needless extra animation.
    if (abs(offset) > 1f) {
        listState.animateScrollBy(offset)
    }
}
