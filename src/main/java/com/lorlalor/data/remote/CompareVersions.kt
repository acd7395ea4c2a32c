/*
 * Turns version strings into integer lists and compares them position by position, returning the
 * sign of the first difference.
 */
@file:JvmName("RemoteAppConfigKt")

package com.lorlalor.data.remote

private fun versionParts(version: String): List<Int> {
    val text = version.trim()
    // "major.minor" with a one- or two-digit minor: the minor is padded and split into two digits
    val majorMinorMatch = Regex("^(\\d+)\\.(\\d{1,2})$").find(text)
    if (majorMinorMatch != null) {
        // "1.1" pads to "10", giving [1, 1, 0], which ranks above "1.01" = [1, 0, 1].
        val minor = majorMinorMatch.groupValues[2].padEnd(2, '0')
        return listOf(
            majorMinorMatch.groupValues[1].toIntOrNull() ?: 0,
            minor[0].digitToInt(),
            minor[1].digitToInt(),
        )
    }
    // Other forms keep each digit run, so "v1.2.3-rc4" gives [1, 2, 3, 4]; runs too large for Int
    // become 0.
    return text
        .split(Regex("[^0-9]+"))
        .filter { it.isNotBlank() }
        .map { it.toIntOrNull() ?: 0 }
}

fun compareVersions(
    remote: String,
    local: String,
): Int {
    val left = versionParts(remote)
    val right = versionParts(local)
    // Missing positions count as 0, so "2" equals "2.0.0".
    repeat(maxOf(left.size, right.size)) { index ->
        val value = left.getOrElse(index) { 0 }
        val other = right.getOrElse(index) { 0 }
        if (value != other) return value.compareTo(other)
    }
    return 0
}
