/*
 * Renders one lazy-list row for a singer choice: a full-width text button labeled with that
 * singer's title, whose click runs a PickSingerAction for the singer.
 */
package com.lorlalor.ui.home

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import com.lorlalor.data.search.SearchMedia

internal class SingerChoiceItem(
    private val choices: List<SearchMedia>,
    private val routes: SnapshotStateList<MusicRoute>,
    private val singerChoices: MutableState<List<SearchMedia>?>,
) {
    @Composable
    fun LazyItemScope.Item(index: Int) {
        // Index must lie in 0 until choices.size, or this lookup throws.
        val singer = choices[index]
        // Keyed on routes and singer, the same action is reused across recompositions;
        // singerChoices is not a key, so a new state object alone keeps the old action.
        val pickSingerAction = remember(routes, singer) {
            PickSingerAction(
                routes = routes,
                singer = singer,
                singerChoices = singerChoices,
            )
        }
        TextButton(onClick = pickSingerAction, modifier = Modifier.fillMaxWidth()) {
            SingerButtonLabel(singer).run { Label() }
        }
    }
}
