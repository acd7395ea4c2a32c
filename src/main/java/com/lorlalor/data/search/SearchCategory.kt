/*
 * Search tabs, each pairing a display label with the numeric search_type that searchMedia sends.
 */
package com.lorlalor.data.search

enum class SearchCategory(
    val label: String,
    val type: Int,
) {
    SONG("歌曲", 0),
    SINGER("歌手", 1),
    ALBUM("专辑", 2),
    PLAYLIST("歌单", 3),
    MV("MV", 4),
}
