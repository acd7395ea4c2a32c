/*
 * Pairs each track region with an integer apiType.
 */
package com.lorlalor.data.home

/**
 * Use apiType, not ordinal: HongKongTaiwan has ordinal 1 but apiType 6.
 */
enum class QQTrackRegion(val apiType: Int) {
    Mainland(1),
    HongKongTaiwan(6),
    Western(2),
    Korea(4),
    Japan(3),
}
