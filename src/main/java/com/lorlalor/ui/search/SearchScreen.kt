/*
 * Shows a search page whose content comes entirely from the view model's state: a header with the
 * query field, a scrollable row of category tabs, and a body picked from that state. Discovery
 * chips and the header both go through one submit lambda, which passes a keyword to the view model
 * (the header passes null), hides the keyboard and clears focus. Three effects handle side work: a
 * one-time focus request, a scroll back to the top when a fresh search starts, and endless
 * scrolling that calls loadMore near the end of the list. The file ends with helpers that format
 * durations and counts for display.
 */
package com.lorlalor.ui.search

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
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
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.LocalRippleConfiguration
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ScrollableTabRow
import androidx.compose.material3.Surface
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRowDefaults
import androidx.compose.material3.TabRowDefaults.tabIndicatorOffset
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.painter.ColorPainter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import coil.request.ImageRequest
import com.lorlalor.data.search.SearchCategory
import com.lorlalor.data.search.SearchMedia
import com.lorlalor.data.search.SearchSong
import com.lorlalor.ui.home.toPlayableTrack
import com.lorlalor.ui.player.SongActionButton
import java.util.Locale
import kotlinx.coroutines.flow.distinctUntilChanged

/**
 * Shared horizontal inset used by the header, media rows and song rows, so their text lines up on
 * the same edges.
 */
internal val SearchPagePadding = 20.dp
internal val HotKeywords = listOf("隔岸", "晴天", "周杰伦", "后来", "起风了", "孤勇者", "夜曲", "如果当时")

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SearchScreen(
    onSongClick: (List<SearchSong>, Int) -> Unit,
    onMediaClick: (SearchCategory, SearchMedia) -> Unit,
    modifier: Modifier = Modifier,
    listState: LazyListState = rememberLazyListState(),
    viewModel: SearchViewModel = viewModel()
) {
    // collectAsStateWithLifecycle stops collecting while the lifecycle is below STARTED, and each
    // new state recomposes every branch below.
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()
    val requester = remember { FocusRequester() }
    val keyboard = LocalSoftwareKeyboardController.current
    val focusManager = LocalFocusManager.current
    // A null keyword is passed straight through to submit; hiding the keyboard and clearing focus
    // afterwards keeps the soft keyboard from covering the results.
    val submitSearch = { keyword: String? ->
        viewModel.submit(keyword)
        keyboard?.hide()
        focusManager.clearFocus()
    }
    // Saved through configuration changes, so a rotation does not focus the field and reopen the
    // keyboard a second time.
    var hasRequestedFocus by rememberSaveable { mutableStateOf(false) }
    // Keyed on Unit, so it runs once when the screen enters composition; it skips the focus
    // request when results already exist, so returning to them does not pop up the keyboard.
    LaunchedEffect(Unit) {
        if (!hasRequestedFocus && !uiState.hasSearched) requester.requestFocus()
        hasRequestedFocus = true
    }
    // Runs whenever the submitted keyword or the category changes, but scrolls only while the
    // initial load is in progress, so a new search or tab switch starts at the top.
    LaunchedEffect(uiState.submittedKeyword, uiState.category) {
        if (uiState.isInitialLoading) listState.scrollToItem(0)
    }
    // The keys restart the collector when the count, end flag or initial-load flag change, so the
    // lambda below reads up-to-date values instead of those captured at launch.
    LaunchedEffect(listState, uiState.resultCount, uiState.endReached, uiState.isInitialLoading) {
        if (uiState.resultCount == 0 || uiState.isInitialLoading || uiState.isLoadingMore || uiState.endReached) return@LaunchedEffect
        // distinctUntilChanged keeps small scrolls within the same last row from calling loadMore
        // again. With 20 results, rows 1 to 20 are results and loadMore fires once row 20 becomes
        // visible.
        snapshotFlow { listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: 0 }
            .distinctUntilChanged()
            .collect { lastVisible ->
                // The summary row sits at index 0, so index resultCount is the last result row.
                if (lastVisible >= uiState.resultCount) viewModel.loadMore()
            }
    }
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.surface)
            .statusBarsPadding()
    ) {
        // Typing and clearing go straight to the view model; the search action submits with a null
        // keyword.
        SearchHeader(uiState.query, requester, viewModel::updateQuery, viewModel::clearQuery) { submitSearch(null) }
        // The selected tab index is the category's ordinal, which matches the order in which the
        // tabs are built from SearchCategory.entries below. The indicator is narrowed to the
        // label's content width and placed at the bottom center, so the underline spans the text
        // rather than the whole tab.
        ScrollableTabRow(
            selectedTabIndex = uiState.category.ordinal,
            containerColor = MaterialTheme.colorScheme.surface,
            edgePadding = 12.dp,
            indicator = { tabPositions ->
                val indicatorPosition = tabPositions[uiState.category.ordinal]
                TabRowDefaults.SecondaryIndicator(
                    modifier = Modifier
                        .tabIndicatorOffset(indicatorPosition)
                        .wrapContentSize(Alignment.BottomCenter, unbounded = false)
                        .width(indicatorPosition.contentWidth)
                )
            }
        ) {
            // Providing a null ripple configuration turns off the ripple on every tab inside this
            // block.
            CompositionLocalProvider(LocalRippleConfiguration provides null) {
                SearchCategory.entries.forEach { category ->
                    Tab(
                        selected = uiState.category == category,
                        onClick = { viewModel.selectCategory(category) },
                        text = {
                            Text(
                                text = category.label,
                                fontWeight = if (uiState.category == category) FontWeight.Bold else FontWeight.Medium,
                                maxLines = 1
                            )
                        }
                    )
                }
            }
        }
        when {
            // Order matters: discovery before any search, then the spinner, then an error only
            // when there are no results (with results, an error becomes the retry row inside the
            // list), then the empty message. Each branch gets weight(1f) so it fills the height
            // left under the tabs.
            !uiState.hasSearched -> SearchDiscovery(uiState.history, submitSearch, viewModel::clearHistory, Modifier.weight(1f))
            uiState.isInitialLoading -> SearchLoading(Modifier.weight(1f))
            uiState.resultCount == 0 && uiState.errorMessage != null -> SearchMessage("搜索失败", uiState.errorMessage.orEmpty(), "重新搜索", viewModel::retry, Modifier.weight(1f))
            uiState.resultCount == 0 -> SearchMessage("没有找到相关${uiState.category.label}", "换一个关键词试试", "清空搜索", viewModel::clearQuery, Modifier.weight(1f))
            else -> SearchResultList(uiState, listState, viewModel::retry, onSongClick, { onMediaClick(uiState.category, it) }, Modifier.weight(1f))
        }
    }
}

