/*
 * Renders a per-song action menu. A composition local carries a callback that opens actions for a
 * track, and SongActionButton invokes it with its own track. SongActionsSheet is a bottom sheet
 * that runs in two modes. The action list calls the matching callback and then onDismiss. The
 * playlist picker adds the track to a chosen playlist or opens a dialog that creates a new one.
 * itemAction draws every row in both modes.
 */
package com.lorlalor.ui.player

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.List
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import com.lorlalor.data.library.LibraryState
import com.lorlalor.data.music.PlayableTrack

/**
 * The default is a no-op lambda, so a button with no provider above it does nothing when tapped.
 * Because the local is static, providing a new callback recomposes the whole subtree under the
 * provider rather than only the readers.
 */
val LocalSongActions = staticCompositionLocalOf<(PlayableTrack) -> Unit> { {} }

@Composable
fun SongActionButton(track: PlayableTrack) {
    // This is read during composition, so the button uses whichever callback the nearest enclosing
    // provider supplies.
    val open = LocalSongActions.current
    IconButton(
        onClick = { open(track) },
        modifier = Modifier.size(48.dp),
    ) { Icon(Icons.Default.MoreVert, contentDescription = "更多操作") }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SongActionsSheet(
    track: PlayableTrack,
    library: LibraryState,
    onDismiss: () -> Unit,
    onNext: () -> Unit,
    onAppend: () -> Unit,
    onFavorite: () -> Unit,
    onAdd: (String) -> Unit,
    onCreate: (String) -> Unit,
    onSinger: () -> Unit,
    onAlbum: () -> Unit,
    onDownload: () -> Unit,
) {
    // The playlist picker resets whenever the track changes.
    var choosing by remember(track.songMid) { mutableStateOf(false) }
    // Neither this nor name is keyed, so both survive a track change, unlike choosing. The typed
    // name also stays filled in the next time the dialog opens.
    var creating by remember { mutableStateOf(false) }
    var name by remember { mutableStateOf("") }
    // The first playlist serves as the favorites list.
    val favorite = library.playlists.firstOrNull()?.tracks?.any { it.songMid == track.songMid } == true

    ModalBottomSheet(onDismissRequest = onDismiss) {
        LazyColumn(contentPadding = PaddingValues(bottom = 24.dp)) {
            // In picker mode the whole action list is replaced and no row returns to it, so the
            // only way out is dismissing the sheet.
            if (choosing) {
                items(library.playlists) { playlist ->
                    itemAction(Icons.Default.List, playlist.name) {
                        // The playlist is passed by id, not name, and the sheet closes straight
                        // away.
                        onAdd(playlist.id)
                        onDismiss()
                    }
                }
                item {
                    // This only raises the dialog. The sheet stays open in picker mode behind it.
                    itemAction(Icons.Default.Add, "新建歌单") { creating = true }
                }
            } else {
                item {
                    itemAction(Icons.Default.PlayArrow, "下一首播放") {
                        onNext()
                        onDismiss()
                    }
                }
                item {
                    itemAction(Icons.Default.List, "添加到播放队列") {
                        onAppend()
                        onDismiss()
                    }
                }
                item {
                    itemAction(
                        if (favorite) Icons.Default.Favorite else Icons.Default.FavoriteBorder,
                        if (favorite) "取消收藏" else "收藏",
                    ) {
                        onFavorite()
                        onDismiss()
                    }
                }
                item {
                    // This switches mode without calling onDismiss, which is why it differs from
                    // the other rows.
                    itemAction(Icons.Default.Add, "添加到歌单") { choosing = true }
                }
                item {
                    itemAction(Icons.Default.Person, "查看歌手") {
                        onSinger()
                        onDismiss()
                    }
                }
                item {
                    itemAction(Icons.Default.Star, "查看专辑") {
                        onAlbum()
                        onDismiss()
                    }
                }
                item {
                    itemAction(Icons.Default.KeyboardArrowDown, "下载") {
                        onDownload()
                        onDismiss()
                    }
                }
            }
        }
    }

    // The dialog is a sibling of the sheet, not its content, so it can appear while the sheet is
    // still shown. Confirm passes name untrimmed, so "  Rock " reaches onCreate as typed, and it
    // is enabled only for non-blank text, so "   " keeps it disabled.
    if (creating) AlertDialog(
        onDismissRequest = { creating = false },
        title = { Text("新建歌单") },
        text = { OutlinedTextField(name, { name = it }, label = { Text("歌单名称") }, singleLine = true) },
        confirmButton = {
            TextButton(
                onClick = {
                    onCreate(name)
                    onDismiss()
                    creating = false
                },
                enabled = name.isNotBlank(),
            ) { Text("创建") }
        },
        dismissButton = { TextButton(onClick = { creating = false }) { Text("取消") } },
    )
}

@Composable
internal fun itemAction(icon: ImageVector, label: String, enabled: Boolean = true, onClick: () -> Unit) {
    ListItem(
        headlineContent = { Text(label, color = if (enabled) MaterialTheme.colorScheme.onSurface else MaterialTheme.colorScheme.onSurface.copy(alpha = 0.38f)) },
        leadingContent = { Icon(icon, null) },
        modifier = Modifier.clickable(enabled = enabled, onClick = onClick),
    )
}
