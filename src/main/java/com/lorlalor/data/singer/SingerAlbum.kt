/*
 * Album entry keyed by mid; publishDate stays an unparsed string.
 */
package com.lorlalor.data.singer

data class SingerAlbum(
    val mid: String,
    val name: String,
    val publishDate: String,
    val coverUrl: String,
)
