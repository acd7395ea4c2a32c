/*
 * Renders the playlist and album detail screens. Each entry screen gets a view model keyed by its
 * id, asks it to load once the id is known, and collects its UI state with lifecycle awareness.
 * That state is drawn as a top bar over one of three bodies, picked in order: a spinner while
 * loading, an error panel with retry when no detail is present, or else a lazy list. The lists put
 * a header with artwork and a play-from-the-start button above numbered track rows, and tapping a
 * row passes the full list and that row's index to the caller. Artwork and row covers both show a
 * music-note placeholder for a blank URL; otherwise they load the image with a fixed Referer
 * header and solid-colour placeholder and error painters.
 */
package com.lorlalor.ui.detail

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.MusicNote
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.painter.ColorPainter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import coil.request.ImageRequest
import com.lorlalor.data.music.AlbumDetail
import com.lorlalor.data.music.PlayableTrack
import com.lorlalor.data.music.PlaylistDetail
import com.lorlalor.ui.player.SongActionButton
import java.util.Locale

/**
 * The view model key includes playlistId, so each playlist gets its own view model instance rather
 * than reusing the state of one opened earlier in the same owner.
 */
@Composable
fun PlaylistDetailScreen(
    playlistId: String,
    onBack: () -> Unit,
    onPlayTrack: (List<PlayableTrack>, Int) -> Unit,
    onAlbumClick: (String) -> Unit,
    modifier: Modifier = Modifier,
    viewModel: PlaylistDetailViewModel = viewModel(key = "playlist-detail-$playlistId")
) {
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()
    // Runs on first composition and again whenever playlistId changes; the name ensureLoaded
    // suggests repeated calls for an id already loaded are meant to be cheap, but that depends on
    // the view model.
    LaunchedEffect(playlistId) { viewModel.ensureLoaded(playlistId) }
    Column(
        modifier = modifier.fillMaxSize().background(MaterialTheme.colorScheme.surface).statusBarsPadding()
    ) {
        // The title is empty while loading or when no playlist is present, so the bar still lays
        // out with just the back button.
        DetailTopBar(uiState.playlist?.title.orEmpty(), onBack)
        // Loading is checked first, so a spinner hides any playlist already in state. The !! in
        // the last branch holds because the branch before it has just ruled out null.
        if (uiState.isLoading) DetailLoading()
        else if (uiState.playlist == null) DetailError(uiState.errorMessage ?: "歌单暂时无法打开") { viewModel.retry(playlistId) }
        else PlaylistContent(uiState.playlist!!, onPlayTrack, onAlbumClick)
    }
}

/**
 * Mirrors PlaylistDetailScreen, keyed on albumMid, but it takes no album-tap callback because
 * album rows never need one.
 */
@Composable
fun AlbumDetailScreen(
    albumMid: String,
    onBack: () -> Unit,
    onPlayTrack: (List<PlayableTrack>, Int) -> Unit,
    modifier: Modifier = Modifier,
    viewModel: AlbumDetailViewModel = viewModel(key = "album-detail-$albumMid")
) {
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()
    LaunchedEffect(albumMid) { viewModel.ensureLoaded(albumMid) }
    Column(
        modifier = modifier.fillMaxSize().background(MaterialTheme.colorScheme.surface).statusBarsPadding()
    ) {
        DetailTopBar(uiState.album?.title.orEmpty(), onBack)
        // Branch order matches the playlist screen: spinner, then error with its own fallback text
        // and retry for this albumMid, then content.
        if (uiState.isLoading) DetailLoading()
        else if (uiState.album == null) DetailError(uiState.errorMessage ?: "专辑暂时无法打开") { viewModel.retry(albumMid) }
        else AlbumContent(uiState.album!!, onPlayTrack)
    }
}

@Composable
private fun PlaylistContent(playlist: PlaylistDetail, onPlayTrack: (List<PlayableTrack>, Int) -> Unit, onAlbumClick: (String) -> Unit) {
    // The 184dp bottom padding leaves blank space after the last row, so the final tracks can
    // scroll up past the bottom edge.
    LazyColumn(
        contentPadding = PaddingValues(bottom = 184.dp),
        modifier = Modifier.fillMaxSize()
    ) {
        // Play-all always starts at index 0 of the full list; an empty playlist does nothing.
        item { PlaylistHeaderItem(playlist, onPlayTrack)(this) }
        // A section title sits between the header and the rows. The index handed to each row is
        // therefore the track's position in playlist.tracks, not its position in the LazyColumn.
        item(content = ComposableSingletonsPlaylistDetailScreen.songsSectionTitle)
        // Keys join the songMid with its position, so a track listed twice still gets a distinct
        // key; a LazyColumn key based on the songMid alone would collide.
        items(
            playlist.tracks.size,
            TrackKeyLookup(TrackKey, playlist.tracks),
            TrackContentTypeLookup(playlist.tracks)
        ) { index -> PlaylistTrackItem(playlist.tracks, onAlbumClick, onPlayTrack, playlist)(this, index) }
    }
}

