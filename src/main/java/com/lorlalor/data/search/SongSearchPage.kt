/*
 * One page of song hits; hasMore flags whether another page follows.
 */
package com.lorlalor.data.search

data class SongSearchPage(
    val songs: List<SearchSong>,
    val total: Int,
    val page: Int,
    val hasMore: Boolean,
)
