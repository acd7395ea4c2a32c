/*
 * One ExoPlayer lives as long as this composition. The video address is looked up per videoId and
 * reload counter, a non-blank address goes to the player, and a blank lookup or a player error
 * shows a retry button. DisposableEffects tie the player listener, the pause-on-background
 * observer and the orientation restore to the screen's lifetime. The fullscreen flag drives both
 * the layout and the window: it drops the top bar and info row, fills the screen with video, asks
 * for sensor landscape and hides the system bars, while back leaves fullscreen before leaving the
 * page.
 */
package com.lorlalor.ui.detail

import android.app.Activity
import android.content.pm.ActivityInfo
import android.view.SurfaceView
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Fullscreen
import androidx.compose.material.icons.rounded.FullscreenExit
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer
import com.lorlalor.data.music.QQMusicRepository

/** MV 播放页：解析视频地址后交给 ExoPlayer 播放，全屏时横屏并隐藏系统栏 */
@Composable
fun MusicVideoScreen(
    videoId: String,
    title: String,
    artist: String,
    coverUrl: String,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    val activity = context as? Activity
    val lifecycleOwner = LocalLifecycleOwner.current
    // remember with no keys builds the player once and keeps it across recompositions.
    val exoPlayer = remember { ExoPlayer.Builder(context).build() }
    // Both states go by reference to PlayerStateListener, so player callbacks can change the label
    // and error flag that the info row reads.
    val playbackLabel = remember { mutableStateOf("正在准备") }
    val hasPlaybackError = remember { mutableStateOf(false) }
    // Null while the address is being resolved, blank when there is none.
    var videoUrl by remember { mutableStateOf<String?>(null) }
    // Only its change matters: as a LaunchedEffect key, going from 0 to 1 restarts the lookup.
    var reload by remember { mutableIntStateOf(0) }
    // Saveable, so the flag survives the activity being recreated by the landscape request.
    var fullscreen by rememberSaveable(init = FullscreenStateInitializer)
    // Saved, so the orientation the page was opened in survives the rotation into fullscreen.
    val originalOrientation = rememberSaveable { activity?.requestedOrientation ?: ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED }

    DisposableEffect(exoPlayer) {
        val listener = PlayerStateListener(exoPlayer, playbackLabel, hasPlaybackError)
        exoPlayer.addListener(listener)
        ExoPlayerDisposable(exoPlayer, listener)
    }
    // The video pauses when the page goes to the background.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event -> if (event == Lifecycle.Event.ON_PAUSE) exoPlayer.pause() }
        lifecycleOwner.lifecycle.addObserver(observer)
        LifecycleObserverDisposable(lifecycleOwner, observer)
    }
    // Receives the orientation saved above, not the current one, so leaving while in fullscreen
    // still returns to the page's starting orientation.
    DisposableEffect(activity) { OrientationRestoreDisposable(activity, originalOrientation) }
    LaunchedEffect(fullscreen) {
        // Also runs on first composition with fullscreen false, setting the original orientation
        // and showing the bars from the start.
        if (fullscreen) {
            activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
            activity?.hideSystemBars()
        } else {
            activity?.requestedOrientation = originalOrientation
            activity?.showSystemBars()
        }
    }
    // Reload reruns the lookup, so a failed address or stream can be tried again.
    LaunchedEffect(videoId, reload) {
        // Resetting to null first means a retry that returns the same address still changes
        // videoUrl twice, so the effect below re-prepares the player; it also clears the failure
        // text while the lookup runs.
        videoUrl = null
        videoUrl = QQMusicRepository.getMusicVideoUrl(videoId).orEmpty()
    }
    // Handed to the player from the composition's thread, the one the player was built on.
    LaunchedEffect(videoUrl) {
        val url = videoUrl
        // Null (still looking) and blank (no address) both leave the player untouched.
        if (!url.isNullOrBlank()) {
            exoPlayer.setMediaItem(MediaItem.fromUri(url))
            exoPlayer.prepare()
            exoPlayer.play()
        }
    }
    // Enabled only in fullscreen: back then exits fullscreen, and otherwise falls through to the
    // page's normal back handling.
    BackHandler(enabled = fullscreen) { fullscreen = false }

    Column(modifier = modifier.fillMaxSize().background(if (fullscreen) Color.Black else MaterialTheme.colorScheme.surface)) {
        if (!fullscreen) Box(Modifier.statusBarsPadding()) { DetailTopBar(title, onBack) }
        Box(
            modifier = Modifier.fillMaxWidth().then(if (fullscreen) Modifier.fillMaxSize() else Modifier.aspectRatio(16f / 9f)).background(Color.Black),
            contentAlignment = Alignment.Center
        ) {
            // The factory runs when the view is first created and attaches its surface to the
            // player.
            AndroidView(factory = { SurfaceView(it).also(exoPlayer::setVideoSurfaceView) }, modifier = Modifier.fillMaxSize())
            IconButton(onClick = { fullscreen = !fullscreen }, modifier = Modifier.align(Alignment.BottomEnd)) {
                Icon(if (fullscreen) Icons.Rounded.FullscreenExit else Icons.Rounded.Fullscreen, contentDescription = if (fullscreen) "退出全屏" else "全屏", tint = Color.White)
            }
        }
        if (!fullscreen) Row(modifier = Modifier.padding(20.dp), verticalAlignment = Alignment.CenterVertically) {
            DetailArtwork(coverUrl, title, Modifier.size(56.dp))
            Column(modifier = Modifier.weight(1f).padding(start = 14.dp)) {
                Text(title, maxLines = 2, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
                Text(artist, maxLines = 1, overflow = TextOverflow.Ellipsis, color = MaterialTheme.colorScheme.onSurfaceVariant)
                // An empty string means the lookup found nothing, as opposed to null while it is
                // still running; otherwise the label follows the listener.
                Text(if (videoUrl == "") "视频暂时无法播放" else playbackLabel.value, modifier = Modifier.padding(top = 4.dp), style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            // Either failure kind offers a retry, which bumps reload and reruns the lookup.
            if (videoUrl == "" || hasPlaybackError.value) {
                FilledTonalButton(onClick = { reload++ }, content = ComposableSingletonsMusicVideoScreen.reloadButtonContent)
            }
        }
    }
}

/**
 * Only shows the bars; the swipe behaviour set when hiding them stays in place.
 */
internal fun Activity.showSystemBars() {
    WindowCompat.getInsetsController(window, window.decorView).show(WindowInsetsCompat.Type.systemBars())
}

/**
 * With this behaviour an edge swipe shows the bars briefly and they hide again, so fullscreen
 * holds after the user peeks at them.
 */
internal fun Activity.hideSystemBars() {
    WindowCompat.getInsetsController(window, window.decorView).apply {
        systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        hide(WindowInsetsCompat.Type.systemBars())
    }
}
