/*
 * Lists recently played tracks. A header shows either the title or the selection count, along with
 * select, delete, finish and clear buttons. A selection is stored as historyKey strings, and an
 * effect drops keys whose tracks have left the history. Deleting a selection calls onDelete with
 * the matching tracks and takes effect immediately. Clearing the whole history first needs the
 * user to confirm in a dialog.
 */
package com.lorlalor.ui.history

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.saveable.listSaver
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.lorlalor.data.music.PlayableTrack
import com.lorlalor.playback.historyKey
import com.lorlalor.ui.player.SongActionButton

/** 最近播放：点按从这首开始播放，可多选删除或清空 */
@Composable
fun PlaybackHistoryScreen(
    history: List<PlayableTrack>,
    onPlay: (List<PlayableTrack>, Int) -> Unit,
    onClear: () -> Unit,
    onRemove: (PlayableTrack) -> Unit,
    onDelete: (Collection<PlayableTrack>) -> Unit,
    modifier: Modifier = Modifier
) {
    // The selection is saved through listSaver using the two converters, so it survives recreation
    // as a plain list of keys.
    val selectedKeys = rememberSaveable(saver = listSaver(SelectedKeysToList, SelectedKeysFromList), init = SelectedKeysInitializer)
    val isSelecting = rememberSaveable(init = SelectingStateInitializer)
    val showClearConfirmation = rememberSaveable(init = ShowClearConfirmationInitializer)
    // Keys whose tracks have left history drop out of the selection.
    LaunchedEffect(history) { selectedKeys.removeAll(MissingKeyFilter(history.mapTo(HashSet()) { it.historyKey() })) }

    Column(modifier.statusBarsPadding()) {
        Row(
            Modifier.fillMaxWidth().heightIn(min = 48.dp).padding(horizontal = 16.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // While selecting, the title becomes a live count. For example, three selected keys
            // give 已选 3 首.
            Text(if (isSelecting.value) "已选 ${selectedKeys.size} 首" else "最近播放", Modifier.weight(1f),
                style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
            if (isSelecting.value) {
                // Tracks are picked by filtering the history, so the callback gets them in history
                // order and any key without a track is skipped. There is no confirmation step
                // here, unlike clearing.
                TextButton(
                    onClick = {
                        onDelete(history.filter { it.historyKey() in selectedKeys })
                        selectedKeys.clear()
                        isSelecting.value = false
                    },
                    enabled = selectedKeys.isNotEmpty()
                ) { Text("删除") }
                TextButton(onClick = { selectedKeys.clear(); isSelecting.value = false }) { Text("完成") }
            } else if (history.isNotEmpty()) {
                TextButton(onClick = { isSelecting.value = true }) { Text("选择") }
                // This only raises the dialog; the history is cleared only from its confirm
                // button.
                TextButton(onClick = { showClearConfirmation.value = true }) { Text("清空") }
            }
        }
        // With an empty history and no selection in progress, the header shows only the title.
        if (history.isEmpty()) {
            Box(Modifier.fillMaxSize(), Alignment.Center) {
                Text("还没有播放记录", color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        } else {
            LazyColumn(contentPadding = PaddingValues(bottom = 160.dp)) {
                // Row keys come from HistoryItemKeyFormat applied to each index and track.
                // HistoryItemContent returns a function that is called with the item scope and the
                // index.
                items(history.size, HistoryItemKeyProvider(HistoryItemKeyFormat, history), HistoryItemContentTypeProvider(history)) { index ->
                    HistoryItemContent(history, selectedKeys, onRemove, isSelecting, onPlay, history)(this, index)
                }
            }
        }
    }
    if (showClearConfirmation.value) {
        // Dismissing and 取消 share DismissConfirmationAction. Confirming hands onClear the
        // selection holders together with the dialog flag.
        AlertDialog(
            onDismissRequest = DismissConfirmationAction(showClearConfirmation),
            confirmButton = {
                TextButton(onClick = ClearHistoryAction(onClear, selectedKeys, isSelecting, showClearConfirmation)) { Text("清空") }
            },
            dismissButton = { TextButton(onClick = DismissConfirmationAction(showClearConfirmation)) { Text("取消") } },
            title = { Text("清空播放记录？") }
        )
    }
}

/** 历史歌曲行：选择中显示勾选框，否则右侧为更多操作与移除 */
@Composable
internal fun HistoryTrackRow(
    track: PlayableTrack,
    isSelecting: Boolean,
    isSelected: Boolean,
    onItemClick: () -> Unit,
    onToggleSelection: () -> Unit,
    onRemove: () -> Unit
) {
    // While selecting, the row shows a checkbox and hides the trailing actions. A tap on the row
    // goes to onItemClick in either mode.
    ListItem(
        headlineContent = { Text(track.title, maxLines = 1, overflow = TextOverflow.Ellipsis, fontWeight = FontWeight.SemiBold) },
        supportingContent = { Text(track.artist, maxLines = 1, overflow = TextOverflow.Ellipsis) },
        leadingContent = if (isSelecting) ({ Checkbox(checked = isSelected, onCheckedChange = { onToggleSelection() }) }) else null,
        trailingContent = if (isSelecting) null else ({
            Row {
                SongActionButton(track)
                // Removes this one track straight away, with no confirmation.
                IconButton(onClick = onRemove) { Icon(Icons.Default.Close, "移除") }
            }
        }),
        modifier = Modifier.clickable(onClick = onItemClick)
    )
}
