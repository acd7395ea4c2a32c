/*
 * Keys each music video by its videoId, ignoring its position.
 */
package com.lorlalor.ui.home

import com.lorlalor.data.home.QQMusicVideo

internal object MusicVideoItemKey : (Int, QQMusicVideo) -> Any {
    override fun invoke(index: Int, item: QQMusicVideo): Any = item.videoId
}
