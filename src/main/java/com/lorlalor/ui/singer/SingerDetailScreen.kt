package com.lorlalor.ui.singer

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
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
import androidx.compose.ui.graphics.Shape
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
import com.lorlalor.data.singer.SimilarSinger
import com.lorlalor.data.singer.SingerAlbum
import com.lorlalor.data.singer.SingerDetail
import com.lorlalor.data.singer.SingerSong

/**
 * 歌手详情：资料、简介、热门歌曲、专辑与相似歌手；歌曲和专辑可继续加载下一页。
 * Each singer mid gets its own ViewModel key, so a similar singer opened on top keeps its own state.
 */
@Composable
fun SingerDetailScreen(
    mid: String,
    onBack: () -> Unit,
    onOpenSinger: (String) -> Unit,
    onOpenPlayer: (List<SingerSong>, Int) -> Unit,
    onOpenAlbum: (String) -> Unit,
    modifier: Modifier = Modifier,
    viewModel: SingerDetailViewModel = viewModel(key = "singer-detail-$mid"),
) {
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()
    LaunchedEffect(mid) { viewModel.ensureLoaded(mid) }
    val singer = uiState.singer
    Column(modifier.fillMaxSize().background(MaterialTheme.colorScheme.surface).statusBarsPadding()) {
        Row(Modifier.fillMaxWidth().heightIn(min = 50.dp).padding(horizontal = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Rounded.ArrowBack, contentDescription = "返回") }
            Text(singer?.name.orEmpty(), Modifier.weight(1f).padding(horizontal = 4.dp), maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
        }
        when {
            uiState.isInitialLoading -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator(modifier = Modifier.size(30.dp)) }
            singer == null -> Column(Modifier.fillMaxSize().padding(horizontal = 32.dp), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Center) {
                Text("歌手暂时无法打开", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
                Text(uiState.errorMessage.orEmpty(), Modifier.padding(top = 6.dp), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
                FilledTonalButton(onClick = { viewModel.retry(mid) }, modifier = Modifier.padding(top = 16.dp)) { Text("重试") }
            }
            else -> {
                // A tapped row hands the whole loaded song list and its index to the player.
                val songItem = remember(singer, onOpenPlayer) {
                    SingerDetailContentItem(singer.songs, { detail, index -> SongClickAction(onOpenPlayer, detail, index)() }, singer)
                }
                LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = 184.dp)) {
                    item(key = "hero") { SingerHero(singer) }
                    item(key = "description") { with(SingerDetailDescriptionItem(singer)) { invoke() } }
                    item(key = "songs-title") { with(SongsSectionTitleItem(singer)) { invoke() } }
                    items(singer.songs.size, key = IndexedItemKey(SongItemKey(), singer.songs), contentType = IndexedItemContentType(singer.songs)) { index ->
                        songItem(this, index)
                    }
                    if (singer.songs.size < singer.songTotal && !uiState.songsEnded) {
                        item(key = "more-songs") { with(MoreSongsButtonItem(uiState, viewModel::moreSongs)) { invoke() } }
                    }
                    item(key = "albums") { with(AlbumsSectionItem(singer, onOpenAlbum)) { invoke() } }
                    if (singer.albums.size < singer.albumTotal && !uiState.albumsEnded) {
                        item(key = "more-albums") { with(MoreAlbumsButtonItem(uiState, viewModel::moreAlbums)) { invoke() } }
                    }
                    item(key = "similar") { with(SimilarSingerItem(singer) { onOpenSinger(it.mid) }) { invoke() } }
                }
            }
        }
    }
}

