/*
 * Draws a floating mini player for the current track: an artwork square that always shows, plus
 * play controls and a lyric preview that unfold beside it when expanded. MiniPlayer reads a stored
 * placement and the lyrics from view models, and OverlayMiniPlayer takes both from its caller;
 * both hand off to FloatingMiniPlayer. FloatingMiniPlayer has two modes. In the in-app mode, the
 * player is moved by fractional x/y offsets inside its parent, and its real size animates. In
 * window mode (windowDrag set), raw pixel drags go to the caller, and only a clipped visible area
 * animates. miniPlayerMetrics works out the widths, heights and control-row layout that both modes
 * use.
 */
package com.lorlalor.ui.player

import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.updateTransition
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.MusicNote
import androidx.compose.material.icons.rounded.Pause
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.painter.ColorPainter
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.lerp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import coil.request.ImageRequest
import com.lorlalor.data.music.PlayableTrack
import com.lorlalor.playback.PlaybackUiState
import kotlin.math.roundToInt

@Composable
fun MiniPlayer(
    playbackState: PlaybackUiState,
    onOpenPlayer: () -> Unit,
    onTogglePlayPause: () -> Unit,
    onPrevious: () -> Unit,
    onNext: () -> Unit,
    onOpenQueue: () -> Unit,
    modifier: Modifier = Modifier,
    bottomSpacing: Dp = 72.dp,
    placementViewModel: MiniPlayerPlacementViewModel = viewModel(),
    lyricsViewModel: PlayerLyricsViewModel = viewModel()
) {
    // A null placement means none has been provided yet, so nothing is drawn until the view model
    // emits one.
    val placementState by placementViewModel.placement.collectAsStateWithLifecycle()
    val currentPlacement = placementState ?: return
    // With no current track there is nothing to show, so the player is left out entirely.
    val track = playbackState.currentTrack ?: return
    // Drags become fractional moves through moveBy, and the placement is saved once a drag ends or
    // is cancelled.
    FloatingMiniPlayer(
        playbackState = playbackState,
        lyricsState = miniPlayerLyrics(lyricsViewModel, track, currentPlacement.collapsed),
        placement = currentPlacement,
        onMove = placementViewModel::moveBy,
        onDragFinished = placementViewModel::save,
        onToggleCollapsed = placementViewModel::toggleCollapsed,
        onOpenPlayer = onOpenPlayer,
        onTogglePlayPause = onTogglePlayPause,
        onPrevious = onPrevious,
        onNext = onNext,
        onOpenQueue = onOpenQueue,
        modifier = modifier,
        bottomSpacing = bottomSpacing
    )
}

/** The lyrics that a mini player shows for [track], from [lyricsViewModel]. */
@Composable
fun miniPlayerLyrics(
    lyricsViewModel: PlayerLyricsViewModel,
    track: PlayableTrack,
    collapsed: Boolean
): LyricsUiState {
    // The effect is keyed on both the song and the collapsed flag. Lyrics load only while the
    // player is expanded, and they load again when a collapsed player is expanded.
    val lyricsUiState by lyricsViewModel.uiState.collectAsStateWithLifecycle()
    LaunchedEffect(track.songMid, collapsed) {
        if (!collapsed) {
            lyricsViewModel.load(track.songMid)
        }
    }
    // The view model's state may still belong to an earlier track. In that case a fresh state for
    // this song is returned, marked loading only when the song id is not blank.
    return if (lyricsUiState.songMid == track.songMid) {
        lyricsUiState
    } else {
        LyricsUiState(songMid = track.songMid, isLoading = track.songMid.isNotBlank())
    }
}

/**
 * Passes the same onMove as windowDrag, which switches FloatingMiniPlayer into window mode. Drags
 * then arrive as raw pixel deltas rather than fractions, and the caller's expandedWidth fixes the
 * content width.
 */
