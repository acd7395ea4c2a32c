/*
 * Minimal singer reference: a mid, a name and an image URL.
 */
package com.lorlalor.data.singer

data class SimilarSinger(
    val mid: String,
    val name: String,
    val imageUrl: String,
)
