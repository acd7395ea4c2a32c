/*
 * Holds one page of non-song search results: the rows, the reported total count, and whether
 * another page can be requested.
 */
package com.lorlalor.data.search

data class MediaSearchPage(val items: List<SearchMedia>, val total: Int, val hasMore: Boolean)
