/*
 * Builds the home feed inside a pull-to-refresh container driven by HomeViewModel's state flow. A
 * lazy column holds keyed items in order: header, an optional error row, playlists, new songs,
 * albums, then one item per music video under a title. Section composables receive slices of that
 * state plus click callbacks. The region chips in the song section report their region back
 * through a callback. Every cover is loaded through Coil with a Referer header and a flat colour
 * shown while loading or on failure.
 */
package com.lorlalor.ui.home

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.painter.ColorPainter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import coil.request.ImageRequest
import com.lorlalor.data.home.QQAlbum
import com.lorlalor.data.home.QQMusicVideo
import com.lorlalor.data.home.QQPlaylist
import com.lorlalor.data.home.QQTrack
import com.lorlalor.data.home.QQTrackRegion

/**
 * Shared horizontal inset for section titles, rows, card lists and the playlist pager.
 */
internal val PagePadding = 20.dp

/** The region chips of the new song section; the first one asks for the home page's own list. */
private val SongFilters = listOf(
    SongFilter("最新"),
    SongFilter("内地", QQTrackRegion.Mainland),
    SongFilter("港台", QQTrackRegion.HongKongTaiwan),
    SongFilter("欧美", QQTrackRegion.Western),
    SongFilter("韩国", QQTrackRegion.Korea),
    SongFilter("日本", QQTrackRegion.Japan),
)

