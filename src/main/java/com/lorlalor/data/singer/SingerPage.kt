/*
 * One page of singer results; total is stored separately from singers.size.
 */
package com.lorlalor.data.singer

data class SingerPage(
    val singers: List<SingerSummary>,
    val total: Int,
)
