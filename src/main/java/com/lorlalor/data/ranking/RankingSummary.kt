/*
 * Pairs a ranking's numeric id with its display title.
 */
package com.lorlalor.data.ranking

data class RankingSummary(
    val id: Int,
    val title: String,
)
