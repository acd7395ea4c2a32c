package com.lorlalor.data.download

/** Lifecycle of one download task. */
enum class DownloadStatus {
    QUEUED,
    DOWNLOADING,
    /**
     * Paused tasks, like failed and completed ones, are not counted by DownloadTask.isActive.
     */
    PAUSED,
    FAILED,
    COMPLETED,
}
