package com.lorlalor.data.download

/** Outcome of a download request. */
enum class DownloadRequestResult {
    STARTED,
    DUPLICATE,
    ALREADY_DOWNLOADED,
    UNAVAILABLE,
    WIFI_REQUIRED,
}
