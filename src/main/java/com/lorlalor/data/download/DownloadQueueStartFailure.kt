/*
 * Copies a task as failed with a message prompting a retry tap.
 */
package com.lorlalor.data.download

internal fun DownloadTask.failedStart() = copy(
    status = DownloadStatus.FAILED,
    message = "下载失败，点击重试"
)
