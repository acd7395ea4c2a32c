/*
 * A selectable filter entry pairing a numeric id with display text.
 */
package com.lorlalor.data.singer

data class SingerFilterOption(
    val id: Int,
    val label: String,
)
