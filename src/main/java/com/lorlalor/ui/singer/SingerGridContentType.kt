/*
 * Adapts a per-singer content-type function to the index-based form a lazy grid expects; each
 * index must lie within items.
 */
package com.lorlalor.ui.singer

import com.lorlalor.data.singer.SingerSummary

internal class SingerGridContentType(
    private val contentType: (SingerSummary) -> Any?,
    private val items: List<SingerSummary>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
