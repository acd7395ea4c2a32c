/*
 * One singer entry in SingerPage.singers, holding only string fields.
 */
package com.lorlalor.data.singer

data class SingerSummary(
    val mid: String,
    val name: String,
    val otherName: String,
    val imageUrl: String,
    val areaLabel: String,
)
