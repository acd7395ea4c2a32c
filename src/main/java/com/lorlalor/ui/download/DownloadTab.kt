/*
 * Defines the download screen's two tabs, each with its display label.
 */
package com.lorlalor.ui.download

/** 下载页的两个标签页，[label] 为显示文字。 */
internal enum class DownloadTab(val label: String) {
    Downloading("正在下载"),
    Downloaded("已下载"),
}
