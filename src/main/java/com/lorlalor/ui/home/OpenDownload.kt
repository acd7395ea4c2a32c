package com.lorlalor.ui.home

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState

import com.lorlalor.data.download.DownloadManager
import com.lorlalor.data.music.PlayableTrack

internal suspend fun PlayableTrack.openDownload(
    snackbarHostState: SnackbarHostState,
    downloadTarget: MutableState<PlayableTrack?>,
) {
    // A finished download only shows a snackbar; otherwise the track goes into downloadTarget
    // for its observer to act on.
    if (DownloadManager.completedFilePath(this) != null) {
        snackbarHostState.showSnackbar("已下载")
    } else {
        downloadTarget.value = this
    }
}
