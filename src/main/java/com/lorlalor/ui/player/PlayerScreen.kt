/*
 * Builds the full-screen player from one PlaybackUiState: a quality menu, the cover and title,
 * synced lyrics, a seek slider, transport controls, and favorite and download buttons, with every
 * user action reported through a callback. Lyrics come from a lyrics view model that loads again
 * whenever the playing track's songMid changes. The lyric list follows the playing line unless the
 * user has recently dragged it. Dragging switches to a browsing mode, in which the line nearest
 * the middle of the list is tracked as focused. The slider keeps a local drag value so it seeks
 * only once, on release, and a quality dialog opens while a download target is set.
 */
package com.lorlalor.ui.player

import androidx.compose.foundation.background
import androidx.compose.foundation.interaction.collectIsDraggedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Download
import androidx.compose.material.icons.rounded.FavoriteBorder
import androidx.compose.material.icons.rounded.KeyboardArrowDown
import androidx.compose.material.icons.rounded.Pause
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material.icons.rounded.QueueMusic
import androidx.compose.material.icons.rounded.Repeat
import androidx.compose.material.icons.rounded.RepeatOne
import androidx.compose.material.icons.rounded.SkipNext
import androidx.compose.material.icons.rounded.SkipPrevious
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.media3.common.Player
import coil.compose.AsyncImage
import coil.request.ImageRequest
import com.lorlalor.data.music.PlayableTrack
import com.lorlalor.playback.AudioQuality
import com.lorlalor.playback.PlaybackUiState
import kotlin.math.abs
import kotlinx.coroutines.delay

/**
 * Supplies the label for both the quality menu and the download dialog. The when has no else
 * branch, so a new AudioQuality entry will not compile until it gets a label here.
 */
fun AudioQuality.audioQualityLabel(): String = when (this) {
    AudioQuality.STANDARD -> "标准音质"
    AudioQuality.HIGH -> "高品质"
    AudioQuality.LOSSLESS -> "无损音质"
}

/**
 * Minutes do not wrap at 60 and seconds are zero-padded, so 3,725,000 ms formats as 62:05.
 */
private fun formatTime(ms: Long): String = "%d:%02d".format(ms / 60_000, ms / 1000 % 60)

