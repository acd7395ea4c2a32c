/*
 * Filter state holding one id per axis; every field defaults to ALL_ID.
 */
package com.lorlalor.data.singer

data class SingerSelection(
    val areaId: Int = ALL_ID,
    val sexId: Int = ALL_ID,
    val letterId: Int = ALL_ID,
    val genreId: Int = ALL_ID,
) {
    companion object {
        /**
         * Matches the first entry of every SingerFilterOptions list.
         */
        const val ALL_ID = -100
    }
}
