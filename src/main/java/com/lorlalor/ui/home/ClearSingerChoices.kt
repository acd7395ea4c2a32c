/*
 * Zero-argument callback that passes null to setSingerChoices for the singer choices state it
 * holds.
 */
package com.lorlalor.ui.home

import androidx.compose.runtime.MutableState
import com.lorlalor.data.search.SearchMedia

internal class ClearSingerChoices(
    private val singerChoices: MutableState<List<SearchMedia>?>,
) : () -> Unit {
    override fun invoke() {
        setSingerChoices(singerChoices, null)
    }
}