@Composable
fun OverlayMiniPlayer(
    playbackState: PlaybackUiState,
    lyricsState: LyricsUiState,
    placement: MiniPlayerPlacement,
    expandedWidth: Dp,
    onCollapsed: () -> Unit,
    onMove: (Float, Float) -> Unit,
    onDragFinished: () -> Unit,
    onToggleCollapsed: () -> Unit,
    onOpenPlayer: () -> Unit,
    onTogglePlayPause: () -> Unit,
    onPrevious: () -> Unit,
    onNext: () -> Unit,
    onOpenQueue: () -> Unit,
    modifier: Modifier = Modifier
) {
    FloatingMiniPlayer(
        playbackState = playbackState,
        lyricsState = lyricsState,
        placement = placement,
        onMove = onMove,
        onDragFinished = onDragFinished,
        onToggleCollapsed = onToggleCollapsed,
        onOpenPlayer = onOpenPlayer,
        onTogglePlayPause = onTogglePlayPause,
        onPrevious = onPrevious,
        onNext = onNext,
        onOpenQueue = onOpenQueue,
        modifier = modifier,
        windowDrag = onMove,
        overlayExpandedWidth = expandedWidth,
        onCollapsed = onCollapsed
    )
}

/**
 * Callers pick the mode with windowDrag. When it is null, the player sits in the parent with
 * insets and a bottom gap, is positioned by placement.x and placement.y, and has its real size
 * animated. When it is set, the player fills its bounds, keeps full size, and reveals only a
 * clipped area; onCollapsed runs once a collapse has settled.
 */
