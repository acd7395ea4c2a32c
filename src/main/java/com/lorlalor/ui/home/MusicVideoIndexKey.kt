/*
 * Turns an index-and-item key function into an index-only key by looking up the item in the list.
 */
package com.lorlalor.ui.home

import com.lorlalor.data.home.QQMusicVideo

internal class MusicVideoIndexKey(
    private val key: (Int, QQMusicVideo) -> Any,
    private val items: List<QQMusicVideo>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
