/*
 * Bundles one singer's profile, songs, albums and similar singers; songTotal and albumTotal are
 * stored separately rather than derived from list sizes.
 */
package com.lorlalor.data.singer

data class SingerDetail(
    val mid: String,
    val name: String,
    val otherName: String,
    val imageUrl: String,
    val area: String,
    val birthday: String,
    val description: String,
    val songs: List<SingerSong>,
    val songTotal: Int,
    val albums: List<SingerAlbum>,
    val albumTotal: Int,
    val similarSingers: List<SimilarSinger>,
)
