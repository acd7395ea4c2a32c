/*
 * Shows a full-width button that asks for more albums. It reads loadingAlbums and albumsError from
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

class MoreAlbumsButtonItem(
    private val state: SingerDetailUiState,
    private val onMoreAlbums: () -> Unit,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        // Disabled while loadingAlbums is true, so taps cannot start another request mid-load.
        TextButton(
            onClick = onMoreAlbums,
            modifier = Modifier.fillMaxWidth(),
            enabled = !state.loadingAlbums,
        ) {
            // A 20dp spinner replaces the label while loading.
            if (state.loadingAlbums) {
                CircularProgressIndicator(modifier = Modifier.size(20.dp))
            } else {
                // An error message replaces the default label, and a tap still calls onMoreAlbums.
                Text(state.albumsError ?: "加载更多专辑")
            }
        }
    }
}
