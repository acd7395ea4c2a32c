package com.lorlalor.ui.home

import com.lorlalor.data.home.QQAlbum

internal class NewAlbumContentType(
    private val items: List<QQAlbum>
) : (Int) -> Any? {
    // All items share a single (null) content type.
    override fun invoke(index: Int): Any? {
        // Reading the item still throws when index falls outside items.
        items[index]
        return null
    }
}