@Composable
private fun FloatingMiniPlayer(
    playbackState: PlaybackUiState,
    lyricsState: LyricsUiState,
    placement: MiniPlayerPlacement,
    onMove: (Float, Float) -> Unit,
    onDragFinished: () -> Unit,
    onToggleCollapsed: () -> Unit,
    onOpenPlayer: () -> Unit,
    onTogglePlayPause: () -> Unit,
    onPrevious: () -> Unit,
    onNext: () -> Unit,
    onOpenQueue: () -> Unit,
    modifier: Modifier = Modifier,
    bottomSpacing: Dp = 72.dp,
    windowDrag: ((Float, Float) -> Unit)? = null,
    overlayExpandedWidth: Dp? = null,
    onCollapsed: (() -> Unit)? = null
) {
    val track = playbackState.currentTrack ?: return
    val density = LocalDensity.current
    // The drag handler and the settle effect are started once. These wrappers let them read the
    // newest placement and callbacks without restarting.
    val latestPlacement by rememberUpdatedState(placement)
    val latestMove by rememberUpdatedState(onMove)
    val latestDragFinished by rememberUpdatedState(onDragFinished)
    val latestWindowDrag by rememberUpdatedState(windowDrag)
    val latestOnCollapsed by rememberUpdatedState(onCollapsed)
    val transition = updateTransition(
        targetState = placement.collapsed,
        label = "miniPlayerCollapse"
    )
    // expansion runs from 0 when collapsed to 1 when expanded. It drives size, corner radius, the
    // alpha of the controls and the reveal clip.
    val expansion = transition.animateFloat(
        label = "miniPlayerExpansion"
    ) { collapsed -> if (collapsed) 0f else 1f }
    LaunchedEffect(transition) {
        // Reports once the collapse animation has settled in the collapsed state.
        snapshotFlow { transition.currentState && transition.targetState }
            .collect { settledCollapsed ->
                if (settledCollapsed) latestOnCollapsed?.invoke()
            }
    }
    // Window mode only insets by 8.dp. The in-app mode also keeps clear of the system bars and
    // leaves bottomSpacing below the player.
    val outerModifier = if (windowDrag != null) {
        Modifier
            .fillMaxSize()
            .padding(8.dp)
    } else {
        Modifier
            .statusBarsPadding()
            .navigationBarsPadding()
            .padding(
                start = 12.dp,
                end = 12.dp,
                bottom = bottomSpacing
            )
    }
    BoxWithConstraints(
        modifier = modifier.then(outerModifier)
    ) {
        val collapsedSize = 48.dp
        // Without an overlay width, the content is laid out at the full available width.
        val expandedWidth = overlayExpandedWidth ?: maxWidth
        val metrics = miniPlayerMetrics(
            expandedWidth = expandedWidth,
            fontScale = density.fontScale
        )
        val informationWidth = metrics.informationWidth
        val twoControlRows = metrics.twoControlRows
        val informationHeight = metrics.informationHeight
        val lyricLineHeight = metrics.lyricLineHeight
        val expandedHeight = metrics.expandedHeight
        // In window mode the layout size stays at full expansion; the animation is applied only
        // through the graphics layer's clip.
        val fraction = if (windowDrag == null) {
            expansion.value.coerceIn(0f, 1f)
        } else {
            1f
        }
        val targetHeight = lerp(collapsedSize, expandedHeight, fraction)
        // For example, with maxWidth 360.dp and fraction 0.5, the width is 48 + (360 - 48) * 0.5 =
        // 204.dp.
        val targetWidth = lerp(collapsedSize.coerceAtMost(maxWidth), maxWidth, fraction)
        // The room left to move, in pixels, is never negative. It is zero when the player is as
        // wide or tall as its bounds.
        val maxOffsetX = with(density) { (maxWidth - targetWidth).toPx().coerceAtLeast(0f) }
        val maxOffsetY = with(density) { (maxHeight - targetHeight).toPx().coerceAtLeast(0f) }
        val latestMaxOffsetX by rememberUpdatedState(maxOffsetX)
        val latestMaxOffsetY by rememberUpdatedState(maxOffsetY)

        // The window size in pixels caps the revealed area, so the clip never goes past the
        // window.
        val surfaceModifier = if (windowDrag != null) {
            val windowWidthPx = with(density) { maxWidth.toPx() }
            val windowHeightPx = with(density) { maxHeight.toPx() }
            // The overlay keeps its expanded size; only the visible area follows the animation.
            Modifier
                .wrapContentSize(Alignment.TopStart, unbounded = true)
                .requiredSize(expandedWidth, expandedHeight)
                .graphicsLayer {
                    val progress = expansion.value.coerceIn(0f, 1f)
                    // For example, at progress 0.5 with expandedWidth 320.dp, the visible width is
                    // 184.dp, turned into pixels and then capped.
                    val visibleWidth = lerp(collapsedSize, expandedWidth, progress).toPx()
                        .coerceAtMost(windowWidthPx)
                    val visibleHeight = lerp(collapsedSize, expandedHeight, progress).toPx()
                        .coerceAtMost(windowHeightPx)
                    clip = true
                    shape = MiniPlayerRevealShape(
                        visibleWidth,
                        visibleHeight,
                        lerp(15.dp, 20.dp, progress).toPx()
                    )
                    // A fully collapsed overlay is hidden completely, the artwork included, and
                    // not left as a 48.dp square.
                    alpha = if (latestPlacement.collapsed && progress <= 0f) 0f else 1f
                }
        } else {
            Modifier
                .offset {
                    // The stored x/y are fractions of the room left to move, scaled at layout
                    // time, so a saved position still draws inside the current bounds.
                    IntOffset(
                        x = (latestPlacement.x * maxOffsetX).coerceIn(0f, maxOffsetX).roundToInt(),
                        y = (latestPlacement.y * maxOffsetY).coerceIn(0f, maxOffsetY).roundToInt()
                    )
                }
                .width(targetWidth)
                .height(targetHeight)
        }
        Surface(
            modifier = surfaceModifier.pointerInput(Unit) {
                detectDragGestures(
                    onDragEnd = { latestDragFinished() },
                    onDragCancel = { latestDragFinished() }
                ) { change, dragAmount ->
                    change.consume()
                    // In-app example: with 200px of room on x, a 50px drag calls moveBy with 0.25
                    // for that axis.
                    val drag = latestWindowDrag
                    if (drag != null) {
                        drag(dragAmount.x, dragAmount.y)
                    } else {
                        // Pixels become fractions of the room to move. An axis with no room to
                        // move gets a zero delta, so dragging never pushes that coordinate further.
                        latestMove(
                            if (latestMaxOffsetX > 0f) dragAmount.x / latestMaxOffsetX else 0f,
                            if (latestMaxOffsetY > 0f) dragAmount.y / latestMaxOffsetY else 0f
                        )
                    }
                }
            },
            shape = if (windowDrag != null) {
                // The graphics layer's reveal shape already rounds and clips the overlay, so the
                // surface itself stays square and has no shadow.
                RectangleShape
            } else {
                RoundedCornerShape(lerp(15.dp, 20.dp, fraction))
            },
            color = MaterialTheme.colorScheme.surfaceContainerHigh.copy(
                alpha = 0.97f
            ),
            contentColor = MaterialTheme.colorScheme.onSurface,
            shadowElevation = if (windowDrag != null) 0.dp else 6.dp
        ) {
            // The content is always laid out at full expanded size, anchored at the top start. The
            // surface around it shrinks without reflowing it, and the artwork in the corner stays
            // the visible collapsed square.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .wrapContentSize(Alignment.TopStart, unbounded = true)
                    .requiredSize(expandedWidth, expandedHeight)
            ) {
                // The controls and lyrics stay in the tree while the player is expanded or
                // animating, fading with expansion. They are dropped only once a collapse has
                // fully settled.
                if (!(transition.currentState && transition.targetState)) {
                    Row(
                        modifier = Modifier
                            .fillMaxSize()
                            .padding(8.dp)
                            .graphicsLayer { alpha = expansion.value.coerceIn(0f, 1f) }
                    ) {
                        Column(modifier = Modifier.width(informationWidth)) {
                            Spacer(Modifier.height(informationHeight))
                            // The buttons are disabled as soon as a collapse is requested, so they
                            // cannot be tapped while they fade out.
                            MiniPlayerButtons(
                                playbackState = playbackState,
                                twoRows = twoControlRows,
                                enabled = !placement.collapsed,
                                onPrevious = onPrevious,
                                onTogglePlayPause = onTogglePlayPause,
                                onNext = onNext,
                                onOpenQueue = onOpenQueue
                            )
                        }
                        Spacer(Modifier.width(8.dp))
                        // Three lyric lines fit this area, and tapping it opens the full player.
                        Box(
                            modifier = Modifier
                                .weight(1f)
                                .height(lyricLineHeight * 3)
                                .clickable(
                                    role = Role.Button,
                                    onClick = onOpenPlayer
                                )
                        ) {
                            // The loading flag is shown only when the state belongs to this track,
                            // so a stale loading state from another song does not show a spinner.
                            LyricsText(
                                currentLine = playbackState.currentLyric(lyricsState),
                                isLoading = lyricsState.isLoading &&
                                    lyricsState.songMid == track.songMid,
                                error = lyricsState.error,
                                expanded = false,
                                fontScale = 0.83f,
                                fontSize = LocalSongListTextSize.current
                                    .metrics
                                    .secondaryFontSize,
                                fadeColor = MaterialTheme.colorScheme.surfaceContainerHigh,
                                modifier = Modifier.fillMaxSize()
                            )
                        }
                    }
                }
                // Drawn after the Row, so it lies on top in the top-start corner. Tapping it
                // toggles the collapsed state.
                MiniPlayerArtwork(
                    track = track,
                    collapsed = placement.collapsed,
                    cornerRadius = lerp(15.dp, 12.dp, expansion.value.coerceIn(0f, 1f)),
                    onClick = onToggleCollapsed,
                    modifier = Modifier.size(collapsedSize)
                )
            }
        }
    }
}

