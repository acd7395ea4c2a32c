/*
 * Builds playback URLs and filenames for the qualities "128", "320" and "flac", and throws for any
 * other quality. It also checks whether downloaded audio matches a requested quality, using the
 * URL, the content type and the leading bytes. For MP3 it reads the frame header that follows any
 * ID3v2 tag.
 */
package com.lorlalor.data.music

import java.net.URI
import java.net.URISyntaxException
import java.net.URLEncoder

internal fun metingPlaybackUrl(baseUrl: String, server: String, id: String, quality: String): String {
    val br = when (quality) {
        "128", "320" -> quality
        "flac" -> if (URI(baseUrl).host == "api.qijieya.cn") "2000" else "999"
        else -> error("Unsupported audio quality")
    }
    // Joins with '&' when baseUrl already has a query; only id is URL-encoded.
    return baseUrl + (if (baseUrl.contains('?')) '&' else '?') + "server=$server&type=url&id=${
        URLEncoder.encode(id, Charsets.UTF_8.name())
    }&br=$br"
}

internal fun officialPlaybackFilename(track: PlayableTrack, quality: String): String {
    // For example, a blank mediaMid, songMid "abc" and quality "320" give "M800abc.mp3".
    val id = track.mediaMid.ifBlank { track.songMid }
    return when (quality) {
        "128" -> "M500$id.mp3"
        "320" -> "M800$id.mp3"
        "flac" -> "F000$id.flac"
        else -> error("Unsupported audio quality")
    }
}

@Throws(URISyntaxException::class)
internal fun matchesPlaybackQuality(
    url: String,
    contentType: String,
    bytes: ByteArray,
    byteCount: Int,
    quality: String,
): Boolean {
    val filename = URI(url).path.orEmpty().substringAfterLast('/')
    if (filename.startsWith("RS", ignoreCase = true)) return false
    // A readable MP3 header decides the result alone, whatever the filename says.
    mp3Bitrate(bytes, byteCount)?.let { return it.toString() == quality }
    // Because && binds before ||, the four magic-byte checks form one test.
    val flac = byteCount >= 4 && bytes[0] == 'f'.code.toByte() &&
        bytes[1] == 'L'.code.toByte() &&
        bytes[2] == 'a'.code.toByte() &&
        bytes[3] == 'C'.code.toByte() ||
        contentType.contains("flac") ||
        filename.endsWith(".flac", ignoreCase = true)
    if (quality == "flac") return flac
    if (flac) return false
    // With no header and no flac signs, the filename prefix decides; unknown names are accepted.
    return when {
        filename.startsWith("M500") -> quality == "128"
        filename.startsWith("M800") -> quality == "320"
        else -> true
    }
}

private fun mp3Bitrate(bytes: ByteArray, length: Int): Int? {
    var offset = 0
    if (length >= 10 && bytes[0] == 'I'.code.toByte() &&
        bytes[1] == 'D'.code.toByte() &&
        bytes[2] == '3'.code.toByte()
    ) {
        // The ID3v2 size is syncsafe, with seven bits per byte. Bytes 00 00 02 01 give 257, so the
        // frame starts at offset 267.
        val size = (6..9).fold(0) { acc, index ->
            (acc shl 7) or (bytes[index].toInt() and 0x7f)
        }
        offset += 10 + size
    }
    if (offset + 4 > length) return null
    val b1 = bytes[offset + 1].toInt() and 0xff
    val b2 = bytes[offset + 2].toInt() and 0xff
    val version = b1 shr 3 and 0x03
    val bitrateIndex = b2 shr 4
    // Requires the sync bits, a non-reserved version, Layer III, and no reserved bitrate or
    // sample-rate index.
    val valid = bytes[offset] == 0xff.toByte() &&
        b1 and 0xe0 == 0xe0 &&
        version != 0x01 &&
        b1 shr 1 and 0x03 == 0x01 &&
        bitrateIndex !in listOf(0x00, 0x0f) &&
        b2 shr 2 and 0x03 != 0x03
    if (!valid) return null
    // Version 3 (MPEG-1) uses the upper table, so index 9 gives 128.
    return if (version == 0x03) {
        intArrayOf(0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320)[bitrateIndex]
    } else {
        intArrayOf(0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160)[bitrateIndex]
    }
}
