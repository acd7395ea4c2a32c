/*
 * Converts tracks to Media3 queue items and back. Track fields that standard metadata has no slot
 * for travel in the metadata extras bundle under private keys. toMediaItem and toTrack must read
 * and write the same keys, or a field comes back empty or zero. Small helpers build history keys
 * and read the player's current queue in order.
 */
package com.lorlalor.playback

import android.net.Uri
import android.os.Bundle
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.Player
import com.lorlalor.data.music.PlayableTrack

/**
 * The media id puts the queue position first, so the same song queued at 0 and 3 gets distinct ids
 * "0:mid" and "3:mid". Quality goes into the extras only when one is given.
 */
fun PlayableTrack.toMediaItem(url: String, queueIndex: Int, quality: AudioQuality? = null): MediaItem {
    val extras = Bundle().apply {
        putLong(EXTRA_SONG_ID, songId)
        putString(EXTRA_SONG_MID, songMid)
        putString(EXTRA_MEDIA_MID, mediaMid)
        putString(EXTRA_ALBUM, album)
        putString(EXTRA_ALBUM_MID, albumMid)
        putLong(EXTRA_DURATION, durationMs)
        putString("singer_mid", singerMid)
        quality?.let { putString(EXTRA_AUDIO_QUALITY, it.preferenceValue) }
    }
    return MediaItem.Builder()
        .setMediaId("$queueIndex:$songMid")
        .setUri(url)
        .setMediaMetadata(
            MediaMetadata.Builder()
                .setTitle(title)
                .setArtist(artist)
                .setAlbumTitle(album)
                .setArtworkUri(coverUrl.takeIf { it.isNotBlank() }?.let(Uri::parse))
                .setIsPlayable(true)
                .setExtras(extras)
                .build(),
        )
        .build()
}

/**
 * Missing extras give zero or empty fields. A blank songMid falls back to the whole media id,
 * queue prefix included.
 */
fun MediaItem.toTrack(): PlayableTrack {
    val metadata = mediaMetadata
    val extras = metadata.extras
    return PlayableTrack(
        songId = extras?.getLong(EXTRA_SONG_ID) ?: 0L,
        songMid = extras?.getString(EXTRA_SONG_MID).orEmpty().ifBlank { mediaId },
        mediaMid = extras?.getString(EXTRA_MEDIA_MID).orEmpty(),
        title = metadata.title?.toString().orEmpty().ifBlank { "未知歌曲" },
        artist = metadata.artist?.toString().orEmpty().ifBlank { "未知歌手" },
        album = extras?.getString(EXTRA_ALBUM).orEmpty(),
        albumMid = extras?.getString(EXTRA_ALBUM_MID).orEmpty(),
        coverUrl = metadata.artworkUri?.toString().orEmpty(),
        durationMs = extras?.getLong(EXTRA_DURATION) ?: 0L,
        singerMid = extras?.getString("singer_mid").orEmpty(),
    )
}

internal fun List<MediaItem>.toTracks(): List<PlayableTrack> = map(MediaItem::toTrack)

/**
 * A song with a positive id is keyed by that id, e.g. 42 gives "song:42". Otherwise it is keyed by
 * its mid.
 */
internal fun PlayableTrack.historyKey(): String =
    if (songId > 0L) "song:$songId" else "mid:$songMid"

internal fun Player.queueItems(): List<MediaItem> =
    (0 until mediaItemCount).map(::getMediaItemAt)

internal fun Long?.orZero(): Long = this ?: 0L

private const val EXTRA_SONG_ID = "song_id"

private const val EXTRA_SONG_MID = "song_mid"

private const val EXTRA_MEDIA_MID = "media_mid"

private const val EXTRA_ALBUM = "album"

private const val EXTRA_ALBUM_MID = "album_mid"

private const val EXTRA_DURATION = "duration"

private const val MAX_HISTORY_SIZE = 200

internal const val MAX_SOURCE_RECOVERY_ATTEMPTS = 2

private const val EXTRA_AUDIO_QUALITY = "audio_quality"
