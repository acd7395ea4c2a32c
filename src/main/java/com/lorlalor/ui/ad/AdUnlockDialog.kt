/*
 * Holds no state of its own: every label, the progress and the allowed actions come from
 * AdUiState, so the caller keeps the dialog in step by passing a new state. It stays composed
 * until the caller stops showing it, which before unlocking only happens outside this dialog.
 */
package com.lorlalor.ui.ad

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties
import com.lorlalor.ad.AdUiState

/**
 * Asks for the day's reward ads: the config's description, watched/required progress and a button
 * that follows loading, playing and verifying. Once the day is unlocked it shows the completed
 * message, which only its own button dismisses.
 */
@Composable
fun AdUnlockDialog(
    state: AdUiState,
    onWatch: () -> Unit,
    onDismissCompleted: () -> Unit,
) {
    // Before unlocking, back is disabled, outside taps are off and this request does nothing, so
    // the dialog cannot be closed from here.
    AlertDialog(
        onDismissRequest = { if (state.unlocked) onDismissCompleted() },
        confirmButton = {
            if (state.unlocked) {
                TextButton(onClick = onDismissCompleted) { Text("知道了") }
            } else {
                // canWatchAd alone decides whether the button is enabled; the label below does
                // not.
                Button(onClick = onWatch, enabled = state.canWatchAd) {
                    Text(
                        when {
                            // The first true flag wins, so a state that is loading and playing at
                            // once reads as loading; buttonText appears only when no phase flag is
                            // set.
                            state.initializing || state.loading -> "广告加载中…"
                            state.playing -> "广告播放中…"
                            state.verifying -> "正在确认观看记录…"
                            else -> state.buttonText
                        },
                    )
                }
            }
        },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Text(if (state.unlocked) "今天已解锁，祝你听得愉快。" else state.description)
                // Progress and the watched count stay visible after unlocking.
                LinearProgressIndicator(
                    progress = { state.progressFraction },
                    modifier = Modifier.fillMaxWidth().padding(top = 4.dp),
                )
                Text("已观看 ${state.watchedCount}/${state.requiredCount}", style = MaterialTheme.typography.bodySmall)
                // A null message adds no row; any other text is shown in the error colour.
                state.message?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }
        },
        properties = DialogProperties(dismissOnBackPress = state.unlocked, dismissOnClickOutside = false),
    )
}
