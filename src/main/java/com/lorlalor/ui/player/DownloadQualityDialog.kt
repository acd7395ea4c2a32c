/*
 * Shows a dialog for choosing the audio quality to download one track in. The choice lives in a
 * remembered state that starts at the given current quality. Every row and its radio button read
 * that state, and the confirm button's click handler is built from onConfirm and the same state.
 */
package com.lorlalor.ui.player

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.lorlalor.data.music.PlayableTrack
import com.lorlalor.playback.AudioQuality

@Composable
fun DownloadQualityDialog(
    track: PlayableTrack,
    currentQuality: AudioQuality,
    onDismiss: () -> Unit,
    onConfirm: (AudioQuality) -> Unit,
) {
    // Starts at the playing quality; a new track starts over.
    val selectedQuality = remember(track.songMid) { mutableStateOf(currentQuality) }
    // Tapping outside the dialog and tapping the cancel button both go straight to onDismiss, and
    // neither touches selectedQuality.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("下载音质") },
        text = {
            Column {
                // The header names the track by title and artist, so the user can see which song
                // the choice applies to.
                Text("${track.title} - ${track.artist}")
                // There is one row per AudioQuality entry, in declaration order, and the whole row
                // is the click target.
                AudioQuality.entries.forEach { quality ->
                    Row(
                        Modifier.fillMaxWidth().clickable(onClick = DownloadQualitySelectClick(quality, selectedQuality)),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // With onClick set to null, the radio button takes no clicks of its own.
                        // Taps land on the row, and the button only mirrors whether this entry
                        // equals the selected state.
                        RadioButton(selected = selectedQuality.value == quality, onClick = null)
                        Text(quality.audioQualityLabel())
                    }
                }
            }
        },
        confirmButton = { TextButton(onClick = DownloadQualityConfirmClick(onConfirm, selectedQuality)) { Text("下载") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("取消") } },
    )
}