@Composable
fun PlayerScreen(
    state: PlaybackUiState,
    onBack: () -> Unit,
    onPlayPause: () -> Unit,
    onSeek: (Long) -> Unit,
    onTogglePlayMode: () -> Unit,
    onShowQueue: () -> Unit,
    onSkipNext: () -> Unit,
    onSkipPrevious: () -> Unit,
    onSwitchQuality: (AudioQuality) -> Unit,
    onToggleFavorite: (PlayableTrack) -> Unit,
    onDownload: (PlayableTrack, AudioQuality) -> Unit,
    onPlayError: (String) -> Unit,
    modifier: Modifier = Modifier,
    lyricsViewModel: PlayerLyricsViewModel = viewModel(),
) {
    // This is null when nothing is loaded. Every use below copes with that: the cover data is
    // null, the title shows a placeholder, and play reports an error instead.
    val track = state.currentTrack
    val lyrics by lyricsViewModel.uiState.collectAsStateWithLifecycle()
    // Keyed on songMid, so lyrics load once per track and are not loaded again on recomposition.
    LaunchedEffect(track?.songMid) { track?.let { lyricsViewModel.load(it.songMid) } }
    // Holds whether the quality dropdown is open. The same state object is also handed to each
    // option's click handler.
    val qualityMenu = remember { mutableStateOf(false) }
    // A non-null value opens DownloadQualityDialog for that track. It holds the track as it was
    // when Download was tapped.
    var downloadTarget by remember { mutableStateOf<PlayableTrack?>(null) }
    // The slider shows the dragged value until it is let go, then seeks once.
    var dragPosition by remember { mutableStateOf<Float?>(null) }
    // One list state is shared by the lyric LazyColumn, focusedIndex and scrollToCurrentLyric.
    val listState = rememberLazyListState()
    // This stays a MutableState, not a delegated var, so it can be handed to the lyric content and
    // to scrollToCurrentLyric.
    val isBrowsing = remember { mutableStateOf(false) }
    // This is true only while the user's finger drags the list, which is what starts browsing
    // mode.
    val dragged by listState.interactionSource.collectIsDraggedAsState()
    // While browsing, the line nearest the middle of the list is the focused one.
    val focusedIndex = remember {
        // derivedStateOf recomputes from the layout info, but it notifies readers only when the
        // resulting index changes, not on every scrolled frame.
        derivedStateOf {
            val info = listState.layoutInfo
            // For example, a viewport from 0 to 1000 has its center at 500. An item at offset 420
            // with size 100 (middle 470) is 30 away, and one at offset 500 with size 80 (middle
            // 540) is 40 away, so the first item is focused. With no visible items, the result is
            // -1.
            val center = (info.viewportStartOffset + info.viewportEndOffset) / 2
            info.visibleItemsInfo.minByOrNull { abs(it.offset + it.size / 2 - center) }?.index ?: -1
        }
    }
    // This follows the same rule as currentLyric but returns an index: -1 before the first line or
    // when there are no lines.
    val currentIndex = lyrics.lines.indexOfLast { it.timeMs <= state.positionMs }
    // Density is read during composition because scrollToCurrentLyric runs later, inside an effect
    // coroutine where composition locals can't be read.
    val density = LocalDensity.current
    // Dragging the lyrics starts browsing; three seconds after the drag the list follows playback.
    LaunchedEffect(dragged) {
        // A change in dragged restarts this effect and cancels any pending delay. So dragging
        // again within three seconds keeps browsing on, and the flag clears only after 3000 ms
        // with no new drag.
        if (dragged) isBrowsing.value = true else if (isBrowsing.value) { delay(3000); isBrowsing.value = false }
    }
    // This runs again when the playing line changes, when loading finishes, or when browsing
    // toggles. The helper receives isBrowsing itself.
    LaunchedEffect(currentIndex, lyrics.isLoading, isBrowsing.value) {
        scrollToCurrentLyric(listState, density, currentIndex, lyrics.isLoading, isBrowsing)
    }
    // Read once here and shared by the error label and the lyric lines.
    val contentColor = MaterialTheme.colorScheme.onSurface
    Column(
        modifier
            .background(MaterialTheme.colorScheme.surface)
            .statusBarsPadding()
            .navigationBarsPadding()
            .padding(horizontal = 16.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) { Icon(Icons.Rounded.KeyboardArrowDown, "返回") }
            Spacer(Modifier.weight(1f))
            Box {
                // Shows the active quality. Tapping it only opens the menu, and a quality is
                // applied by choosing a menu entry.
                TextButton(onClick = { qualityMenu.value = true }) { Text(state.audioQuality.audioQualityLabel()) }
                DropdownMenu(expanded = qualityMenu.value, onDismissRequest = { qualityMenu.value = false }) {
                    AudioQuality.entries.forEach { quality ->
                        DropdownMenuItem(
                            text = { AudioQualityLabel(quality, state.audioQuality)() },
                            onClick = AudioQualityOptionClick(onSwitchQuality, quality, qualityMenu),
                        )
                    }
                }
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            val context = LocalContext.current
            // The request is rebuilt only when the cover URL or context changes, so recomposition
            // does not restart the image load. It carries a Referer header and a 160 ms crossfade.
            val cover = remember(track?.coverUrl, context) {
                ImageRequest.Builder(context).data(track?.coverUrl).crossfade(160).addHeader("Referer", "https://y.qq.com/").build()
            }
            AsyncImage(
                model = cover,
                contentDescription = null,
                contentScale = ContentScale.Crop,
                modifier = Modifier
                    .size(72.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .background(MaterialTheme.colorScheme.surfaceContainerHighest),
            )
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                // With no track, a placeholder title and an empty artist line are shown.
                Text(track?.title ?: "暂无播放", style = MaterialTheme.typography.titleLarge, maxLines = 1)
                Text(track?.artist.orEmpty(), color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 1)
            }
        }
        // weight(1f) gives the lyrics all the height the fixed rows leave, which pushes the slider
        // and controls to the bottom.
        Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
            val error = lyrics.error
            when {
                // Loading is checked first, then an error, and only then are the lyric lines
                // shown.
                lyrics.isLoading -> CircularProgressIndicator()
                // Tapping the error loads the lyrics again with force = true for the current
                // track. With no track, the tap does nothing.
                error != null -> TextButton(
                    onClick = { track?.let { lyricsViewModel.load(it.songMid, force = true) } },
                    content = { LyricsErrorText(error, contentColor)(this) },
                )
                else -> {
                    val content = LyricsLazyColumnContent(
                        lines = lyrics.lines,
                        currentIndex = currentIndex,
                        contentColor = contentColor,
                        secondaryColor = MaterialTheme.colorScheme.onSurfaceVariant,
                        isBrowsing = isBrowsing,
                        focusedIndex = focusedIndex,
                        onSeek = onSeek,
                    )
                    LazyColumn(Modifier.fillMaxSize(), state = listState) { with(content) { invoke() } }
                }
            }
        }
        // While dragging, the slider shows the drag value instead of the position. The range's
        // upper end is at least 1, so a zero or unknown duration still gives a valid range of
        // 0..1.
        Slider(
            value = dragPosition ?: state.positionMs.toFloat(),
            onValueChange = { dragPosition = it },
            onValueChangeFinished = {
                dragPosition?.let { onSeek(it.toLong()) }
                dragPosition = null
            },
            valueRange = 0f..state.durationMs.coerceAtLeast(1L).toFloat(),
        )
        Row {
            // The elapsed time follows the thumb during a drag, so the user sees where the seek
            // will land before letting go.
            Text(formatTime(dragPosition?.toLong() ?: state.positionMs), style = MaterialTheme.typography.labelMedium)
            Spacer(Modifier.weight(1f))
            Text(formatTime(state.durationMs), style = MaterialTheme.typography.labelMedium)
        }
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(onClick = onTogglePlayMode) {
                // Any mode other than ONE or ALL, including off, shows the plain repeat icon in
                // the outline colour.
                when (state.repeatMode) {
                    Player.REPEAT_MODE_ONE -> Icon(Icons.Rounded.RepeatOne, "单曲循环")
                    Player.REPEAT_MODE_ALL -> Icon(Icons.Rounded.Repeat, "列表循环")
                    else -> Icon(Icons.Rounded.Repeat, "顺序播放", tint = MaterialTheme.colorScheme.outline)
                }
            }
            IconButton(onClick = onSkipPrevious) { Icon(Icons.Rounded.SkipPrevious, "上一首") }
            // With no track, the button reports an error message through onPlayError instead of
            // calling onPlayPause.
            IconButton(
                onClick = { if (track == null) onPlayError("播放队列为空") else onPlayPause() },
                modifier = Modifier.size(64.dp),
            ) {
                Icon(
                    if (state.isPlaying) Icons.Rounded.Pause else Icons.Rounded.PlayArrow,
                    if (state.isPlaying) "暂停" else "播放",
                    modifier = Modifier.size(40.dp),
                    tint = MaterialTheme.colorScheme.primary,
                )
            }
            IconButton(onClick = onSkipNext) { Icon(Icons.Rounded.SkipNext, "下一首") }
            IconButton(onClick = onShowQueue) { Icon(Icons.Rounded.QueueMusic, "播放队列") }
        }
        Row(Modifier.fillMaxWidth().padding(bottom = 8.dp), horizontalArrangement = Arrangement.SpaceEvenly) {
            // This does nothing without a track. The icon is always the outlined heart, whatever
            // the track's favorite state.
            IconButton(onClick = { track?.let(onToggleFavorite) }) { Icon(Icons.Rounded.FavoriteBorder, "收藏") }
            // The target may be null when nothing is playing, and in that case the dialog stays
            // closed.
            IconButton(onClick = { downloadTarget = track }) { Icon(Icons.Rounded.Download, "下载") }
        }
    }
    // Confirm clears the target before calling onDownload, which closes the dialog. The captured
    // target and the chosen quality are still passed on.
    downloadTarget?.let { target ->
        DownloadQualityDialog(
            track = target,
            currentQuality = state.audioQuality,
            onDismiss = { downloadTarget = null },
            onConfirm = { quality ->
                downloadTarget = null
                onDownload(target, quality)
            },
        )
    }
}
