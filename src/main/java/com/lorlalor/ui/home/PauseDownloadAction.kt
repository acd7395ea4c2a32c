/*
 * Stateless singleton that pauses the download with the given id through the download manager.
 */
package com.lorlalor.ui.home

import com.lorlalor.data.download.DownloadManager

internal object PauseDownloadAction : (String) -> Unit {
    override fun invoke(id: String) = DownloadManager.pause(id)
}
