/*
 * Renders the ranking page in Jetpack Compose from RankingViewModel's uiState. It picks a spinner,
 * an error panel or the song list from isLoading, ranking and errorMessage. A dropdown built from
 * uiState.catalog switches rankings by first scrolling the shared LazyListState to the top and
 * then calling select. The refresh button, the inline error text and the empty-catalog entry all
 * call retry. RankingList places RankingOverview and one RankingSongRow per song in a single list,
 * and a row tap passes the whole song list plus the tapped index to onSongClick.
 */
package com.lorlalor.ui.ranking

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
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ExpandMore
import androidx.compose.material.icons.rounded.Headphones
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material.icons.rounded.Schedule
import androidx.compose.material.icons.rounded.TrendingUp
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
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
import com.lorlalor.data.ranking.RankingDetail
import com.lorlalor.data.ranking.RankingSong
import com.lorlalor.ui.home.toPlayableTrack
import com.lorlalor.ui.player.SongActionButton
import java.util.Locale
import kotlinx.coroutines.launch

/**
 * 排行榜页面。榜单概览作为 LazyColumn 的首项，与歌曲列表一起滚动。
 */
@Composable
fun RankingScreen(
    onSongClick: (List<RankingSong>, Int) -> Unit,
    modifier: Modifier = Modifier,
    listState: LazyListState = rememberLazyListState(),
    viewModel: RankingViewModel = viewModel(),
) {
    // collectAsStateWithLifecycle only collects while the lifecycle is at least STARTED, so state
    // updates that arrive in the background are picked up on return.
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()
    // Drives the dropdown's expanded flag. Every menu action sets it back to false before doing
    // its work.
    var choosing by remember { mutableStateOf(false) }
    val coroutineScope = rememberCoroutineScope()
    // Keyed on Unit, so ensureLoaded runs once each time this screen enters composition, not on
    // every recomposition.
    LaunchedEffect(Unit) { viewModel.ensureLoaded() }
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.surface)
            .statusBarsPadding(),
    ) {
        // Total falls back to 0 while no ranking is loaded, which makes the header show the plain
        // subtitle without a count.
        RankingPageHeader(isLoading = uiState.isLoading, total = uiState.ranking?.total ?: 0)
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(modifier = Modifier.weight(1f)) {
                TextButton(onClick = { choosing = true }) {
                    // The label is the catalog entry whose id matches selectedId. With an empty
                    // catalog or no match, it falls back to the fixed "飙升榜" text.
                    val current = uiState.catalog.firstOrNull { it.id == uiState.selectedId }
                    Text(current?.title ?: "飙升榜")
                    Icon(Icons.Rounded.ExpandMore, contentDescription = null)
                }
                DropdownMenu(
                    expanded = choosing,
                    onDismissRequest = { choosing = false },
                ) {
                    uiState.catalog.forEach { ranking ->
                        DropdownMenuItem(
                            text = { Text(ranking.title) },
                            onClick = {
                                choosing = false
                                coroutineScope.launch {
                                    // The scroll is awaited before select runs. The same listState
                                    // is reused for the new ranking, so the new list starts at its
                                    // overview instead of at the old offset.
                                    listState.scrollToItem(0)
                                    viewModel.select(ranking.id)
                                }
                            },
                        )
                    }
                    // An empty catalog would leave the menu blank, so it gets a single entry that
                    // closes the menu and retries.
                    if (uiState.catalog.isEmpty()) {
                        DropdownMenuItem(
                            text = { Text("暂无榜单，点击重试") },
                            onClick = {
                                choosing = false
                                viewModel.retry()
                            },
                        )
                    }
                }
            }
            // Disabled while loading, so repeated taps cannot start another retry during a load.
            IconButton(onClick = { viewModel.retry() }, enabled = !uiState.isLoading) {
                Icon(Icons.Rounded.Refresh, contentDescription = "刷新")
            }
        }

        // The inline error button appears only when an older ranking is still on screen. Without a
        // ranking, the message goes to RankingError below instead, so it is never shown twice.
        uiState.errorMessage?.takeIf { uiState.ranking != null }?.let { message ->
            TextButton(onClick = { viewModel.retry() }) { Text(message) }
        }
        when {
            // Branch order matters here. The spinner shows only when there is nothing to display,
            // so a reload keeps the old list visible through the else branch. The error panel
            // covers the case of not loading and no ranking, and falls back to a default message
            // when errorMessage is null.
            uiState.isLoading && uiState.ranking == null -> RankingLoading()
            uiState.ranking == null -> RankingError(
                message = uiState.errorMessage ?: "排行榜暂时不可用",
                onRetry = { viewModel.retry() },
            )
            else -> RankingList(
                detail = uiState.ranking!!,
                state = listState,
                onSongClick = onSongClick,
                modifier = Modifier.weight(1f),
            )
        }
    }
}

