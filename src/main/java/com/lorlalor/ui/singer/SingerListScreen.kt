/*
 * Shows a filterable, paged grid of singers driven by the view model's UI state. The screen asks
 * for the first load once, then watches the grid's last visible index so the load-more collector
 * can request further pages. The header button and the four filter rows each scroll the grid to
 * the top before passing the change to the view model. The body then shows one of four views: a
 * spinner, a full-screen error with retry, an empty message, or the grid with a footer for a
 * running page load or a page error.
 */
package com.lorlalor.ui.singer

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.lorlalor.data.singer.SingerFilterOption
import com.lorlalor.data.singer.SingerFilterOptions
import com.lorlalor.data.singer.SingerSummary
import kotlinx.coroutines.flow.distinctUntilChanged

/**
 * 歌手页：四行筛选（地区、性别、流派、字母）与分页加载的歌手网格。
 */
@Composable
fun SingerListScreen(
    onSingerClick: (SingerSummary) -> Unit,
    modifier: Modifier = Modifier,
    gridState: LazyGridState = rememberLazyGridState(),
    viewModel: SingerListViewModel = viewModel(),
) {
    // The State object itself, not just its value, goes to the load-more collector, so the
    // collector can read the current state whenever a new index arrives.
    val uiState = viewModel.uiState.collectAsStateWithLifecycle()
    // Read once per recomposition, so every branch below works from the same snapshot of the
    // state.
    val state = uiState.value
    val coroutineScope = rememberCoroutineScope()
    // Keyed on the scope and grid state, so the same action object is reused across recompositions
    // until either of them changes.
    val scrollToTop = remember(coroutineScope, gridState) { ScrollToTopAction(coroutineScope, gridState) }
    // Keyed on Unit, so it runs when the screen enters composition and not on later
    // recompositions.
    LaunchedEffect(Unit) { viewModel.ensureLoaded() }
    // Each new last visible index asks for the next page when it lies within five of the end.
    LaunchedEffect(gridState, viewModel) {
        snapshotFlow(SingerListLastVisibleIndex(gridState))
            .distinctUntilChanged()
            .collect(SingerListLoadMoreCollector(viewModel, uiState))
    }
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.surface)
            .statusBarsPadding(),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(start = SingerPagePadding, top = 14.dp, end = 8.dp, bottom = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(Modifier.weight(1f)) {
                Text("歌手", color = MaterialTheme.colorScheme.onSurface, style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.Black)
                // The total shows only after the first load; for example, a total of 4 reads "共 4
                // 位歌手", the text the activity test waits for.
                Text(
                    if (state.isInitialLoading) "正在获取歌手" else "共 ${state.total} 位歌手",
                    Modifier.padding(top = 3.dp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // The scroll is launched before the filters are cleared, so the new result list is
            // shown from its first row.
            TextButton(onClick = { scrollToTop(); viewModel.clearFilters() }) { Text("清除筛选") }
        }
        // Each row hands the chosen option's id to its select reference; the grid jumps back to the top.
        val selection = state.selection
        SingerFilterRow(SingerFilterOptions.areas, selection.areaId) { scrollToTop(); SelectAreaReference(viewModel)(it) }
        SingerFilterRow(SingerFilterOptions.sexes, selection.sexId) { scrollToTop(); SelectSexReference(viewModel)(it) }
        SingerFilterRow(SingerFilterOptions.genres, selection.genreId) { scrollToTop(); SelectGenreReference(viewModel)(it) }
        SingerFilterRow(SingerFilterOptions.letters, selection.letterId) { scrollToTop(); SelectLetterReference(viewModel)(it) }
        when {
            // The order of the cases matters: the spinner wins over everything else, and an error
            // fills the screen only when no singers are loaded. Once some singers exist, an error
            // moves to the grid footer.
            state.isInitialLoading -> SingerListMessage(Modifier.weight(1f)) { CircularProgressIndicator(modifier = Modifier.size(30.dp)) }
            state.singers.isEmpty() && state.errorMessage != null -> SingerListMessage(Modifier.weight(1f)) {
                Text(state.errorMessage, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
                FilledTonalButton(onClick = viewModel::retry, modifier = Modifier.padding(top = 16.dp)) { Text("重试") }
            }
            state.singers.isEmpty() -> SingerListMessage(Modifier.weight(1f)) {
                Text("没有符合条件的歌手", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
            }
            else -> {
                val singers = state.singers
                // Rebuilt only when the list or the click callback changes, so appending a page
                // makes a new item lambda, but other recompositions do not.
                val itemContent = remember(singers, onSingerClick) { SingerGridItemContent(singers, onSingerClick) }
                // Adaptive columns fit as many 96 dp cells as possible. For example, 360 dp minus
                // 24 dp of side padding leaves 336 dp, which gives 3 columns. The 240 dp bottom
                // padding lets the last row scroll above that space.
                LazyVerticalGrid(
                    columns = GridCells.Adaptive(minSize = 96.dp),
                    modifier = Modifier.weight(1f),
                    state = gridState,
                    contentPadding = PaddingValues(start = 12.dp, end = 12.dp, bottom = 240.dp),
                ) {
                    // Each mid is used as an item key, so mids must be unique within the list.
                    // Compose rejects duplicate keys, and stable keys keep item positions when a
                    // page is appended.
                    items(
                        count = singers.size,
                        key = { index -> singers[index].mid },
                        contentType = SingerGridContentType({ "singer" }, singers),
                    ) { index -> itemContent(this, index) }
                    // A running page load wins over an earlier error, so only one footer shows.
                    if (state.isLoadingMore) {
                        // maxLineSpan stretches the footer across the full row, whatever column
                        // count the adaptive grid chose.
                        item(key = "loading-more", span = { GridItemSpan(maxLineSpan) }) {
                            Box(Modifier.padding(20.dp), contentAlignment = Alignment.Center) { CircularProgressIndicator(modifier = Modifier.size(26.dp)) }
                        }
                    } else if (state.errorMessage != null) {
                        item(key = "load-more-error", span = { GridItemSpan(maxLineSpan) }) {
                            // The error text is itself the retry button, so the singers already
                            // loaded stay visible above it.
                            TextButton(onClick = viewModel::retry) { Text(state.errorMessage) }
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun SingerFilterRow(options: List<SingerFilterOption>, selectedId: Int, onSelect: (Int) -> Unit) {
    LazyRow(
        modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
        contentPadding = PaddingValues(horizontal = SingerPagePadding),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        items(options, key = { it.id }) { option ->
            val selected = option.id == selectedId
            // The selected flag drives both the semantics and the colour and weight changes. A tap
            // reports the option's id even if that option is already selected.
            Surface(
                selected = selected,
                onClick = { onSelect(option.id) },
                shape = CircleShape,
                color = if (selected) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.surfaceContainerHigh,
            ) {
                Text(
                    option.label,
                    Modifier.padding(horizontal = 14.dp, vertical = 7.dp),
                    style = MaterialTheme.typography.labelLarge,
                    fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium,
                )
            }
        }
    }
}

@Composable
private fun SingerListMessage(modifier: Modifier, content: @Composable () -> Unit) {
    // Fills the weighted space it is given and centres its content both ways, with 32 dp of side
    // padding for wrapped error text.
    Column(
        modifier.fillMaxWidth().padding(horizontal = 32.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) { content() }
}

@Composable
internal fun SingerGridItem(singer: SingerSummary, onClick: () -> Unit) {
    // The whole cell is one button-role click target. Long names are cut to a single ellipsised
    // line so every cell keeps the same height.
    Column(
        modifier = Modifier.fillMaxWidth().clickable(role = Role.Button, onClick = onClick).padding(vertical = 10.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The content description is the singer's name followed by "头像", so screen readers
        // announce whose avatar it is.
        SingerCover(singer.imageUrl, "${singer.name}头像", Modifier.size(80.dp), CircleShape)
        Text(
            singer.name,
            Modifier.padding(top = 8.dp, start = 4.dp, end = 4.dp),
            color = MaterialTheme.colorScheme.onSurface,
            style = MaterialTheme.typography.bodyMedium,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        Text(singer.areaLabel, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
    }
}

/**
 * Shared start inset for the header and the filter chips, so both line up along one left edge.
 */
internal val SingerPagePadding = 20.dp
