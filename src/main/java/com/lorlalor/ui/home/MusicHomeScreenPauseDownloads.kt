/*
 * Stateless handler that passes a collection of download ids straight to the download manager's
 * pause.
 */
package com.lorlalor.ui.home

import com.lorlalor.data.download.DownloadManager

internal object MusicHomeScreenPauseDownloads : (Collection<String>) -> Unit {
    override fun invoke(ids: Collection<String>) {
        DownloadManager.pause(ids)
    }
}
