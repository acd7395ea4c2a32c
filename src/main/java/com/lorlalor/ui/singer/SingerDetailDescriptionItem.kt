/*
 * Renders the singer's description as one lazy list item, passing it straight to
 * SingerDescription.
 */
package com.lorlalor.ui.singer

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.lorlalor.data.singer.SingerDetail

class SingerDetailDescriptionItem(private val singer: SingerDetail) {
    @Composable
    operator fun LazyItemScope.invoke() {
        SingerDescription(singer.description)
    }
}
