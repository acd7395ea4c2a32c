/*
 * Renders one history row for a lazy list index. It looks up the track in items and marks it
 * selected when its history key is in selectedKeys. It wires the HistoryTrackRow callbacks to
 * toggle that key, play the history, or remove the track.
 */
package com.lorlalor.ui.history

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import com.lorlalor.data.music.PlayableTrack
import com.lorlalor.playback.historyKey
import com.lorlalor.ui.download.toggle

internal class HistoryItemContent(
    private val items: List<PlayableTrack>,
    private val selectedKeys: SnapshotStateList<String>,
    private val onRemoveTrack: (PlayableTrack) -> Unit,
    private val isSelecting: MutableState<Boolean>,
    private val onPlayTrack: (List<PlayableTrack>, Int) -> Unit,
    private val history: List<PlayableTrack>,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val track = items[index]
        // Reading the snapshot list during composition makes the row recompose when the selection
        // changes; the membership check scans the list.
        val isSelected = track.historyKey() in selectedKeys
        HistoryTrackRow(
            track = track,
            isSelecting = isSelecting.value,
            isSelected = isSelected,
            // 点击时再读取选择模式：选择中则切换选中，否则播放
            onItemClick = {
                if (isSelecting.value) {
                    toggle(selectedKeys, track.historyKey())
                } else {
                    // Passes the whole history list together with this row's index in items.
                    onPlayTrack(history, index)
                }
            },
            onToggleSelection = { toggle(selectedKeys, track.historyKey()) },
            onRemove = { onRemoveTrack(track) },
        )
    }
}
