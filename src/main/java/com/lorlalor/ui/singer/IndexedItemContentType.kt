package com.lorlalor.ui.singer

class IndexedItemContentType<T>(
    private val items: List<T>,
) : (Int) -> Any? {
    // Items have no content type; the lookup only checks the index.
    override fun invoke(index: Int): Any? {
        // An index past the list throws here, just as it does in IndexedItemKey.
        items[index]
        return null
    }
}