/**
 * Builds its header inline rather than using PlaylistHero: no creator, track count or description,
 * just cover, title, artist and a play button.
 */
@Composable
private fun AlbumContent(album: AlbumDetail, onPlayTrack: (List<PlayableTrack>, Int) -> Unit) {
    LazyColumn(
        contentPadding = PaddingValues(bottom = 184.dp),
        modifier = Modifier.fillMaxSize()
    ) {
        item {
            Row(modifier = Modifier.padding(20.dp), verticalAlignment = Alignment.CenterVertically) {
                // Modifier.size gives a fixed 150dp square, while PlaylistHero gets the same
                // square from a 150dp width plus a 1:1 aspect ratio.
                DetailArtwork(album.coverUrl, album.title, Modifier.size(150.dp))
                Column(modifier = Modifier.weight(1f).padding(start = 18.dp)) {
                    Text(album.title, maxLines = 3, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Black)
                    Text(album.artist, modifier = Modifier.padding(top = 8.dp), maxLines = 1, overflow = TextOverflow.Ellipsis, color = MaterialTheme.colorScheme.onSurfaceVariant)
                    // Starts playback of the album's full track list at index 0.
                    FilledTonalButton(onClick = { onPlayTrack(album.tracks, 0) }, modifier = Modifier.padding(top = 14.dp), content = ComposableSingletonsPlaylistDetailScreen.playAlbumButtonContent)
                }
            }
        }
        // Album rows pass no album tap because the album is already open.
        items(
            album.tracks.size,
            TrackKeyLookup(TrackKey, album.tracks),
            TrackContentTypeLookup(album.tracks)
        ) { index -> AlbumTrackItem(album.tracks, onPlayTrack, album)(this, index) }
    }
}

/**
 * The creator line and the description are each dropped when blank rather than leaving empty
 * space; the track count is always shown, computed from tracks.size. The description is capped at
 * five lines.
 */
