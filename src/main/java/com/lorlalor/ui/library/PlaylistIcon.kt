/*
 * Draws a playlist's leading icon: a heart for the playlist whose id is exactly "favorites", and a
 * music-library icon for every other id.
 */
package com.lorlalor.ui.library

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Favorite
import androidx.compose.material.icons.rounded.LibraryMusic
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import com.lorlalor.data.library.UserPlaylist

internal class PlaylistIcon(private val playlist: UserPlaylist) {
    @Composable
    operator fun invoke() {
        // contentDescription is null, so accessibility services treat the icon as decorative.
        Icon(
            if (playlist.id == "favorites") Icons.Rounded.Favorite else Icons.Rounded.LibraryMusic,
            contentDescription = null
        )
    }
}
