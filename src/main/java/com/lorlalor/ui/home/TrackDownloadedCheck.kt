/*
 * Checks whether a track has already been downloaded before allowing a download, and shows a
 * snackbar notice when it has.
 */
package com.lorlalor.ui.home

import androidx.compose.material3.SnackbarHostState
import com.lorlalor.data.download.DownloadManager
import com.lorlalor.data.music.PlayableTrack
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private class TrackDownloadedCheck(
    private val scope: CoroutineScope,
    private val snackbarHostState: SnackbarHostState,
) : suspend (PlayableTrack) -> Boolean {
    override suspend fun invoke(track: PlayableTrack): Boolean {
        val downloadedPath = DownloadManager.completedFilePath(track)
        if (downloadedPath != null) {
            // The snackbar is launched in the given scope because showSnackbar suspends until
            // dismissed, so this check returns without waiting.
            scope.launch { snackbarHostState.showSnackbar("已下载") }
        }
        // True means no completed file exists and the caller may proceed; a found path yields
        // false.
        return downloadedPath == null
    }
}
