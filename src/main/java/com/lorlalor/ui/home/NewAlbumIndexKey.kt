/*
 * Wraps an index-and-album key function so it can be called with just an index.
 */
package com.lorlalor.ui.home

import com.lorlalor.data.home.QQAlbum

internal class NewAlbumIndexKey(
    private val key: (Int, QQAlbum) -> Any,
    private val items: List<QQAlbum>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
