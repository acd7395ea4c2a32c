package com.lorlalor.ui.home

import com.lorlalor.data.home.QQMusicVideo

internal class MusicVideoContentType(
    private val items: List<QQMusicVideo>
) : (Int) -> Any? {
    // All items share a single (null) content type.
    override fun invoke(index: Int): Any? {
        // Reading the item still throws when index falls outside items.
        items[index]
        return null
    }
}
