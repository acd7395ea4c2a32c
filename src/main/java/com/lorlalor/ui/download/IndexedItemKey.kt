/*
 * Adapts an (index, task) key function to the one-argument form by reading items[index].
 */
package com.lorlalor.ui.download

/**
 * 列表项 key：按下标取出元素交给 key 函数。
 */
internal class IndexedItemKey(
    private val key: (Int, com.lorlalor.data.download.DownloadTask) -> Any,
    private val items: List<com.lorlalor.data.download.DownloadTask>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
