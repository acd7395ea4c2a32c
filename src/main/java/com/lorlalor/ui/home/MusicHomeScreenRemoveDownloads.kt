/*
 * Stateless handler that passes a collection of download ids straight to the download manager's
 * remove.
 */
package com.lorlalor.ui.home

import com.lorlalor.data.download.DownloadManager

internal object MusicHomeScreenRemoveDownloads : (Collection<String>) -> Unit {
    override fun invoke(ids: Collection<String>) {
        DownloadManager.remove(ids)
    }
}