@Composable
internal fun PlaylistHero(detail: PlaylistDetail, onPlayAll: () -> Unit) {
    Column(modifier = Modifier.padding(horizontal = 20.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            DetailArtwork(detail.coverUrl, detail.title, Modifier.width(150.dp).aspectRatio(1f))
            Column(modifier = Modifier.weight(1f).padding(start = 18.dp)) {
                Text(detail.title, maxLines = 3, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Black)
                if (detail.creator.isNotBlank()) Text(detail.creator, modifier = Modifier.padding(top = 8.dp), maxLines = 1, overflow = TextOverflow.Ellipsis, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
                Text("${detail.tracks.size} 首歌曲", modifier = Modifier.padding(top = 5.dp), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelMedium)
                FilledTonalButton(onClick = onPlayAll, modifier = Modifier.padding(top = 14.dp), content = ComposableSingletonsPlaylistDetailScreen.playAllButtonContent)
            }
        }
        if (detail.description.isNotBlank()) Text(detail.description, modifier = Modifier.padding(top = 20.dp), style = MaterialTheme.typography.bodyMedium, maxLines = 5, overflow = TextOverflow.Ellipsis, color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

/**
 * The index is zero-based and shown one-based, padded to two digits: 0 gives "01", 9 gives "10",
 * and 99 gives "100", since padStart never truncates.
 */
@Composable
internal fun DetailTrackRow(index: Int, track: PlayableTrack, onClick: () -> Unit, onAlbumClick: (() -> Unit)?) {
    val context = LocalContext.current
    // Remembered per cover URL and context, so recomposition reuses the same request instead of
    // rebuilding it; the Referer header is sent with every cover fetch.
    val request = remember(track.coverUrl, context) { ImageRequest.Builder(context).data(track.coverUrl).crossfade(160).addHeader("Referer", "https://y.qq.com/").build() }
    // The whole row is the tap target, with indication set to null so taps show no ripple or press
    // highlight.
    Row(
        modifier = Modifier.fillMaxWidth().heightIn(min = 72.dp).clickable(interactionSource = remember { MutableInteractionSource() }, indication = null, onClick = onClick).padding(horizontal = 20.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text((index + 1).toString().padStart(2, '0'), modifier = Modifier.width(30.dp), style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
        Box(modifier = Modifier.size(50.dp).clip(RoundedCornerShape(7.dp)), contentAlignment = Alignment.Center) {
            // A blank cover URL skips the image load and shows a note icon on a filled square.
            // Otherwise the same fill colour is used as both placeholder and error painter, so a
            // failed load looks like an empty tile.
            if (track.coverUrl.isBlank()) {
                Box(modifier = Modifier.matchParentSize().background(MaterialTheme.colorScheme.surfaceContainerHigh), contentAlignment = Alignment.Center) {
                    Icon(Icons.Rounded.MusicNote, contentDescription = null)
                }
            } else AsyncImage(request, null, Modifier.matchParentSize(), ColorPainter(MaterialTheme.colorScheme.surfaceContainerHigh), ColorPainter(MaterialTheme.colorScheme.surfaceContainerHigh), contentScale = ContentScale.Crop)
        }
        Column(modifier = Modifier.weight(1f).padding(start = 12.dp, end = 8.dp)) {
            Text(track.title, maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodyMedium, fontWeight = FontWeight.SemiBold)
            Text(track.artist, modifier = Modifier.padding(top = 3.dp), maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        // A duration of zero or below means it is unknown, and the row then shows no time text at
        // all.
        if (track.durationMs > 0L) {
            Text(formatTrackDuration(track.durationMs), modifier = Modifier.padding(start = 9.dp), style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        SongActionButton(track = track)
    }
}

/**
 * The trailing 48dp spacer reserves room at the end of the bar, so the title's space is bounded on
 * both sides rather than running to the edge.
 */
@Composable
fun DetailTopBar(title: String, onBack: () -> Unit) {
    Row(modifier = Modifier.fillMaxWidth().heightIn(min = 50.dp).padding(horizontal = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        IconButton(onClick = onBack, content = ComposableSingletonsPlaylistDetailScreen.backButtonIcon)
        Text(title, modifier = Modifier.weight(1f).padding(horizontal = 4.dp), maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.onSurface)
        Spacer(Modifier.size(48.dp))
    }
}

/**
 * Callers size it through the modifier; the 10dp clip is applied to both the placeholder box and
 * the image. Unlike row covers, the image uses description as its content description.
 */
@Composable
fun DetailArtwork(url: String, description: String, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    val request = remember(url, context) { ImageRequest.Builder(context).data(url).crossfade(160).addHeader("Referer", "https://y.qq.com/").build() }
    if (url.isBlank()) {
        Box(modifier = modifier.clip(RoundedCornerShape(10.dp)).background(MaterialTheme.colorScheme.surfaceContainerHigh), contentAlignment = Alignment.Center) {
            Icon(Icons.Rounded.MusicNote, contentDescription = null, tint = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    } else AsyncImage(request, description, modifier.clip(RoundedCornerShape(10.dp)), ColorPainter(MaterialTheme.colorScheme.surfaceContainerHigh), ColorPainter(MaterialTheme.colorScheme.surfaceContainerHigh), contentScale = ContentScale.Crop)
}

/**
 * Fills whatever space the top bar leaves and centres a 30dp spinner in it.
 */
@Composable
fun DetailLoading() { Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator(modifier = Modifier.size(30.dp)) } }

/**
 * Shows a fixed heading above the caller's message; the button only calls onRetry, and any state
 * change comes from the caller.
 */
@Composable
fun DetailError(message: String, onRetry: () -> Unit) {
    Column(modifier = Modifier.fillMaxSize().padding(horizontal = 32.dp), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Center) {
        Text("暂时无法打开", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
        Text(message, modifier = Modifier.padding(top = 6.dp), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
        FilledTonalButton(onClick = onRetry, modifier = Modifier.padding(top = 16.dp), content = ComposableSingletonsPlaylistDetailScreen.reloadButtonContent)
    }
}

/**
 * Negative input is clamped to zero and leftover milliseconds are dropped. For example, 245_900 ms
 * becomes 245 s and prints as "4:05". Minutes never roll into hours, so 3_725_000 ms prints as
 * "62:05". Locale.CHINA fixes the output to ASCII digits whatever the device locale is.
 */
private fun formatTrackDuration(durationMs: Long): String {
    val seconds = durationMs.coerceAtLeast(0L) / 1_000L
    return String.format(Locale.CHINA, "%d:%02d", seconds / 60L, seconds % 60L)
}
