/*
 * Shows the user's playlists or one playlist's tracks, chosen by a saved id of the open playlist
 * that is looked up in the incoming LibraryState on every recomposition. The top bar, the keyed
 * content area and two dialogs all read and write the same four saveable states, so a tap in one
 * place is seen by the others on the next recomposition. Both the bar's back arrow and system back
 * clear an open playlist before the screen's own onBack is reached. Track rows either start
 * playback from their index or ask the view model to remove one song from the open playlist.
 */
package com.lorlalor.ui.library

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material.icons.filled.RemoveCircleOutline
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.lorlalor.data.library.LibraryState
import com.lorlalor.data.library.LibraryViewModel
import com.lorlalor.data.library.UserPlaylist
import com.lorlalor.data.music.PlayableTrack

/** 我的音乐：歌单列表与歌单详情 */
@Composable
fun LibraryScreen(
    state: LibraryState,
    model: LibraryViewModel,
    onBack: () -> Unit,
    onPlay: (List<PlayableTrack>, Int) -> Unit
) {
    // The open playlist's id, or null while the playlist list is shown; because it is saveable it
    // survives activity recreation.
    val selected = rememberSaveable(init = SelectedStateFactory)
    // Besides the two cases noted, null means no name dialog is on screen, since the dialog below
    // is only built inside editing.value?.let.
    val editing = rememberSaveable(init = EditingStateFactory) // "" = 新建，非空 = 重命名的歌单 id
    val name = rememberSaveable(init = NameStateFactory)
    // Drives the delete confirmation, which is shown only while a playlist is also open, so
    // setting it from the list view shows nothing.
    val deleting = rememberSaveable(init = DeletingStateFactory)
    // One holder serves every key passed to SaveableStateProvider below, storing separate state
    // per key value.
    val holder = rememberSaveableStateHolder()
    // If selected holds an id that is no longer in state.playlists, this is null and the list view
    // appears while selected stays set. For example, with selected = "x" and no playlist "x", the
    // title reads 我的音乐 and the first back press only clears selected.
    val playlist = state.playlists.find { it.id == selected.value }

    Column(Modifier.fillMaxSize().statusBarsPadding()) {
        // The back arrow clears the selection when one exists and calls onBack only when none is
        // set, matching the BackHandler below.
        UtilityTopBar(
            title = playlist?.name ?: "我的音乐",
            onBack = { if (selected.value != null) selected.value = null else onBack() }
        ) {
            // The add button appears only in the list view, and rename and delete only in a detail
            // view.
            if (playlist == null) {
                IconButton(onClick = ResetEditingAction(editing, name)) {
                    Icon(Icons.Default.Add, "新建歌单")
                }
            } else if (playlist.id != "favorites") {
                IconButton(onClick = EditPlaylistAction(playlist, editing, name)) {
                    Icon(Icons.Default.Edit, "重命名")
                }
                IconButton(onClick = ShowDeleteAction(deleting)) {
                    Icon(Icons.Default.Delete, "删除")
                }
            }
        }
        // key: 两种视图切换时各自保留列表状态
        holder.SaveableStateProvider(selected.value ?: "playlists") {
            // Branch order matters: loading is tested first, so the spinner replaces both views
            // even with a playlist open, and the empty-tracks message is chosen before the detail
            // list is built.
            when {
                state.loading -> Box(Modifier.fillMaxSize(), Alignment.Center) {
                    CircularProgressIndicator()
                }
                playlist == null -> LazyColumn(
                    contentPadding = PaddingValues(bottom = 160.dp),
                    content = PlaylistItemsBlock(state, selected)
                )
                playlist.tracks.isEmpty() -> Box(Modifier.fillMaxSize(), Alignment.Center) {
                    Text("还没有收藏歌曲", color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
                // TrackKey joins each songMid with its index, so a song listed twice keeps
                // distinct keys.
                else -> LazyColumn(
                    contentPadding = PaddingValues(bottom = 160.dp),
                    content = PlaylistTracksList(playlist, onPlay, model)
                )
            }
        }
    }
    // 系统返回：歌单内优先返回列表，避免回桌面
    BackHandler(enabled = selected.value != null) { selected.value = null }

    // A new playlist is selected by the id create returns, so its detail view opens at once.
    editing.value?.let { editingId ->
        AlertDialog(
            onDismissRequest = ClearEditingAction(editing),
            confirmButton = {
                TextButton(
                    onClick = SaveEditAction(model, editing, name, selected),
                    enabled = name.value.isNotBlank()
                ) { Text("确定") }
            },
            dismissButton = { TextButton(onClick = ClearEditingAction(editing)) { Text("取消") } },
            title = { Text(if (editingId.isEmpty()) "新建歌单" else "重命名歌单") },
            text = {
                OutlinedTextField(
                    value = name.value, onValueChange = TruncateNameInput(name),
                    label = { Text("名称") }, singleLine = true
                )
            }
        )
    }
    // Requiring a non-null playlist gives the title and the delete action a concrete target; if
    // deleting stays true after the playlist vanishes, the dialog is simply not drawn.
    if (deleting.value && playlist != null) {
        AlertDialog(
            onDismissRequest = CancelDeleteAction(deleting),
            confirmButton = {
                TextButton(onClick = DeletePlaylistAction(model, playlist, selected, deleting)) { Text("删除") }
            },
            dismissButton = { TextButton(onClick = CancelDeleteAction(deleting)) { Text("取消") } },
            title = { Text("删除「${playlist.name}」？") },
            text = { Text("只是不再保存，不影响网站上的歌。") }
        )
    }
}

/** 通用顶栏：返回 + 标题 + 右侧操作 */
@Composable
fun UtilityTopBar(
    title: String,
    onBack: () -> Unit,
    actions: @Composable RowScope.() -> Unit = {}
) {
    // The row is at least 48dp tall; the title's weight(1f) takes all width left after the back
    // button and actions, which pushes the actions to the end and makes long titles ellipsize on
    // one line.
    Row(
        Modifier.fillMaxWidth().heightIn(min = 48.dp).padding(horizontal = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        IconButton(onClick = onBack) { Icon(Icons.Default.ArrowBack, "返回") }
        Text(title, Modifier.weight(1f).padding(start = 8.dp),
            style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold,
            maxLines = 1, overflow = TextOverflow.Ellipsis)
        // Actions run in this RowScope, so callers may use Row modifiers such as weight inside
        // them.
        actions()
    }
}

/** 歌单详情的表头：播放全部 */
@Composable
internal fun PlaylistHeaderItem(onPlay: (List<PlayableTrack>, Int) -> Unit, playlist: UserPlaylist) {
    // The label lambda built by PlayAllLabel(playlist) is invoked with this button's RowScope as
    // its receiver.
    FilledTonalButton(
        onClick = PlayAllAction(onPlay, playlist),
        modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp)
    ) { PlayAllLabel(playlist)(this) }
}

/** 歌曲行：点按从这首开始播放，右侧移出歌单 */
internal class TrackItemContent(
    private val items: List<PlayableTrack>,
    private val onPlay: (List<PlayableTrack>, Int) -> Unit,
    private val playlist: UserPlaylist,
    private val model: LibraryViewModel
) {
    /**
     * Called once per lazy item with that item's index. A tap passes the whole items list plus the
     * index, so playback starts at the tapped track within the full list. The remove button sends
     * a one-element set holding this track's songMid together with the playlist id. The scope
     * argument is not used.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int, track: PlayableTrack) {
        LibraryRow(
            icon = Icons.Default.MusicNote,
            title = track.title,
            subtitle = track.artist,
            onClick = { onPlay(items, index) },
            trailing = {
                IconButton(onClick = { model.remove(playlist.id, setOf(track.songMid)) }) {
                    Icon(Icons.Default.RemoveCircleOutline, "移出歌单")
                }
            }
        )
    }
}

/**
 * Shared row layout: the whole ListItem is clickable, the leading icon has no content description,
 * and title and subtitle are each cut to one ellipsized line.
 */
@Composable
fun LibraryRow(
    icon: ImageVector,
    title: String,
    subtitle: String,
    onClick: () -> Unit,
    trailing: @Composable () -> Unit = {}
) {
    ListItem(
        headlineContent = { Text(title, maxLines = 1, overflow = TextOverflow.Ellipsis, fontWeight = FontWeight.SemiBold) },
        supportingContent = { Text(subtitle, maxLines = 1, overflow = TextOverflow.Ellipsis) },
        leadingContent = { Icon(icon, contentDescription = null) },
        trailingContent = trailing,
        modifier = Modifier.clickable(onClick = onClick)
    )
}

/**
 * Plain setters that each write one value into the given state holder; any composable reading that
 * state recomposes after the write.
 */
internal fun setEditing(editing: MutableState<String?>, value: String?) { editing.value = value }
internal fun setName(name: MutableState<String>, value: String) { name.value = value }
internal fun setSelected(selected: MutableState<String?>, value: String?) { selected.value = value }
internal fun setDeleting(deleting: MutableState<Boolean>, value: Boolean) { deleting.value = value }
