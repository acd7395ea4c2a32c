package com.lorlalor.data.download

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

/**
 * Started by DownloadManager whenever tasks start or resume: keeps the process in the foreground
 * with an ongoing notification of the active tasks' progress, resumes tasks interrupted by a
 * restart, and stops itself once no task is active.
 */
class MusicDownloadService : Service() {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private var watcher: Job? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val notifications = getSystemService(NotificationManager::class.java)!!
        notifications.createNotificationChannel(NotificationChannel(CHANNEL_ID, "下载", NotificationManager.IMPORTANCE_LOW))
        ServiceCompat.startForeground(this, NOTIFICATION_ID, notification(DownloadManager.tasks.value), ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        scope.launch { DownloadManager.resumeInterrupted() }
        if (watcher == null) watcher = scope.launch {
            DownloadManager.tasks.collectLatest { tasks ->
                if (tasks.any(DownloadTask::isActive)) {
                    notifications.notify(NOTIFICATION_ID, notification(tasks))
                } else {
                    // DownloadManager starts this service before it queues a resumed task, so an
                    // idle list only stops it once it stayed idle for a moment.
                    delay(1_000)
                    stopSelf()
                }
            }
        }
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    private fun notification(tasks: List<DownloadTask>): Notification {
        val active = tasks.filter(DownloadTask::isActive)
        val task = active.firstOrNull()
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setContentTitle(if (active.size > 1) "正在下载 ${active.size} 首歌曲" else "正在下载")
            .setContentText(task?.track?.title.orEmpty())
            .setProgress(100, ((task?.progress ?: 0f) * 100).toInt().coerceAtLeast(0), (task?.progress ?: -1f) < 0f)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .build()
    }

    private companion object {
        const val CHANNEL_ID = "downloads"
        const val NOTIFICATION_ID = 2
    }
}
