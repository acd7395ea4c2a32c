/*
 * Key function that returns the task id and ignores the index, so keys stay with tasks when the
 * list is reordered.
 */
package com.lorlalor.ui.download

import com.lorlalor.data.download.DownloadTask

/** 列表项：按任务 id 取 key。 */
internal object TaskIdKey : (Int, DownloadTask) -> Any {
    override fun invoke(
        index: Int,
        item: DownloadTask,
    ): Any = item.id
}