@Composable
private fun MiniPlayerArtwork(
    track: PlayableTrack,
    collapsed: Boolean,
    cornerRadius: Dp,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current
    // Keyed on URL and context, so animation frames that change the corner radius do not rebuild
    // the request.
    val coverRequest = remember(track.coverUrl, context) {
        ImageRequest.Builder(context)
            .data(track.coverUrl)
            .crossfade(150)
            .addHeader("Referer", "https://y.qq.com/")
            .build()
    }
    val coverShape = RoundedCornerShape(cornerRadius)
    val placeholderColor = MaterialTheme.colorScheme.surfaceContainerHighest
    // The click label and the semantics description change with collapsed, so they name the action
    // a tap will take.
    val artworkDescription = if (collapsed) {
        "展开播放器"
    } else {
        "收起播放器"
    }
    Box(
        modifier = modifier
            .clip(coverShape)
            .background(placeholderColor)
            .semantics {
                contentDescription = if (collapsed) {
                    "展开播放器"
                } else {
                    "收起播放器"
                }
            }
            .clickable(
                onClickLabel = artworkDescription,
                role = Role.Button,
                onClick = onClick
            ),
        contentAlignment = Alignment.Center
    ) {
        // The note icon lies under the image. It stays visible when there is no cover URL or while
        // the cover loads.
        Icon(Icons.Rounded.MusicNote, null)
        // A blank URL skips the image request entirely.
        if (track.coverUrl.isNotBlank()) {
            AsyncImage(
                model = coverRequest,
                contentDescription = null,
                placeholder = ColorPainter(placeholderColor),
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop
            )
        }
    }
}

