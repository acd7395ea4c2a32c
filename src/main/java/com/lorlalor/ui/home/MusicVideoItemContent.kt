/*
 * Draws the music video at a given lazy-list index as a card. Clicking the card hands that same
 * video object to the supplied callback.
 */
package com.lorlalor.ui.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.lorlalor.data.home.QQMusicVideo

internal class MusicVideoItemContent(
    private val items: List<QQMusicVideo>,
    private val onMusicVideoClick: (QQMusicVideo) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val video = items[index]
        MusicVideoCard(
            video = video,
            onClick = { onMusicVideoClick(video) }
        )
    }
}
