/*
 * Supporting text for a playlist row giving its track count, e.g. 3 tracks gives "3 首歌曲".
 */
package com.lorlalor.ui.library

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.lorlalor.data.library.UserPlaylist

internal class PlaylistTrackCountLine(private val playlist: UserPlaylist) {
    @Composable
    operator fun invoke() {
        Text("${playlist.tracks.size} 首歌曲")
    }
}