/** 首页：热门歌单、新歌首发（按地区）、新碟上架与最新 MV，下拉或点刷新按钮重新加载。 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun QQHomeContent(
    onPlaylistClick: (QQPlaylist) -> Unit,
    onAlbumClick: (QQAlbum) -> Unit,
    onTrackClick: (List<QQTrack>, Int) -> Unit,
    onMusicVideoClick: (QQMusicVideo) -> Unit,
    onOpenLibrary: () -> Unit,
    onOpenSettings: () -> Unit,
    modifier: Modifier = Modifier,
    homeViewModel: HomeViewModel = viewModel(),
) {
    // Collection follows the lifecycle, so updates pause while the screen is not at least started.
    val state = homeViewModel.state.collectAsStateWithLifecycle()
    // The refresh indicator follows state.refreshing, and a pull calls HomeRefreshAction.
    PullToRefreshBox(
        isRefreshing = state.value.refreshing,
        onRefresh = HomeRefreshAction(homeViewModel),
        modifier = modifier.background(MaterialTheme.colorScheme.surface).statusBarsPadding(),
    ) {
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(top = 8.dp, bottom = 240.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Fixed string keys keep each section's identity when the error row appears or
            // disappears above it.
            item(key = "header") { with(QQHomeHeaderContent(onOpenLibrary, onOpenSettings, homeViewModel, state)) { invoke() } }
            // The error row exists only while a message is present.
            state.value.message?.let { message -> item(key = "error") { with(QQErrorRetryItem(homeViewModel, message)) { invoke() } } }
            item(key = "playlists") { with(QQPlaylistItem(onPlaylistClick, state)) { invoke() } }
            item(key = "songs") { with(QQNewSongItem(onTrackClick, state, homeViewModel)) { invoke() } }
            item(key = "albums") { with(QQNewAlbumItem(onAlbumClick, state)) { invoke() } }
            val videos = state.value.content.videos
            // Videos are added as separate list items rather than one nested list, so they scroll
            // with the page. Both the title and the items are skipped when there are none.
            if (videos.isNotEmpty()) {
                item(key = "videos-title") { SectionTitle("最新MV") }
                // Keys come from MusicVideoItemKey applied to each index and video, and content
                // types from MusicVideoContentType.
                items(videos.size, key = MusicVideoIndexKey(MusicVideoItemKey, videos), contentType = MusicVideoContentType(videos)) { index ->
                    MusicVideoItemContent(videos, onMusicVideoClick)(this, index)
                }
            }
        }
    }
}

@Composable
internal fun HotPlaylistSection(playlists: List<QQPlaylist>, onPlaylistClick: (QQPlaylist) -> Unit) {
    // Three cards a page; the last page may hold fewer, wider cards.
    val playlistPages = remember(playlists) { playlists.chunked(3) }
    // The page count is read from the chunked list. For example, seven playlists become chunks of
    // 3, 3 and 1, which gives three pages.
    val pagerState = rememberPagerState { playlistPages.size }
    Column(Modifier.fillMaxWidth()) {
        SectionTitle("热门歌单")
        // The padding lets neighbouring pages peek in from the sides; each page is drawn by
        // HotPlaylistPage.
        HorizontalPager(
            state = pagerState,
            contentPadding = PaddingValues(horizontal = PagePadding),
            pageSpacing = 12.dp,
            verticalAlignment = Alignment.Top,
        ) { page -> HotPlaylistPage(playlistPages, onPlaylistClick)(this, page) }
    }
}

@Composable
internal fun PlaylistCard(playlist: QQPlaylist, onClick: () -> Unit, modifier: Modifier = Modifier) {
    Column(modifier.clickable(role = Role.Button, onClick = onClick)) {
        // The cover is forced square by the 1:1 aspect ratio, and the title may wrap to two lines.
        HomeCover(playlist.coverUrl, "${playlist.title}封面", Modifier.fillMaxWidth().aspectRatio(1f))
        Text(playlist.title, Modifier.padding(top = 6.dp), color = MaterialTheme.colorScheme.onSurface, style = MaterialTheme.typography.bodyMedium, fontWeight = FontWeight.SemiBold, maxLines = 2, overflow = TextOverflow.Ellipsis)
        Text("${playlist.playCount} 次播放", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall, maxLines = 1)
    }
}

@Composable
internal fun NewSongSection(
    state: HomeUiState,
    onRegion: (QQTrackRegion?) -> Unit,
    onRetry: () -> Unit,
    onTrackClick: (List<QQTrack>, Int) -> Unit,
) {
    Column(Modifier.fillMaxWidth()) {
        SectionTitle("新歌首发")
        Row(
            Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = PagePadding),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // A chip is shown selected when its region equals state.region. A tap only reports
            // that region and does not change the chip itself.
            SongFilters.forEach { filter ->
                FilterChip(selected = state.region == filter.region, onClick = { onRegion(filter.region) }, label = { Text(filter.label) })
            }
        }
        // A region being fetched shows a spinner, and its failure a retry, in place of the rows.
        val visibleTracks = state.content.tracks
        // Loading takes precedence over an error, which takes precedence over the rows. Old tracks
        // therefore stay hidden while a new region loads.
        when {
            state.songsLoading -> Box(Modifier.fillMaxWidth().padding(24.dp), contentAlignment = Alignment.Center) { CircularProgressIndicator(Modifier.size(30.dp)) }
            // The retry button's label is the error message itself.
            state.songsMessage != null -> TextButton(onClick = onRetry, modifier = Modifier.fillMaxWidth()) { Text(state.songsMessage) }
            else -> visibleTracks.forEachIndexed { index, track -> NewSongRow(track, NewSongTrackClick(onTrackClick, visibleTracks, index)) }
        }
    }
}

@Composable
private fun NewSongRow(track: QQTrack, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().clickable(role = Role.Button, onClick = onClick).padding(horizontal = PagePadding, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The 54dp cover sits on the left, and the weighted column takes the width between it and
        // the duration.
        HomeCover(track.coverUrl, "${track.title}封面", Modifier.size(54.dp))
        Column(Modifier.weight(1f).padding(start = 13.dp, end = 8.dp)) {
            Text(track.title, color = MaterialTheme.colorScheme.onSurface, style = MaterialTheme.typography.bodyLarge, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(track.artist, Modifier.padding(top = 4.dp), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        Text(track.duration, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelMedium)
    }
}

@Composable
internal fun NewAlbumSection(albums: List<QQAlbum>, onAlbumClick: (QQAlbum) -> Unit) {
    // With no albums, the section and its title are left out entirely.
    if (albums.isEmpty()) return
    Column(Modifier.fillMaxWidth()) {
        SectionTitle("新碟上架")
        LazyRow(contentPadding = PaddingValues(horizontal = PagePadding), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            // Keys come from NewAlbumItemKey applied to each index and album, and content types
            // from NewAlbumContentType.
            items(albums.size, key = NewAlbumIndexKey(NewAlbumItemKey, albums), contentType = NewAlbumContentType(albums)) { index ->
                NewAlbumItemContent(albums, onAlbumClick)(this, index)
            }
        }
    }
}

@Composable
internal fun AlbumCard(album: QQAlbum, onClick: () -> Unit) {
    // The fixed 132dp width keeps every card in the row the same size as its square cover.
    Column(Modifier.width(132.dp).clickable(role = Role.Button, onClick = onClick)) {
        HomeCover(album.coverUrl, "${album.title}封面", Modifier.size(132.dp))
        Text(album.title, Modifier.padding(top = 6.dp), color = MaterialTheme.colorScheme.onSurface, style = MaterialTheme.typography.bodyMedium, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
        Text(album.artist, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

@Composable
internal fun MusicVideoCard(video: QQMusicVideo, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().clickable(role = Role.Button, onClick = onClick).padding(horizontal = PagePadding),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The cover is 144dp wide with a 16:9 ratio, and the text column fills the rest of the
        // width.
        HomeCover(video.coverUrl, "${video.title}封面", Modifier.width(144.dp).aspectRatio(16f / 9f))
        Column(Modifier.weight(1f).padding(start = 13.dp)) {
            Text(video.title, color = MaterialTheme.colorScheme.onSurface, style = MaterialTheme.typography.bodyMedium, fontWeight = FontWeight.SemiBold, maxLines = 2, overflow = TextOverflow.Ellipsis)
            Text(video.artist, Modifier.padding(top = 4.dp), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text("${video.viewCount} 次播放", Modifier.padding(top = 2.dp), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall, maxLines = 1)
        }
    }
}

@Composable
private fun SectionTitle(title: String) {
    Text(title, Modifier.padding(start = PagePadding, end = PagePadding, bottom = 10.dp), color = MaterialTheme.colorScheme.onSurface, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Black)
}

@Composable
private fun HomeCover(url: String, description: String, modifier: Modifier) {
    val context = LocalContext.current
    // Every cover load sends the Referer header, as the other screens do.
    val request = remember(url, context) { ImageRequest.Builder(context).data(url).crossfade(180).addHeader("Referer", "https://y.qq.com/").build() }
    // The request is remembered per url and context, so recomposition reuses it. The placeholder
    // and the error share one colour, so a failed load looks the same as a tile that is still
    // loading.
    AsyncImage(
        model = request,
        contentDescription = description,
        modifier = modifier.clip(RoundedCornerShape(8.dp)),
        placeholder = ColorPainter(MaterialTheme.colorScheme.surfaceContainerHigh),
        error = ColorPainter(MaterialTheme.colorScheme.surfaceContainerHigh),
        contentScale = ContentScale.Crop,
    )
}
