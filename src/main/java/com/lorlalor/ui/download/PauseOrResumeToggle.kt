/*
 * Pauses an active task or resumes an inactive one by id, without checking selection mode.
 */
package com.lorlalor.ui.download

/** 暂停或继续当前任务。 */
internal class PauseOrResumeToggle(
    private val task: com.lorlalor.data.download.DownloadTask,
    private val onPauseTask: (String) -> Unit,
    private val onResumeTask: (String) -> Unit,
) : () -> Unit {
    override fun invoke() {
        if (task.isActive) onPauseTask(task.id) else onResumeTask(task.id)
    }
}