@Composable
private fun MiniPlayerButtons(
    playbackState: PlaybackUiState,
    twoRows: Boolean,
    enabled: Boolean,
    onPrevious: () -> Unit,
    onTogglePlayPause: () -> Unit,
    onNext: () -> Unit,
    onOpenQueue: () -> Unit
) {
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The first row always holds previous and play/pause. Next and queue join it only in the
        // one-row layout.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            IconButton(
                onClick = onPrevious,
                enabled = enabled,
                modifier = Modifier.size(48.dp),
                content = MiniPlayerControlIcons.previousIcon
            )
            IconButton(
                onClick = onTogglePlayPause,
                enabled = enabled,
                modifier = Modifier.size(48.dp)
            ) {
                // While buffering, a small spinner replaces the play/pause icon. The button stays
                // enabled.
                if (playbackState.isBuffering) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(19.dp),
                        strokeWidth = 2.dp
                    )
                } else {
                    Icon(
                        if (playbackState.isPlaying) Icons.Rounded.Pause else Icons.Rounded.PlayArrow,
                        if (playbackState.isPlaying) "暂停" else "播放",
                        modifier = Modifier.size(26.dp),
                        tint = MaterialTheme.colorScheme.primary
                    )
                }
            }
            // In the one-row layout, four 48.dp buttons are spaced evenly across the information
            // width.
            if (!twoRows) {
                IconButton(
                    onClick = onNext,
                    enabled = enabled,
                    modifier = Modifier.size(48.dp),
                    content = MiniPlayerControlIcons.nextIcon
                )
                IconButton(
                    onClick = onOpenQueue,
                    enabled = enabled,
                    modifier = Modifier.size(48.dp),
                    content = MiniPlayerControlIcons.queueIcon
                )
            }
        }
        // The two-row layout moves next and queue to a second row. This is the extra 48.dp that
        // miniPlayerMetrics adds to the height.
        if (twoRows) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top
            ) {
                IconButton(
                    onClick = onNext,
                    enabled = enabled,
                    modifier = Modifier.size(48.dp),
                    content = MiniPlayerControlIcons.secondRowNextIcon
                )
                IconButton(
                    onClick = onOpenQueue,
                    enabled = enabled,
                    modifier = Modifier.size(48.dp),
                    content = MiniPlayerControlIcons.secondRowQueueIcon
                )
            }
        }
    }
}

fun miniPlayerMetrics(
    expandedWidth: Dp,
    fontScale: Float
): MiniPlayerMetrics {
    // 16.dp accounts for the 8.dp padding on each side of the content row.
    val contentWidth = (expandedWidth - 16.dp)
        .coerceAtLeast(0.dp)
    // For example, 360.dp gives a content width of 344.dp, then 199.52.dp, which is one row.
    // 300.dp gives 284.dp, and 164.72.dp is raised to 192.dp. 250.dp gives 234.dp and 140.4.dp,
    // which is two rows. So two rows occur exactly when expandedWidth is below 288.dp.
    val informationWidth = if (contentWidth >= 272.dp) {
        (contentWidth * 0.58f).coerceIn(192.dp, 320.dp)
    } else {
        contentWidth * 0.6f
    }
    // Four 48.dp buttons need 192.dp; narrower information areas stack them in two rows.
    val twoControlRows = informationWidth < 192.dp
    // Font scales below 1 count as 1, so the header never goes under 48.dp. At fontScale 1.5 it is
    // 60.dp.
    val informationHeight = maxOf(48.dp, 40.dp * fontScale.coerceAtLeast(1f))
    // Example at fontScale 2: the information height is 80.dp and a lyric line is 48.dp. One row
    // then gives max(144.dp, 160.dp) = 160.dp, so the lyrics set the height.
    val lyricLineHeight = 24.dp * fontScale.coerceAtLeast(1f)
    // The height is the larger of padding, information area and button rows, or three lyric lines
    // plus padding. Example at fontScale 1: one row gives max(112.dp, 88.dp) = 112.dp, and two
    // rows give 160.dp.
    val expandedHeight = maxOf(
        16.dp + informationHeight + (if (twoControlRows) 96.dp else 48.dp),
        lyricLineHeight * 3 + 16.dp
    )
    // FloatingMiniPlayer reads every field. OverlayMiniPlayer callers can also call this to size a
    // window for expandedWidth.
    return MiniPlayerMetrics(
        informationWidth = informationWidth,
        informationHeight = informationHeight,
        lyricLineHeight = lyricLineHeight,
        expandedHeight = expandedHeight,
        twoControlRows = twoControlRows
    )
}
