/*
 * Adds one lazy-list item per singer choice, each drawn by a SingerChoiceItem sharing the same
 * choices, routes and singerChoices.
 */
package com.lorlalor.ui.home

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.lorlalor.data.search.SearchMedia

internal class SingerChoiceList(
    private val choices: List<SearchMedia>,
    private val routes: SnapshotStateList<MusicRoute>,
    private val singerChoices: MutableState<List<SearchMedia>?>,
) {
    fun LazyListScope.Content() {
        // Indices run from 0 to choices.size - 1, so choices[index] in Item stays in range; an
        // empty list adds no rows.
        items(choices.size) { index ->
            SingerChoiceItem(
                choices = choices,
                routes = routes,
                singerChoices = singerChoices,
            ).run { Item(index) }
        }
    }
}
