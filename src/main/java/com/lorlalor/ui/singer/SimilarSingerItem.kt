/*
 * Renders the similar-singers section as one lazy list item, handing each tapped SimilarSinger to
 * the supplied callback.
 */
package com.lorlalor.ui.singer

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.lorlalor.data.singer.SimilarSinger
import com.lorlalor.data.singer.SingerDetail

class SimilarSingerItem(
    private val singer: SingerDetail,
    private val onSingerClick: (SimilarSinger) -> Unit,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        SimilarSingerSection(singer.similarSingers, onSingerClick)
    }
}
