/*
 * Content-type function that is null for every index; items[index] is still read, so a bad index
 * throws.
 */
package com.lorlalor.ui.download

/** 内容类型：统一为 null。 */
internal class IndexedItemContentType(private val items: List<com.lorlalor.data.download.DownloadTask>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = items[index].let { null }
}