@Composable
private fun SingerHero(singer: SingerDetail) {
    Row(Modifier.fillMaxWidth().padding(horizontal = SingerPagePadding, vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
        SingerCover(singer.imageUrl, "${singer.name}头像", Modifier.size(112.dp), CircleShape)
        Column(Modifier.weight(1f).padding(start = 18.dp)) {
            Text(singer.name, maxLines = 2, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Black)
            if (singer.otherName.isNotBlank()) Text(singer.otherName, Modifier.padding(top = 4.dp), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
            Text(
                listOf(singer.area, singer.birthday).filter { it.isNotBlank() }.joinToString(" · "),
                Modifier.padding(top = 4.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelMedium,
            )
        }
    }
}

@Composable
internal fun SectionTitle(title: String, subtitle: String) {
    Row(Modifier.fillMaxWidth().padding(start = SingerPagePadding, top = 18.dp, end = SingerPagePadding, bottom = 8.dp), verticalAlignment = Alignment.Bottom) {
        Text(title, color = MaterialTheme.colorScheme.onSurface, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Black)
        Spacer(Modifier.width(8.dp))
        Text(subtitle, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelMedium)
    }
}

@Composable
internal fun SingerDescription(description: String) {
    // A blank description leaves the item empty.
    if (description.isBlank()) return
    Column(Modifier.fillMaxWidth().padding(horizontal = SingerPagePadding, vertical = 6.dp)) {
        Text("简介", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Black)
        Text(description, Modifier.padding(top = 6.dp), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
    }
}

@Composable
internal fun SingerSongRow(index: Int, song: SingerSong, onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 68.dp)
            .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null, role = Role.Button, onClick = onClick)
            .padding(horizontal = SingerPagePadding, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // index is already one-based here.
        Text(index.toString().padStart(2, '0'), Modifier.width(30.dp), style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
        SingerCover(song.coverUrl, "${song.name}封面", Modifier.size(50.dp))
        Column(Modifier.weight(1f).padding(start = 12.dp, end = 8.dp)) {
            Text(song.name, maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodyMedium, fontWeight = FontWeight.SemiBold)
            Text(
                listOf(song.artist, song.album).filter { it.isNotBlank() }.joinToString(" · "),
                Modifier.padding(top = 3.dp),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        Text(song.duration, style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

@Composable
internal fun SingerAlbumsSection(albums: List<SingerAlbum>, total: Int, onAlbumClick: (String) -> Unit) {
    if (albums.isEmpty()) return
    Column {
        SectionTitle("专辑", "共 $total 张")
        LazyRow(contentPadding = PaddingValues(horizontal = SingerPagePadding), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            items(albums, key = { it.mid }) { album ->
                Column(Modifier.width(120.dp).clickable(role = Role.Button) { onAlbumClick(album.mid) }) {
                    SingerCover(album.coverUrl, "${album.name}封面", Modifier.size(120.dp))
                    Text(album.name, Modifier.padding(top = 6.dp), maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodySmall, fontWeight = FontWeight.SemiBold)
                    Text(album.publishDate, maxLines = 1, style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            }
        }
    }
}

@Composable
internal fun SimilarSingerSection(singers: List<SimilarSinger>, onSingerClick: (SimilarSinger) -> Unit) {
    if (singers.isEmpty()) return
    Column {
        SectionTitle("相似歌手", "${singers.size} 位")
        LazyRow(contentPadding = PaddingValues(horizontal = SingerPagePadding), horizontalArrangement = Arrangement.spacedBy(14.dp)) {
            items(singers, key = { it.mid }) { singer ->
                Column(Modifier.width(84.dp).clickable(role = Role.Button) { onSingerClick(singer) }, horizontalAlignment = Alignment.CenterHorizontally) {
                    SingerCover(singer.imageUrl, "${singer.name}头像", Modifier.size(72.dp), CircleShape)
                    Text(singer.name, Modifier.padding(top = 6.dp), maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodySmall)
                }
            }
        }
    }
}

/** Covers load with the same Referer header as the other screens; loading and failure show a flat tile. */
@Composable
internal fun SingerCover(url: String, description: String, modifier: Modifier, shape: Shape = RoundedCornerShape(8.dp)) {
    val context = LocalContext.current
    val request = remember(url, context) { ImageRequest.Builder(context).data(url).crossfade(160).addHeader("Referer", "https://y.qq.com/").build() }
    AsyncImage(request, description, modifier.clip(shape), ColorPainter(MaterialTheme.colorScheme.surfaceContainerHigh), ColorPainter(MaterialTheme.colorScheme.surfaceContainerHigh), contentScale = ContentScale.Crop)
}
