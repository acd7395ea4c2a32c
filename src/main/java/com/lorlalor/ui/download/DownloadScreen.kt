/*
 * Shows download tasks in two tabs. One tab holds tasks whose status is COMPLETED and the other
 * holds every other status. A header row shows free space and the select, retry and clear buttons,
 * a lazy list draws each row through DownloadItemContent, and a confirmation dialog acts on any
 * deletion. The header, the rows and the dialog share saveable state holders. A non-empty
 * pendingDelete opens the dialog, while clearingList and deletingDownloaded are set alongside it
 * to pick its wording. Export needs exportTaskId to be set before the document picker launches,
 * because the picker's result callback reads that id and then resets it.
 */
package com.lorlalor.ui.download

import android.text.format.Formatter
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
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
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.lorlalor.data.download.DownloadStatus
import com.lorlalor.data.download.DownloadTask
import kotlinx.coroutines.launch

/** 下载管理：正在下载 / 已下载两个标签页，可多选删除、导出与分享 */
@Composable
fun DownloadScreen(
    tasks: List<DownloadTask>,
    loading: Boolean,
    onPlay: (List<DownloadTask>, Int) -> Unit,
    onDelete: (Collection<String>) -> Unit,
    onRetry: (Collection<String>) -> Unit,
    onPause: (String) -> Unit,
    onResume: (String) -> Unit,
    onRefresh: () -> Unit,
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current
    // The export coroutine runs in this composition-bound scope, so leaving the screen cancels an
    // export that is still running.
    val scope = rememberCoroutineScope()
    val selectedTab = rememberSaveable(init = SelectedTabState)
    // This flag makes the automatic tab choice below happen at most once, and it survives
    // recreation along with the other saveable holders.
    val initialTabSelected = rememberSaveable(init = InitialTabSelectedState)
    val isSelecting = rememberSaveable(init = IsSelectingState)
    // Holds task ids, the same values that go into pendingDelete and that the pruning effect
    // compares against.
    val selectedKeys = rememberSaveable(saver = SelectedDownloadSaver, init = SelectedKeysState)
    // The ids waiting for confirmation; while the list is non-empty the dialog is shown.
    val pendingDelete = rememberSaveable(init = PendingDeleteState)
    val clearingList = rememberSaveable(init = ClearingListState)
    val deletingDownloaded = rememberSaveable(init = DeletingDownloadedState)
    val exportTaskId = rememberSaveable(init = ExportTaskIdState)
    // The id picked for export is read and then reset to null before anything else happens, so a
    // cancelled picker still clears it.
    val exporter = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("audio/*")) { uri ->
        val id = exportTaskId.value
        exportTaskId.value = null
        // A null uri means the user backed out of the document picker, so nothing is written.
        if (uri != null && id != null) scope.launch { exportDownloadTask(context, id, uri) }
    }
    // Asks for a reload once each time the screen enters composition.
    LaunchedEffect(Unit) { onRefresh() }
    // Once the saved tasks have loaded, the page opens on 已下载 when nothing is left to download.
    LaunchedEffect(loading) {
        // The flag is set even when the tab stays unchanged, so later loading cycles never move
        // the user. For example, tasks [COMPLETED, COMPLETED] open 已下载, while [COMPLETED, FAILED]
        // or an empty list leave the tab as it was.
        if (loading || initialTabSelected.value) return@LaunchedEffect
        initialTabSelected.value = true
        if (tasks.isNotEmpty() && tasks.all { it.status == DownloadStatus.COMPLETED }) selectedTab.value = DownloadTab.Downloaded
    }
    // Ids of tasks that are gone drop out of the selection.
    LaunchedEffect(tasks) { selectedKeys.removeAll(NotAvailableFilter(tasks.mapTo(HashSet()) { it.id })) }
    val downloaded = selectedTab.value == DownloadTab.Downloaded
    // Failed, paused and queued tasks all land on the 正在下载 tab; only COMPLETED ones count as
    // downloaded.
    val visible = tasks.filter { (it.status == DownloadStatus.COMPLETED) == downloaded }

    Column(modifier.statusBarsPadding()) {
        // The tab index comes from the enum ordinal, so the order of DownloadTab.entries must
        // match the order of the tabs.
        TabRow(selectedTabIndex = selectedTab.value.ordinal) {
            // Switching tabs clears the selection and leaves selection mode, so ids picked on one
            // tab cannot be deleted from the other.
            DownloadTab.entries.forEach { tab ->
                Tab(
                    selected = selectedTab.value == tab,
                    onClick = { selectedTab.value = tab; selectedKeys.clear(); isSelecting.value = false },
                    text = { Text(tab.label) }
                )
            }
        }
        Row(
            Modifier.fillMaxWidth().heightIn(min = 48.dp).padding(horizontal = 16.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Free space is read again on every recomposition of this row.
            Text("剩余空间 " + Formatter.formatFileSize(context, freeSpaceBytes(context)), Modifier.weight(1f),
                color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
            if (isSelecting.value) {
                // Copies the current selection into pendingDelete instead of deleting straight
                // away. With clearingList false the dialog title counts the selected songs, and
                // the current tab decides the warning text.
                TextButton(
                    onClick = {
                        pendingDelete.value = selectedKeys.toList()
                        clearingList.value = false
                        deletingDownloaded.value = downloaded
                    },
                    enabled = selectedKeys.isNotEmpty()
                ) { Text("删除") }
                TextButton(onClick = { selectedKeys.clear(); isSelecting.value = false }) { Text("完成") }
            } else if (visible.isNotEmpty()) {
                // Only ids from the visible tab are taken, and the downloaded tab holds only
                // COMPLETED tasks, so 全部重试 can appear only on the downloading tab.
                val failed = visible.filter { it.status == DownloadStatus.FAILED }.map { it.id }
                if (failed.isNotEmpty()) TextButton(onClick = { onRetry(failed) }) { Text("全部重试") }
                TextButton(onClick = { isSelecting.value = true }) { Text("选择") }
                // Clearing queues every visible id, not just the selected ones, and sets
                // clearingList so the dialog asks about the whole list.
                TextButton(
                    onClick = {
                        pendingDelete.value = visible.map { it.id }
                        clearingList.value = true
                        deletingDownloaded.value = downloaded
                    }
                ) { Text("清空") }
            }
        }
        when {
            // The loading check comes first, so the empty message never flashes while tasks are
            // still being read.
            loading -> Box(Modifier.fillMaxSize(), Alignment.Center) { CircularProgressIndicator() }
            visible.isEmpty() -> Box(Modifier.fillMaxSize(), Alignment.Center) {
                Text(if (downloaded) "还没有下载的歌曲" else "没有正在下载的歌曲", color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            else -> LazyColumn(contentPadding = PaddingValues(bottom = 160.dp)) {
                // Keys and content types come from helpers over visible. DownloadItemContent
                // returns a function that is called with the item scope and the row index.
                items(visible.size, IndexedItemKey(TaskIdKey, visible), IndexedItemContentType(visible)) { index ->
                    DownloadItemContent(
                        visible, selectedKeys, pendingDelete, clearingList, deletingDownloaded, isSelecting,
                        onPause, onResume, onPlay, visible, exporter, context, exportTaskId, scope
                    )(this, index)
                }
            }
        }
    }
    // Both dismissing and 取消 go through ClearPendingAction, while confirming goes through
    // RemoveSelectedAction with the delete callback and the selection holders.
    if (pendingDelete.value.isNotEmpty()) {
        AlertDialog(
            onDismissRequest = ClearPendingAction(pendingDelete),
            confirmButton = {
                TextButton(onClick = RemoveSelectedAction(onDelete, selectedKeys, pendingDelete, isSelecting)) {
                    // The confirm label is built from clearingList, so it follows the same choice
                    // as the dialog title.
                    ConfirmDeleteLabel(clearingList)(this)
                }
            },
            dismissButton = { TextButton(onClick = ClearPendingAction(pendingDelete)) { Text("取消") } },
            title = { Text(if (clearingList.value) "清空列表？" else "删除 ${pendingDelete.value.size} 首？") },
            text = { Text(if (deletingDownloaded.value) "下载的文件会一并删除。" else "未完成的下载会被取消。") }
        )
    }
}

/** 已下载行：点按播放，更多菜单里导出、分享、删除 */
@Composable
internal fun DownloadedRow(
    task: DownloadTask,
    selecting: Boolean,
    selected: Boolean,
    onSelect: () -> Unit,
    onToggleSelection: () -> Unit,
    onSingleDelete: () -> Unit,
    onExport: () -> Unit,
    onShare: () -> Unit
) {
    // The menu flag uses plain remember, so an open menu does not survive recreation.
    val more = remember { mutableStateOf(false) }
    // While selecting, the row shows a checkbox and hides the menu. A tap anywhere on the row
    // still calls onSelect, which leaves it to the caller to decide between selecting and playing.
    ListItem(
        headlineContent = { Text(task.track.title, maxLines = 1, overflow = TextOverflow.Ellipsis, fontWeight = FontWeight.SemiBold) },
        supportingContent = {
            Text(task.track.artist + " · " + Formatter.formatFileSize(LocalContext.current, task.bytesTotal), maxLines = 1, overflow = TextOverflow.Ellipsis)
        },
        leadingContent = if (selecting) ({ Checkbox(checked = selected, onCheckedChange = { onToggleSelection() }) }) else null,
        trailingContent = if (selecting) null else ({
            Box {
                IconButton(onClick = { more.value = true }) { Icon(Icons.Default.MoreVert, "更多") }
                DropdownMenu(expanded = more.value, onDismissRequest = { more.value = false }) {
                    // Each menu action is wrapped together with the expanded flag.
                    DropdownMenuItem(text = { Text("导出歌曲") }, onClick = ExportMenuItemClick(onExport, more))
                    DropdownMenuItem(text = { Text("分享") }, onClick = ShareMenuItemClick(onShare, more))
                    DropdownMenuItem(text = { Text("删除") }, onClick = DeleteMenuItemClick(onSingleDelete, more))
                }
            }
        }),
        modifier = Modifier.clickable(onClick = onSelect)
    )
}

/** 下载中行：进度与状态，右侧暂停/继续与删除 */
@Composable
internal fun DownloadingRow(
    task: DownloadTask,
    selecting: Boolean,
    selected: Boolean,
    onSelect: () -> Unit,
    onToggleSelection: () -> Unit,
    onToggle: () -> Unit,
    onSingleDelete: () -> Unit
) {
    // Needed to format the byte counts in the status line.
    val context = LocalContext.current
    ListItem(
        headlineContent = { Text(task.track.title, maxLines = 1, overflow = TextOverflow.Ellipsis, fontWeight = FontWeight.SemiBold) },
        supportingContent = {
            Column {
                // An unknown size shows an empty bar rather than a made-up share.
                LinearProgressIndicator(
                    progress = if (task.progress < 0f) ZeroProgress else ({ task.progress }),
                    modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp)
                )
                // Queued and paused tasks show a word, and failed tasks show their own message.
                // Every other status shows done / total, with a negative total clamped to 0 so an
                // unknown size reads as zero.
                Text(
                    when (task.status) {
                        DownloadStatus.QUEUED -> "等待中"
                        DownloadStatus.PAUSED -> "已暂停"
                        DownloadStatus.FAILED -> task.message
                        else -> Formatter.formatFileSize(context, task.bytesDone) + " / " + Formatter.formatFileSize(context, task.bytesTotal.coerceAtLeast(0L))
                    },
                    maxLines = 1, overflow = TextOverflow.Ellipsis
                )
            }
        },
        leadingContent = if (selecting) ({ Checkbox(checked = selected, onCheckedChange = { onToggleSelection() }) }) else null,
        trailingContent = if (selecting) null else ({
            Row {
                IconButton(onClick = onToggle) {
                    when {
                        // isActive is checked before FAILED. The icon only reflects the state;
                        // onToggle handles every case alike.
                        task.isActive -> Icon(Icons.Default.Pause, "暂停")
                        task.status == DownloadStatus.FAILED -> Icon(Icons.Default.Refresh, "重试")
                        else -> Icon(Icons.Default.PlayArrow, "继续")
                    }
                }
                // A single delete is passed straight to the callback, which the parent wires up.
                IconButton(onClick = onSingleDelete) { Icon(Icons.Default.Delete, "删除") }
            }
        }),
        modifier = Modifier.clickable(onClick = onSelect)
    )
}
