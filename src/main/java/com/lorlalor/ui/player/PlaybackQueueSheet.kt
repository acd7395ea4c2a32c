/*
 * Shows the playback queue in a bottom sheet. There, tracks can be played, removed one by one, or
 * ticked and removed together. The ticked set holds queue indices and is remembered against the
 * queue passed in, so a different queue starts with nothing ticked. While anything is ticked, the
 * header swaps the clear-queue button for clear-ticks and remove-ticked buttons. Each action only
 * reports an index or a set of indices to its callback and leaves changing the queue to the
 * caller.
 */
package com.lorlalor.ui.player

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.RemoveCircleOutline
import androidx.compose.material3.Checkbox
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.lorlalor.data.music.PlayableTrack

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PlaybackQueueSheet(
    queue: List<PlayableTrack>,
    currentIndex: Int,
    onDismiss: () -> Unit,
    onPlayAt: (Int) -> Unit,
    onRemove: (Int) -> Unit,
    onRemoveMany: (Set<Int>) -> Unit,
    onClear: () -> Unit,
) {
    // Ticks are queue indices, so they are dropped whenever the queue changes.
    var ticked by remember(queue) { mutableStateOf(emptySet<Int>()) }
    ModalBottomSheet(onDismissRequest = onDismiss) {
        Row(Modifier.fillMaxWidth().padding(start = 20.dp, end = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            // weight(1f) lets the title take whatever width the buttons leave, which keeps the
            // buttons at the end of the row. The count is queue.size, so a queue of 12 tracks
            // shows 12.
            Text("播放队列（${queue.size}）", style = MaterialTheme.typography.titleMedium, modifier = Modifier.weight(1f))
            // With nothing ticked, the header offers clearing the whole queue. Otherwise, the two
            // bulk actions take its place.
            if (ticked.isEmpty()) {
                TextButton(onClick = onClear, content = PlaybackQueueSheetButtons.clearQueueLabel)
            } else {
                // This only empties the local ticks and leaves the queue untouched.
                TextButton(onClick = { ticked = emptySet() }, content = PlaybackQueueSheetButtons.clearTicksLabel)
                // The current set is passed on without being cleared here. The ticks reset only
                // once the queue passed in changes.
                TextButton(onClick = { onRemoveMany(ticked) }, content = PlaybackQueueSheetButtons.removeTickedLabel)
            }
            IconButton(onClick = onDismiss, content = PlaybackQueueSheetButtons.closeIcon)
        }
        // The 24.dp bottom padding keeps the last track clear of the sheet's lower edge.
        LazyColumn(contentPadding = PaddingValues(bottom = 24.dp)) {
            // Rows are identified by position, so index is both the value stored in the ticked set
            // and what every callback receives.
            itemsIndexed(queue) { index, track ->
                val color = if (index == currentIndex) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface
                // The checkbox adds or removes only this index: ticking 2 with {0} ticked gives
                // {0, 2}, and unticking it gives {0} again. The trailing button removes just this
                // index. Tapping elsewhere on the row plays from it. The row at currentIndex is
                // coloured primary.
                ListItem(
                    headlineContent = { Text(track.title, color = color, maxLines = 1) },
                    supportingContent = { Text(track.artist, maxLines = 1) },
                    leadingContent = {
                        Checkbox(index in ticked, { ticked = if (it) ticked + index else ticked - index })
                    },
                    trailingContent = {
                        IconButton(onClick = { onRemove(index) }) { Icon(Icons.Rounded.RemoveCircleOutline, "移除${track.title}") }
                    },
                    modifier = Modifier.clickable { onPlayAt(index) },
                )
            }
        }
    }
}
