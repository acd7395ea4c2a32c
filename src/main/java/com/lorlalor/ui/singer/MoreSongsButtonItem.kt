/*
 * Shows a full-width button that asks for more songs. It reads loadingSongs and songsError from
 * the shared detail UI state each time it composes.
 */
package com.lorlalor.ui.singer

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

class MoreSongsButtonItem(
    private val state: SingerDetailUiState,
    private val onMoreSongs: () -> Unit,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        // Disabled while loadingSongs is true, so taps cannot start another request mid-load.
        TextButton(
            onClick = onMoreSongs,
            modifier = Modifier.fillMaxWidth(),
            enabled = !state.loadingSongs,
        ) {
            // A 20dp spinner replaces the label while loading.
            if (state.loadingSongs) {
                CircularProgressIndicator(modifier = Modifier.size(20.dp))
            } else {
                // An error message replaces the default label, and a tap still calls onMoreSongs.
                Text(state.songsError ?: "加载更多歌曲")
            }
        }
    }
}
