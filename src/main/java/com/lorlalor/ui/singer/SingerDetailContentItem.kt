package com.lorlalor.ui.singer

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.lorlalor.data.singer.SingerDetail
import com.lorlalor.data.singer.SingerSong

// Renders one numbered row of the singer's song list.
internal class SingerDetailContentItem(
    private val items: List<SingerSong>,
    private val onSongClick: (SingerDetail, Int) -> Unit,
    private val singer: SingerDetail
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // index must lie within items, or this lookup throws.
        // Shown number is one-based; the click still reports the zero-based index.
        SingerSongRow(
            index = index + 1,
            song = items[index],
            onClick = { onSongClick(singer, index) }
        )
    }
}
