/*
 * Keys each album by its mid, so the index plays no part.
 */
package com.lorlalor.ui.home

import com.lorlalor.data.home.QQAlbum

internal object NewAlbumItemKey : (Int, QQAlbum) -> Any {
    override fun invoke(index: Int, item: QQAlbum): Any = item.mid
}