/**
 * Page title with a one-line subtitle that reflects loading state and song count.
 */
@Composable
private fun RankingPageHeader(isLoading: Boolean, total: Int) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = RankingPagePadding, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = "排行榜",
                color = MaterialTheme.colorScheme.onSurface,
                style = MaterialTheme.typography.headlineMedium,
                fontWeight = FontWeight.Black,
            )
            // Loading takes priority over the count. For example, isLoading true with total 50
            // still shows the loading text.
            val subtitle = when {
                isLoading -> "正在获取最新榜单"
                total > 0 -> "实时热门单曲 · 共 $total 首"
                else -> "实时热门单曲"
            }
            Text(
                text = subtitle,
                modifier = Modifier.padding(top = 3.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

/**
 * Single scrolling list: the overview is item 0, followed by the songs in their given order.
 */
@Composable
private fun RankingList(
    detail: RankingDetail,
    state: LazyListState,
    onSongClick: (List<RankingSong>, Int) -> Unit,
    modifier: Modifier = Modifier,
) {
    // The 240 dp bottom padding lets the last rows scroll well above the bottom edge.
    LazyColumn(
        state = state,
        modifier = modifier.fillMaxWidth(),
        contentPadding = PaddingValues(bottom = 240.dp),
    ) {
        // A fixed string key that cannot collide with song keys, which always contain an index and
        // a colon.
        item(key = "ranking-overview") {
            RankingOverview(detail)
        }
        // Keys combine the index and the title, so two songs with the same title still get
        // distinct keys (for example "3:Song" and "7:Song"). A tap forwards detail.songs and the
        // row's index rather than the song alone.
        itemsIndexed(
            items = detail.songs,
            key = { index, song -> "$index:${song.title}" },
        ) { index, song ->
            RankingSongRow(song) { onSongClick(detail.songs, index) }
        }
    }
}

/**
 * Ranking title followed by an optional row of update time and listen count. Each part is hidden
 * when its data is missing.
 */
@Composable
fun RankingOverview(detail: RankingDetail) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = RankingPagePadding, end = RankingPagePadding, bottom = 12.dp),
    ) {
        Text(
            text = detail.title,
            color = MaterialTheme.colorScheme.onSurface,
            style = MaterialTheme.typography.headlineLarge,
            fontWeight = FontWeight.Black,
        )
        Row(
            modifier = Modifier.padding(top = 7.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The Spacer sits inside this branch, so a blank updateTime leaves no gap before the
            // listen count.
            if (detail.updateTime.isNotBlank()) {
                Icon(
                    Icons.Rounded.Schedule,
                    contentDescription = null,
                    modifier = Modifier.size(15.dp),
                    tint = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                Text(
                    text = "${detail.updateTime} 更新",
                    modifier = Modifier.padding(start = 4.dp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelMedium,
                )
                Spacer(Modifier.width(13.dp))
            }
            // Zero or negative counts hide the listen block entirely, so formatListenCount only
            // receives positive values here.
            if (detail.listenCount > 0L) {
                Icon(
                    Icons.Rounded.Headphones,
                    contentDescription = null,
                    modifier = Modifier.size(15.dp),
                    tint = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                Text(
                    text = "${detail.listenCount.formatListenCount()} 人听过",
                    modifier = Modifier.padding(start = 4.dp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelMedium,
                )
            }
        }
        Spacer(Modifier.height(10.dp))
    }
}

/**
 * One song row: a cover, a title and singer column, the trend label and an action button. The
 * whole row is clickable without a ripple.
 */
@Composable
fun RankingSongRow(song: RankingSong, onClick: () -> Unit) {
    val context = LocalContext.current
    // Any rank of 3 or below, including 0 or negatives, gets the larger 62 dp cover and the
    // titleMedium bold title. Other ranks get 54 dp and bodyLarge semibold.
    val isTopRank = song.rank <= 3
    val coverSize = if (isTopRank) 62.dp else 54.dp
    // Remembered per coverUrl and context, so recompositions reuse the same request. It crossfades
    // over 180 ms and sends a fixed Referer header with every cover fetch.
    val imageRequest = remember(song.coverUrl, context) {
        ImageRequest.Builder(context)
            .data(song.coverUrl)
            .crossfade(180)
            .addHeader("Referer", "https://y.qq.com/")
            .build()
    }
    val rowInteractionSource = remember { MutableInteractionSource() }
    // indication = null removes the visual press feedback, while Role.Button still reports the row
    // as a button to accessibility services.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 72.dp)
            .clickable(
                interactionSource = rowInteractionSource,
                indication = null,
                role = Role.Button,
                onClick = onClick,
            )
            .padding(horizontal = RankingPagePadding, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The placeholder and error painters share one flat colour, so a failed cover looks the
        // same as one still loading.
        AsyncImage(
            model = imageRequest,
            contentDescription = "${song.title}封面",
            modifier = Modifier
                .size(coverSize)
                .clip(RoundedCornerShape(8.dp)),
            placeholder = ColorPainter(MaterialTheme.colorScheme.surfaceContainerHigh),
            error = ColorPainter(MaterialTheme.colorScheme.surfaceContainerHigh),
            contentScale = ContentScale.Crop,
        )
        // weight(1f) lets the text column absorb the remaining width, so long titles and singers
        // ellipsize instead of pushing the trend and action button off the row.
        Column(
            modifier = Modifier
                .weight(1f)
                .padding(start = 13.dp, end = 8.dp),
        ) {
            Text(
                text = song.title,
                color = MaterialTheme.colorScheme.onSurface,
                style = if (isTopRank) {
                    MaterialTheme.typography.titleMedium
                } else {
                    MaterialTheme.typography.bodyLarge
                },
                fontWeight = if (isTopRank) FontWeight.Bold else FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Text(
                text = song.singer,
                modifier = Modifier.padding(top = 4.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        // RankingTrend returns without drawing anything for a blank trend, so rows without one
        // simply lose that slot.
        RankingTrend(song.trend)
        // SongActionButton gets its own converted track and handles its own taps, separate from
        // the row's onClick.
        SongActionButton(song.toPlayableTrack())
    }
}

/**
 * Trend label with an up-arrow icon. It is skipped entirely when the trimmed value is blank, for
 * example "  ".
 */
@Composable
private fun RankingTrend(value: String) {
    // The trimmed text is also what gets displayed, so surrounding whitespace never affects the
    // layout.
    val text = value.trim()
    if (text.isBlank()) return
    Row(
        horizontalArrangement = Arrangement.spacedBy(2.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            Icons.Rounded.TrendingUp,
            contentDescription = null,
            modifier = Modifier.size(14.dp),
            tint = MaterialTheme.colorScheme.secondary,
        )
        Text(
            text = text,
            color = MaterialTheme.colorScheme.secondary,
            style = MaterialTheme.typography.labelSmall,
            fontWeight = FontWeight.SemiBold,
        )
    }
}

/**
 * Centred spinner that fills the remaining space while the first ranking loads.
 */
@Composable
private fun RankingLoading() {
    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.Center,
    ) {
        CircularProgressIndicator(modifier = Modifier.size(30.dp))
    }
}

/**
 * Full-area failure panel: a fixed heading, the given message and a retry button that calls
 * onRetry.
 */
@Composable
private fun RankingError(message: String, onRetry: () -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = 32.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            text = "排行榜加载失败",
            color = MaterialTheme.colorScheme.onSurface,
            style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.Bold,
        )
        Text(
            text = message,
            modifier = Modifier.padding(top = 6.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
        )
        FilledTonalButton(onClick = onRetry, modifier = Modifier.padding(top = 16.dp)) {
            Text("重试")
        }
    }
}

/**
 * Shared horizontal inset for the header, overview and song rows, so their text lines up on the
 * left edge.
 */
private val RankingPagePadding = 20.dp

/** 将收听人数格式化为带亿/万单位的中文文本。 */
private fun Long.formatListenCount(): String = when {
    // 123_456_789 gives 1.23456789, shown as "1.2亿"; 12_345 gives "1.2万". The value is divided as
    // a Float, so large counts lose precision beyond the one decimal shown. A count that would
    // round up to "10000.0万" (99_999_500 and above) is shown in 亿 instead.
    // Locale.CHINA fixes the decimal separator as ".".
    this >= 99_999_500L -> "%.1f亿".format(Locale.CHINA, this / 100_000_000f)
    // Counts from 10_000 up to 99_999_499 use 万. Anything below 10_000 prints raw digits, so 9_999
    // gives "9999".
    this >= 10_000L -> "%.1f万".format(Locale.CHINA, this / 10_000f)
    else -> toString()
}
