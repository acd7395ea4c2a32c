/*
 * Composable content for a play-all button: a play icon followed by a label built from the
 * playlist's track count.
 */
package com.lorlalor.ui.library

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.lorlalor.data.library.UserPlaylist

internal class PlayAllLabel(private val playlist: UserPlaylist) {
    @Composable
    operator fun invoke(rowScope: RowScope) {
        // contentDescription is null, so the icon is decorative and the text carries the meaning.
        Icon(Icons.Rounded.PlayArrow, contentDescription = null)
        // The count is read on each composition, e.g. 12 tracks gives "播放全部 · 12 首".
        Text("播放全部 · ${playlist.tracks.size} 首")
    }
}
