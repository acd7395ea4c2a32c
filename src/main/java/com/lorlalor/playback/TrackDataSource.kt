/*
 * Packs a track and its chosen quality into a custom-scheme URI, and builds a data source factory
 * that turns such URIs back into a real address when playback opens them. URIs with any other
 * scheme pass to the default source unchanged. For kunyue URIs, the track is rebuilt from the
 * query and looked up first as a completed download, then as an online address.
 */
package com.lorlalor.playback

import android.content.Context
import android.net.Uri
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.ResolvingDataSource
import com.lorlalor.data.download.DownloadManager
import com.lorlalor.data.music.PlayableTrack
import com.lorlalor.data.music.QQMusicRepository
import java.io.IOException
import kotlinx.coroutines.runBlocking

private const val TRACK_SCHEME = "kunyue"

/** 把曲目编码为自定义 scheme 的播放 URI，真实地址在播放时才解析。 */
fun PlayableTrack.toPlaybackUri(quality: AudioQuality): Uri = Uri.Builder()
    .scheme(TRACK_SCHEME)
    .authority("track")
    .appendPath(songMid)
    .appendQueryParameter("song_id", songId.toString())
    .appendQueryParameter("media_mid", mediaMid)
    .appendQueryParameter("title", title)
    .appendQueryParameter("artist", artist)
    .appendQueryParameter("quality", quality.preferenceValue)
    .build()

/** 解析 [PlayableTrack.toPlaybackUri] 生成的 URI 的 DataSource.Factory：优先本地已下载文件，否则请求在线地址。 */
fun trackDataSourceFactory(context: Context): DataSource.Factory {
    val fallback = DefaultDataSource.Factory(context)
    // Each created DataSource gets its own lastUri and lastResolved, so the cache is per instance.
    return DataSource.Factory {
        // 缓存上一次的解析结果，同一 URI 不重复解析。
        var lastUri: Uri? = null
        var lastResolved: Uri? = null
        ResolvingDataSource(
            fallback.createDataSource(),
            ResolvingDataSource.Resolver { dataSpec ->
            val uri = dataSpec.uri
            if (uri.scheme != TRACK_SCHEME) {
                dataSpec
            } else {
            // Reuses the earlier result when the same URI is opened again.
            if (uri != lastUri || lastResolved == null) {
                // A missing or non-numeric song_id becomes 0, and other missing fields become
                // empty strings.
                val track = PlayableTrack(
                    songId = uri.getQueryParameter("song_id")?.toLongOrNull() ?: 0,
                    songMid = uri.lastPathSegment.orEmpty(),
                    mediaMid = uri.getQueryParameter("media_mid").orEmpty(),
                    title = uri.getQueryParameter("title").orEmpty(),
                    artist = uri.getQueryParameter("artist").orEmpty(),
                )
                val quality = AudioQuality.fromPreference(uri.getQueryParameter("quality"))
                // Blocks the loading thread until resolution finishes. A null or blank result
                // throws IOException, which fails the open.
                val url = runBlocking {
                    DownloadManager.completedFilePath(track, quality)
                        ?: QQMusicRepository.resolvePlaybackUrl(track, quality.sourceValue)
                }?.takeIf { it.isNotBlank() }
                    ?: throw IOException("No playable source for ${track.songMid}")
                // lastUri is set only after a successful resolve, so a failed attempt is retried
                // on the next open.
                lastResolved = Uri.parse(url)
                lastUri = uri
            }
            dataSpec.withUri(checkNotNull(lastResolved))
            }
            },
        )
    }
}
