package com.lorlalor.ui.library

import androidx.activity.compose.BackHandler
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
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.LibraryMusic
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.lorlalor.data.library.LibraryState
import com.lorlalor.data.library.LibraryViewModel
import com.lorlalor.data.music.PlayableTrack

/** 我的音乐：歌单列表与歌单详情 */
@Composable
fun LibraryScreen(
    state: LibraryState,
    model: LibraryViewModel,
    onBack: () -> Unit,
    onPlay: (List<PlayableTrack>, Int) -> Unit
) {
    // Holds the open playlist's id, with null meaning list view; it is saveable, so it survives
    // configuration changes.
    var selected by rememberSaveable { mutableStateOf<String?>(null) }
    var editing by rememberSaveable { mutableStateOf<String?>(null) } // "" = 新建，非空 = 重命名的歌单 id
    var name by rememberSaveable { mutableStateOf("") }
    var deleting by rememberSaveable { mutableStateOf(false) }
    val holder = rememberSaveableStateHolder()
    // Null when nothing is selected, or when the selected id no longer matches any playlist;
    // either way the playlist list is shown while `selected` may stay set.
    val playlist = state.playlists.find { it.id == selected }

    Column(Modifier.fillMaxSize().statusBarsPadding()) {
        // The top-bar back arrow mirrors the system back handling: it leaves the playlist first,
        // then exits the screen.
        UtilityTopBar(
            title = playlist?.name ?: "我的音乐",
            onBack = { if (selected != null) selected = null else onBack() }
        ) {
            // The add button shows only in list view, and the "favorites" playlist gets no rename
            // or delete actions.
            if (playlist == null) {
                IconButton(onClick = { editing = ""; name = "" }) {
                    Icon(Icons.Default.Add, "新建歌单")
                }
            } else if (playlist.id != "favorites") {
                IconButton(onClick = { editing = playlist.id; name = playlist.name }) {
                    Icon(Icons.Default.Edit, "重命名")
                }
                IconButton(onClick = { deleting = true }) {
                    Icon(Icons.Default.Delete, "删除")
                }
            }
        }
        // key: 两种视图切换时各自保留列表状态
        holder.SaveableStateProvider(selected ?: "playlists") {
            // Loading is checked first, so the spinner replaces both the list and the detail view.
            when {
                state.loading -> Box(Modifier.fillMaxSize(), Alignment.Center) {
                    CircularProgressIndicator()
                }
                playlist == null -> LazyColumn(contentPadding = PaddingValues(bottom = 160.dp)) {
                    // Playlist ids serve as keys and must be unique within the list.
                    items(state.playlists, key = { it.id }) { p ->
                        LibraryRow(Icons.Default.LibraryMusic, p.name, "${p.tracks.size} 首") {
                            selected = p.id
                        }
                    }
                }
                playlist.tracks.isEmpty() -> Box(Modifier.fillMaxSize(), Alignment.Center) {
                    Text("还没有收藏歌曲", color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
                else -> LazyColumn(contentPadding = PaddingValues(bottom = 160.dp)) {
                    // Keys must be unique, so a trackId that appears twice in one playlist breaks
                    // the list.
                    itemsIndexed(playlist.tracks, key = { _, t -> t.trackId }) { index, track ->
                        LibraryRow(
                            icon = Icons.Default.MusicNote,
                            title = track.title,
                            subtitle = track.artist,
                            onClick = {
                                onPlay(playlist.tracks.map { it.toPlayable() }, index)
                            }
                        )
                    }
                }
            }
        }
    }
    // 系统返回：歌单内优先返回列表，避免回桌面
    BackHandler(enabled = selected != null) { selected = null }

    // A new playlist is selected by its trimmed name, so the detail view opens only if a playlist
    // with that id exists; otherwise `playlist` stays null and the list stays visible.
    editing?.let { isNew ->
        AlertDialog(
            onDismissRequest = { editing = null },
            confirmButton = {
                TextButton(onClick = {
                    if (isNew.isEmpty()) { model.create(name.trim()); selected = name.trim() }
                    else model.rename(isNew, name.trim())
                    editing = null
                }, enabled = name.isNotBlank()) { Text("确定") }
            },
            dismissButton = { TextButton(onClick = { editing = null }) { Text("取消") } },
            title = { Text(if (isNew.isEmpty()) "新建歌单" else "重命名歌单") },
            text = {
                OutlinedTextField(
                    value = name, onValueChange = { name = it },
                    label = { Text("名称") }, singleLine = true
                )
            }
        )
    }
    // The dialog needs the resolved playlist; if it disappears, nothing is shown but `deleting`
    // stays true until it is reset.
    if (deleting && playlist != null) {
        AlertDialog(
            onDismissRequest = { deleting = false },
            confirmButton = {
                TextButton(onClick = {
                    model.delete(playlist)
                    deleting = false; selected = null
                }) { Text("删除") }
            },
            dismissButton = { TextButton(onClick = { deleting = false }) { Text("取消") } },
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
    Row(
        Modifier.fillMaxWidth().heightIn(min = 48.dp).padding(horizontal = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        IconButton(onClick = onBack) { Icon(Icons.Default.ArrowBack, "返回") }
        // The 1f weight fills the remaining width, so the actions stay at the right edge and long
        // titles end in an ellipsis.
        Text(title, Modifier.weight(1f).padding(start = 8.dp),
            style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold,
            maxLines = 1, overflow = TextOverflow.Ellipsis)
        actions()
    }
}
