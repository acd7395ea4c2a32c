/*
 * Click handler for one singer choice: it first passes null to setSingerChoices, then appends a
 * Singer route built from the chosen singer's id to the shared routes list.
 */
package com.lorlalor.ui.home

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.lorlalor.data.search.SearchMedia

internal class PickSingerAction(
    private val routes: SnapshotStateList<MusicRoute>,
    private val singer: SearchMedia,
    private val singerChoices: MutableState<List<SearchMedia>?>,
) : () -> Unit {
    override fun invoke() {
        setSingerChoices(singerChoices, null)
        routes.add(MusicRoute.Singer(singer.id))
    }
}
