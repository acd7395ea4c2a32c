/*
 * Exercises the DownloadManager singleton against audio served by the StandIn server. Its
 * coroutine scope runs on Dispatchers.Default. restart() cancels that scope and clears the private
 * static queue field by reflection. It then calls init again, so saved tasks reload as if the
 * process had restarted. Each test enqueues tracks at an AudioQuality, then polls
 * DownloadManager.tasks while idling the main looper until a status or byte count is reached. It
 * then checks the files that completedFilePath resolves. The tests cover duplicate and
 * already-downloaded requests, two transfers at once with a third queued, pause and resume,
 * failure and retry, and deletion. They also cover restoring interrupted tasks through
 * MusicDownloadService, export and share, and Wi-Fi-only pausing on cellular.
 */
package com.lorlalor.data.download

import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.test.core.app.ApplicationProvider
import com.lorlalor.StandIn
import com.lorlalor.data.UserPreferences
import com.lorlalor.data.music.PlayableTrack
import com.lorlalor.playback.AudioQuality
import com.lorlalor.ui.download.ShareTrackClick
import com.lorlalor.ui.download.exportDownloadTask
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.URI
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class DownloadManagerTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private lateinit var scope: CoroutineScope

    /**
     * mediaMid is the songMid with an "m" prefix, so "0001YueGuang" gives "m0001YueGuang", and all
     * three tracks share one artist.
     */
    private fun track(mid: String) = PlayableTrack(songMid = mid, mediaMid = "m$mid", title = mid, artist = "林雪")

    private val moon = track("0001YueGuang")
    private val snow = track("0002ChuXue")
    private val plane = track("0003ZhiFeiJi")

    @Before
    fun setUp() {
        StandIn.start()
        UserPreferences.init(app)
        restart()
    }

    @After
    fun tearDown() {
        StandIn.resetConfig()
        UserPreferences.wifiOnly(false)
        scope.cancel()
    }

    /** A new DownloadManager over the saved tasks, as after the process was killed and started again. */
    private fun restart() {
        if (::scope.isInitialized) scope.cancel()
        // The old scope is cancelled first so its transfers stop, and the static queue is nulled
        // so the next init call starts over from the saved tasks.
        DownloadManager::class.java.getDeclaredField("queue").apply { isAccessible = true }.set(null, null)
        scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        DownloadManager.init(app, scope)
    }

    /** Slows the stand-in's audio so transfers stay in flight while the test looks at them. */
    private fun slowAudio() = StandIn.config("_audio_bps" to 60_000)

    /**
     * This calls get every 20 ms of real time, idling the main looper before each call so
     * main-thread posts have run. It returns the first non-null value. After 20 seconds, check
     * fails and reports the current task list.
     */
    private fun <T : Any> await(get: () -> T?): T {
        val deadline = System.currentTimeMillis() + 20_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            get()?.let { return it }
            check(System.currentTimeMillis() < deadline) { "timed out with ${DownloadManager.tasks.value}" }
            Thread.sleep(20)
        }
    }

    /**
     * takeIf gives null until the predicate holds, so this returns the whole task list from the
     * first poll where the predicate is true.
     */
    private fun waitFor(what: (List<DownloadTask>) -> Boolean) = await { DownloadManager.tasks.value.takeIf(what) }

    private fun List<DownloadTask>.of(track: PlayableTrack) = first { it.track.songMid == track.songMid }

    /**
     * completedFilePath returns a URI string, which is turned into a File here. A null result
     * means no completed download exists for that track and quality.
     */
    private fun completed(track: PlayableTrack, quality: AudioQuality? = null) =
        runBlocking { DownloadManager.completedFilePath(track, quality) }?.let { File(URI(it)) }

    /**
     * This asserts the request was STARTED, then waits for that track's task to reach COMPLETED;
     * quality defaults to HIGH.
     */
    private fun downloaded(track: PlayableTrack, quality: AudioQuality = AudioQuality.HIGH): DownloadTask {
        assertEquals(DownloadRequestResult.STARTED, runBlocking { DownloadManager.enqueue(track, quality) })
        return waitFor { it.of(track).status == DownloadStatus.COMPLETED }.of(track)
    }

    @Test
    fun downloadsATrackAtTheChosenQualityOnce() {
        slowAudio()
        assertEquals(DownloadRequestResult.STARTED, runBlocking { DownloadManager.enqueue(moon, AudioQuality.LOSSLESS) })
        // A second request for the same track and quality, made while the first is still in
        // progress, returns DUPLICATE and adds no task.
        assertEquals(DownloadRequestResult.DUPLICATE, runBlocking { DownloadManager.enqueue(moon, AudioQuality.LOSSLESS) })
        // Enqueueing started MusicDownloadService, which Robolectric records rather than runs.
        assertEquals(MusicDownloadService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        val task = waitFor { it.single().status == DownloadStatus.COMPLETED }.single()
        val file = completed(moon, AudioQuality.LOSSLESS)!!
        // The file is named after the task id; for LOSSLESS it ends in .flac. Its length must
        // match bytesTotal, with progress at exactly 1.
        assertEquals("${task.id}.flac", file.name)
        assertTrue(file.length() > 0 && file.length() == task.bytesTotal && task.progress == 1f)
        // Completed files are looked up per quality, so no HIGH file exists. A STANDARD request is
        // still answered ALREADY_DOWNLOADED once the LOSSLESS copy exists.
        assertNull(completed(moon, AudioQuality.HIGH))
        assertEquals(DownloadRequestResult.ALREADY_DOWNLOADED, runBlocking { DownloadManager.enqueue(moon, AudioQuality.STANDARD) })
    }

    @Test
    fun runsTwoAtOnceQueuesTheThirdAndPausesAndResumes() {
        slowAudio()
        listOf(moon, snow, plane).forEach { runBlocking { DownloadManager.enqueue(it, AudioQuality.HIGH) } }
        // This waits until all three tasks exist and exactly two have received bytes. Those two
        // are the running ones, and the one without bytes is waiting.
        val (running, waiting) = waitFor { tasks -> tasks.size == 3 && tasks.count { it.bytesDone > 0 } == 2 }.partition { it.bytesDone > 0 }
        assertEquals(listOf(DownloadStatus.DOWNLOADING, DownloadStatus.DOWNLOADING, DownloadStatus.QUEUED), (running + waiting).map { it.status })
        DownloadManager.pause(running[0].id)
        // Pausing one running task frees a slot, so the queued task moves to DOWNLOADING. The
        // paused task keeps bytesDone strictly between 0 and bytesTotal.
        val paused = waitFor { it.of(running[0].track).status == DownloadStatus.PAUSED && it.of(waiting[0].track).status == DownloadStatus.DOWNLOADING }.of(running[0].track)
        assertTrue(paused.bytesDone in 1 until paused.bytesTotal)
        DownloadManager.resume(paused.id)
        waitFor { tasks -> tasks.all { it.status == DownloadStatus.COMPLETED } }
        val files = listOf(moon, snow, plane).map { completed(it)!!.readBytes() }
        // All three tracks get the same bytes from the server at HIGH, so the paused and resumed
        // file must equal the uninterrupted ones.
        assertArrayEquals(files[1], files[0])
        assertArrayEquals(files[1], files[2])
    }

    @Test
    fun aTrackWithoutSourceFailsWithItsMessageAndRetries() {
        val night = track("0007ChangYe")
        runBlocking { DownloadManager.enqueue(night, AudioQuality.HIGH) }
        val failed = waitFor { it.single().status == DownloadStatus.FAILED }.single()
        assertEquals("暂时无法下载，点击重试", failed.message)
        // The retry is counted in the saved tasks, which it changes twice (queued, then failed
        // again); the tasks' StateFlow can skip such a brief state, and ends equal to where it began.
        val saved = app.getSharedPreferences("lorlalor_downloads", Context.MODE_PRIVATE)
        // This waits until FAILED has been saved before adding the listener, so that earlier write
        // is not counted.
        await { saved.getString("tasks", null)?.takeIf { "FAILED" in it } }
        var changes = 0
        val counter = SharedPreferences.OnSharedPreferenceChangeListener { _, _ -> changes++ }
        saved.registerOnSharedPreferenceChangeListener(counter)
        DownloadManager.resume(failed.id)
        // The retry must write the saved tasks at least twice and end FAILED again, with the same
        // message and no completed file.
        waitFor { changes >= 2 && it.single().status == DownloadStatus.FAILED }
        saved.unregisterOnSharedPreferenceChangeListener(counter)
        assertEquals("暂时无法下载，点击重试", DownloadManager.tasks.value.single().message)
        assertNull(completed(night))
    }

    @Test
    fun deletesTasksAndTheirFiles() {
        val folder = completed(downloaded(moon).track)!!.parentFile!!
        slowAudio()
        runBlocking { DownloadManager.enqueue(snow, AudioQuality.HIGH) }
        val tasks = waitFor { it.size == 2 && it.of(snow).bytesDone > 0 }
        // One completed task and one task still transferring are removed in a single call. Both
        // files, including the partial one, leave moon's download folder empty.
        DownloadManager.remove(tasks.map { it.id })
        waitFor { it.isEmpty() }
        assertEquals(emptyList<String>(), folder.list()!!.toList())
    }

    @Test
    fun tasksInterruptedByARestartComeBackPausedAndResumeInTheService() {
        slowAudio()
        runBlocking { DownloadManager.enqueue(moon, AudioQuality.HIGH) }
        waitFor { it.single().bytesDone > 0 }
        restart()
        val interrupted = waitFor { it.isNotEmpty() }.single()
        // A task that was downloading when the manager restarted comes back PAUSED with its bytes
        // kept.
        assertEquals(DownloadStatus.PAUSED, interrupted.status)
        assertTrue(interrupted.bytesDone > 0)
        // This drains the service starts recorded earlier, so the next one found comes from
        // restoreInterrupted.
        while (shadowOf(app).nextStartedService != null) Unit
        DownloadManager.restoreInterrupted()
        val intent = await { shadowOf(app).nextStartedService }
        // Robolectric does not run started services itself, so the test builds
        // MusicDownloadService with that intent and delivers one start command.
        val service = Robolectric.buildService(MusicDownloadService::class.java, intent).create().startCommand(0, 1).get()
        waitFor { it.single().status == DownloadStatus.DOWNLOADING }
        // While the task downloads, the service must be in the foreground with an ongoing
        // notification.
        assertTrue(shadowOf(service).lastForegroundNotification.flags and android.app.Notification.FLAG_ONGOING_EVENT != 0)
        val done = waitFor { it.single().status == DownloadStatus.COMPLETED }.single()
        assertEquals(done.bytesTotal, completed(moon)!!.length())
        // After completion the looper is given two seconds of time, after which the service must
        // have stopped itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertTrue(shadowOf(service).isStoppedBySelf)
    }

    @Test
    fun exportsAndSharesACompletedDownload() {
        val task = downloaded(moon, AudioQuality.STANDARD)
        val destination = Uri.parse("content://com.example.documents/moon.wav")
        val out = ByteArrayOutputStream()
        // The shadow content resolver hands out this stream for the destination, so the exported
        // bytes can be compared with the completed file.
        shadowOf(app.contentResolver).registerOutputStream(destination, out)
        runBlocking { exportDownloadTask(app, task.id, destination) }
        assertArrayEquals(completed(moon)!!.readBytes(), out.toByteArray())
        assertEquals("歌曲已导出", ShadowToast.getTextOfLatestToast())

        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        // ShareTrackClick is invoked as a function. It starts a chooser whose wrapped send intent
        // carries the task's file through the com.lorlalor.downloads provider, with an audio MIME
        // type.
        ShareTrackClick(MainScope(), task, activity)()
        val chooser = await { shadowOf(activity).nextStartedActivity }
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertEquals("content://com.lorlalor.downloads/downloads/${task.fileName}", uri.toString())
        assertTrue(send.type!!.startsWith("audio/"))
    }

    @Test
    fun wifiOnlyPausesOnAMeteredNetwork() {
        val connectivity = app.getSystemService(ConnectivityManager::class.java)!!
        // This gives the active network only the given transport and delivers that change to each
        // registered network callback directly.
        fun network(transport: Int) {
            val capabilities = ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addTransportType(transport) }
            shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
            shadowOf(connectivity).networkCallbacks.forEach { it.onCapabilitiesChanged(connectivity.activeNetwork!!, capabilities) }
        }
        network(NetworkCapabilities.TRANSPORT_WIFI)
        UserPreferences.wifiOnly(true)
        slowAudio()
        runBlocking { DownloadManager.enqueue(moon, AudioQuality.HIGH) }
        waitFor { it.single().status == DownloadStatus.DOWNLOADING }
        network(NetworkCapabilities.TRANSPORT_CELLULAR)
        // With Wi-Fi only on, moving to cellular pauses the running transfer. New requests are
        // refused with WIFI_REQUIRED, and resume only shows the Wi-Fi toast and leaves the task
        // inactive.
        waitFor { it.single().status == DownloadStatus.PAUSED }
        assertEquals(DownloadRequestResult.WIFI_REQUIRED, runBlocking { DownloadManager.enqueue(snow, AudioQuality.HIGH) })
        DownloadManager.resume(DownloadManager.tasks.value.single().id)
        waitFor { ShadowToast.getTextOfLatestToast() == "请连接 Wi-Fi 后再下载" }
        assertFalse(DownloadManager.tasks.value.single().isActive)
    }
}