/**
 * Stateless header: the caller owns the query text. The keyboard Search action and the round
 * button both call onSearch and then hide the keyboard and clear focus, and the clear icon appears
 * only while the query is not empty. The field carries the screen's FocusRequester, which is how
 * the first-time focus effect reaches it.
 */
@Composable
private fun SearchHeader(
    query: String,
    requester: FocusRequester,
    onQueryChange: (String) -> Unit,
    onClear: () -> Unit,
    onSearch: () -> Unit
) {
    val keyboard = LocalSoftwareKeyboardController.current
    val focusManager = LocalFocusManager.current
    Column(Modifier.fillMaxWidth().padding(start = SearchPagePadding, top = 14.dp, end = SearchPagePadding, bottom = 12.dp)) {
        Text("搜索", color = MaterialTheme.colorScheme.onSurface, style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.Black)
        Row(
            modifier = Modifier.fillMaxWidth().padding(top = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            TextField(
                value = query,
                onValueChange = onQueryChange,
                singleLine = true,
                textStyle = MaterialTheme.typography.bodyLarge,
                placeholder = { Text("搜索") },
                leadingIcon = null,
                trailingIcon = if (query.isNotEmpty()) {
                    { IconButton(onClick = onClear) { Icon(Icons.Default.Clear, contentDescription = null) } }
                } else null,
                modifier = Modifier.weight(1f).heightIn(min = 54.dp).focusRequester(requester),
                shape = CircleShape,
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                keyboardActions = KeyboardActions(onSearch = { onSearch(); keyboard?.hide(); focusManager.clearFocus() }),
                colors = TextFieldDefaults.colors(
                    focusedContainerColor = MaterialTheme.colorScheme.surfaceContainerHigh,
                    unfocusedContainerColor = MaterialTheme.colorScheme.surfaceContainerHigh,
                    focusedIndicatorColor = Color.Transparent,
                    unfocusedIndicatorColor = Color.Transparent,
                    cursorColor = MaterialTheme.colorScheme.primary
                )
            )
            FilledIconButton(
                onClick = { onSearch(); keyboard?.hide(); focusManager.clearFocus() },
                modifier = Modifier.size(54.dp),
                shape = CircleShape
            ) { Icon(Icons.Default.Search, contentDescription = null) }
        }
    }
}

/**
 * The hot-search title and keyword row are always shown; the history title and row are added only
 * when there is history. Fixed string keys keep each section's item identity stable across
 * recompositions, and the 240dp bottom padding lets the last rows scroll well clear of the bottom
 * edge.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun SearchDiscovery(history: List<String>, onKeyword: (String) -> Unit, onClearHistory: () -> Unit, modifier: Modifier = Modifier) {
    LazyColumn(modifier.fillMaxWidth(), contentPadding = PaddingValues(bottom = 240.dp)) {
        item(key = "hot-title") { SectionTitle("热门搜索") }
        item(key = "hot-keywords") { KeywordRowItem(onKeyword) }
        if (history.isNotEmpty()) {
            item(key = "history-title") { ClearHistoryHeader(onClearHistory) }
            // The row builder is called and then invoked with this item scope.
            item(key = "history-keywords") { SearchDiscoveryHistoryRow(history, onKeyword)(this) }
        }
    }
}

/**
 * Item layout: the summary row at index 0, then either songs or media depending on the category,
 * then at most one trailing row. That trailing row is a spinner while more results load, or a
 * retry row when an error is set. SearchScreen's endless-scroll check counts on the summary row
 * sitting at index 0. The list state comes from the caller, so SearchScreen's scroll effects watch
 * this same list.
 */
@Composable
private fun SearchResultList(
    uiState: SearchUiState,
    listState: LazyListState,
    onRetry: () -> Unit,
    onSongClick: (List<SearchSong>, Int) -> Unit,
    onMediaClick: (SearchMedia) -> Unit,
    modifier: Modifier = Modifier
) {
    LazyColumn(modifier.fillMaxWidth(), state = listState, contentPadding = PaddingValues(bottom = 240.dp)) {
        item(key = "result-summary") { SearchResultHeader(uiState)(this) }
        if (uiState.category == SearchCategory.SONG) {
            // Keys are the songs' stable keys, and LazyColumn rejects duplicate keys, so they must
            // be unique within one result list. The click hands over the whole list plus the tapped
            // index.
            items(uiState.songs.size, key = SearchResultSongKeyMapper(uiState)) { index ->
                SearchResultSongItem(uiState, onSongClick)(this, index)
            }
        } else {
            // Tapping a row passes only the item; SearchScreen pairs it with the current category
            // before calling onMediaClick.
            items(items = uiState.media, key = SearchResultMediaKey) { item ->
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable(role = Role.Button, onClick = SearchResultMediaClick(onMediaClick, item))
                        .padding(horizontal = SearchPagePadding, vertical = 9.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(item.title, Modifier.weight(1f), color = MaterialTheme.colorScheme.onSurface, style = MaterialTheme.typography.bodyLarge, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    Text(uiState.category.label, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelMedium)
                }
            }
        }
        when {
            // When a load is running and an error is also set, the spinner wins and the retry row
            // is hidden.
            uiState.isLoadingMore -> item(key = "loading-more") {
                Box(Modifier.fillMaxWidth().padding(24.dp), contentAlignment = Alignment.Center) { CircularProgressIndicator(modifier = Modifier.size(30.dp)) }
            }
            uiState.errorMessage != null -> item(key = "load-more-error") { SearchResultRetryItem(onRetry)(this) }
        }
    }
}

@Composable
private fun SectionTitle(title: String, modifier: Modifier = Modifier) {
    Text(title, modifier, color = MaterialTheme.colorScheme.onSurface, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Black)
}

/**
 * Surface with onClick supplies the click handling and a pill-shaped background for one keyword.
 */
@Composable
internal fun KeywordChip(keyword: String, onClick: () -> Unit) {
    Surface(onClick = onClick, shape = CircleShape, color = MaterialTheme.colorScheme.surfaceContainerHigh, contentColor = MaterialTheme.colorScheme.onSurface) {
        Text(keyword, Modifier.padding(horizontal = 16.dp, vertical = 10.dp), style = MaterialTheme.typography.bodyMedium, fontWeight = FontWeight.Medium, maxLines = 1)
    }
}

/**
 * The remembered image request is rebuilt only when the cover URL or the context changes; each
 * request adds a Referer header and a 180ms crossfade. Using the same flat color for the
 * placeholder and the error image makes a failed cover look the same as one still loading. The row
 * is clickable with indication set to null, so a tap shows no ripple.
 */
@Composable
internal fun SearchSongRow(song: SearchSong, onClick: () -> Unit) {
    val context = LocalContext.current
    val imageRequest = remember(song.coverUrl, context) {
        ImageRequest.Builder(context).data(song.coverUrl).crossfade(180).addHeader("Referer", "https://y.qq.com/").build()
    }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 78.dp)
            .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null, role = Role.Button, onClick = onClick)
            .padding(horizontal = SearchPagePadding, vertical = 9.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        AsyncImage(
            model = imageRequest,
            contentDescription = "${song.title}封面",
            placeholder = ColorPainter(MaterialTheme.colorScheme.surfaceContainerHigh),
            error = ColorPainter(MaterialTheme.colorScheme.surfaceContainerHigh),
            modifier = Modifier.size(58.dp).clip(RoundedCornerShape(8.dp)),
            contentScale = ContentScale.Crop
        )
        Column(Modifier.weight(1f).padding(start = 13.dp, end = 10.dp)) {
            Text(song.title, color = MaterialTheme.colorScheme.onSurface, style = MaterialTheme.typography.bodyLarge, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Row(Modifier.padding(top = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                // weight(1f, fill = false) lets the singer shrink and ellipsize when space is
                // short, but it never takes more room than its text needs. When an album is
                // present, the album's plain weight(1f) takes the remaining width. With a blank
                // album, the separator and the album are left out and the singer uses the row
                // alone.
                Text(song.singer, Modifier.weight(1f, fill = false), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
                if (song.album.isNotBlank()) {
                    Spacer(Modifier.width(7.dp)); Text("·", color = MaterialTheme.colorScheme.outline, style = MaterialTheme.typography.bodySmall); Spacer(Modifier.width(7.dp))
                    Text(song.album, Modifier.weight(1f), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
            }
        }
        // Blank for zero or negative durations, so songs with unknown length show no time.
        Text(formatDuration(song.durationSeconds), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelMedium)
        // The song is converted to a playable track for the action button at the end of the row.
        SongActionButton(song.toPlayableTrack())
    }
}

@Composable
private fun SearchLoading(modifier: Modifier = Modifier) {
    Box(modifier.fillMaxWidth(), contentAlignment = Alignment.Center) { CircularProgressIndicator(modifier = Modifier.size(30.dp)) }
}

/**
 * One layout serves both the failure and the empty-result cases, and only the texts and the action
 * differ.
 */
@Composable
private fun SearchMessage(title: String, message: String, actionLabel: String, onAction: () -> Unit, modifier: Modifier = Modifier) {
    Column(modifier.fillMaxWidth().padding(horizontal = 32.dp), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Center) {
        Text(title, color = MaterialTheme.colorScheme.onSurface, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
        Text(message, Modifier.padding(top = 6.dp), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
        FilledTonalButton(onClick = onAction, modifier = Modifier.padding(top = 16.dp)) { Text(actionLabel) }
    }
}

/**
 * Minutes and zero-padded seconds: 245 becomes "4:05" and 0 becomes an empty string. Minutes are
 * not wrapped into hours, so 3700 becomes "61:40".
 */
private fun formatDuration(seconds: Int): String = if (seconds <= 0) "" else String.format(Locale.CHINA, "%d:%02d", seconds / 60, seconds % 60)
/**
 * Values of 10,000 and up are shown in units of 万 with one decimal: 12345 becomes "1.2万", while
 * 9999 stays "9999". Locale.CHINA keeps the decimal point as "." whatever the device locale is.
 */
internal fun formatCount(value: Int): String = if (value >= 10_000) String.format(Locale.CHINA, "%.1f万", value / 10_000f) else value.toString()
