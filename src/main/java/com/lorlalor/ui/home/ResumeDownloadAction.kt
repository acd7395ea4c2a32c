/*
 * Stateless singleton that resumes the download with the given id through the download manager.
 */
package com.lorlalor.ui.home

import com.lorlalor.data.download.DownloadManager

internal object ResumeDownloadAction : (String) -> Unit {
    override fun invoke(id: String) = DownloadManager.resume(id)
}
