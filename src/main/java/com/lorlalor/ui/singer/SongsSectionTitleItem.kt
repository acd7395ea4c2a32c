/*
 * Renders a fixed section heading as one lazy list item, with the singer's songTotal as the
 * subtitle.
 */
package com.lorlalor.ui.singer

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.lorlalor.data.singer.SingerDetail

class SongsSectionTitleItem(private val singer: SingerDetail) {
    @Composable
    operator fun LazyItemScope.invoke() {
        SectionTitle("热门歌曲", "共 ${singer.songTotal} 首")
    }
}
