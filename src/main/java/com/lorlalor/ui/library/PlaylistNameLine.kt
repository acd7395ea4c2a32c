/*
 * Headline text for a playlist row: the playlist's name in semi-bold weight.
 */
package com.lorlalor.ui.library

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import com.lorlalor.data.library.UserPlaylist

internal class PlaylistNameLine(private val playlist: UserPlaylist) {
    @Composable
    operator fun invoke() {
        Text(playlist.name, fontWeight = FontWeight.SemiBold)
    }
}
