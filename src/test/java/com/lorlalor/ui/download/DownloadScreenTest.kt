/*
 * Drives DownloadScreen under Robolectric against the real DownloadManager and a PlaybackViewModel
 * bound through PlaybackHost, and feeds the screen the manager's task and loading flows. Each test
 * enqueues tracks, then works the downloading or downloaded tab. It checks both the manager's task
 * list and the rendered nodes, polling with waitUntil because downloads, export and playback
 * finish on other threads. setUp resets process-wide state (FileProvider's root cache,
 * DownloadManager's static queue field) before init, and tearDown cancels the scope, clears the
 * view models and destroys the service, so each test starts from the same state within one
 * process.
 */
package com.lorlalor.ui.download

import android.app.Application
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.LocalActivityResultRegistryOwner
import androidx.activity.result.ActivityResultRegistry
import androidx.activity.result.ActivityResultRegistryOwner
import androidx.activity.result.contract.ActivityResultContract
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.core.app.ActivityOptionsCompat
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.test.core.app.ApplicationProvider
import com.lorlalor.StandIn
import com.lorlalor.data.download.DownloadManager
import com.lorlalor.data.download.DownloadStatus
import com.lorlalor.data.download.DownloadTask
import com.lorlalor.data.music.PlayableTrack
import com.lorlalor.playback.AudioQuality
import com.lorlalor.playback.MusicPlaybackService
import com.lorlalor.playback.PlaybackHost
import com.lorlalor.playback.PlaybackViewModel
import com.lorlalor.ui.home.MusicRoute
import com.lorlalor.ui.home.PlayDownloadedTracks
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.URI
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class DownloadScreenTest {
    // A standard test dispatcher brings coroutines of the screen's scope back to the main thread after
    // withContext, as the app's main dispatcher does (the default unconfined one resumes on the IO thread).
    @OptIn(ExperimentalTestApi::class)
    @get:Rule
    val rule = createAndroidComposeRule<ComponentActivity>(StandardTestDispatcher())
    private val app: Application = ApplicationProvider.getApplicationContext()
    private lateinit var scope: CoroutineScope
    private val store = ViewModelStore()
    private val routes = mutableStateListOf<MusicRoute>()
    private lateinit var service: MusicPlaybackService
    private lateinit var vm: PlaybackViewModel
    private val destination = Uri.parse("content://com.example.documents/song.mp3")
    private val moon = PlayableTrack(songMid = "0001YueGuang", mediaMid = "m0001YueGuang", title = "月光", artist = "林雪")
    private val snow = PlayableTrack(songMid = "0002ChuXue", mediaMid = "m0002ChuXue", title = "初雪", artist = "林雪")

    @Before
    fun setUp() {
        StandIn.start()
        forgetFileProviderRoots()
        // The field is static (it is set with a null receiver); nulling it by reflection before
        // init keeps anything an earlier test left there out of this one.
        DownloadManager::class.java.getDeclaredField("queue").apply { isAccessible = true }.set(null, null)
        // SupervisorJob keeps one failed child from cancelling the others; tearDown cancels the
        // whole scope so no download work outlives its test.
        scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        DownloadManager.init(app, scope)
        service = PlaybackHost.bind(app)
        vm = ViewModelProvider(store, ViewModelProvider.AndroidViewModelFactory(app))[PlaybackViewModel::class.java]
        // The system file picker answers the CreateDocument request with [destination].
        val picker = object : ActivityResultRegistryOwner {
            override val activityResultRegistry = object : ActivityResultRegistry() {
                // onLaunch ignores the contract and the input and dispatches destination as the
                // result for every request, so no activity is started and the result arrives at
                // once.
                override fun <I, O> onLaunch(requestCode: Int, contract: ActivityResultContract<I, O>, input: I, options: ActivityOptionsCompat?) {
                    dispatchResult(requestCode, destination)
                }
            }
        }
        rule.setContent {
            // Collecting both flows as Compose state makes the screen recompose whenever the
            // manager's tasks or loading flag change.
            val tasks by DownloadManager.tasks.collectAsState()
            val loading by DownloadManager.isLoading.collectAsState()
            CompositionLocalProvider(LocalActivityResultRegistryOwner provides picker) {
                DownloadScreen(tasks, loading, PlayDownloadedTracks(vm, routes), DownloadManager::remove,
                    DownloadManager::resume, DownloadManager::pause, DownloadManager::resume, {})
            }
        }
    }

    @After
    fun tearDown() {
        StandIn.resetConfig()
        scope.cancel()
        store.clear()
        service.onDestroy()
        forgetFileProviderRoots()
    }

    /** FileProvider keeps its roots per authority for the whole process; each test's app has other folders. */
    private fun forgetFileProviderRoots() =
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()

    /**
     * Waits up to 20 s for the predicate to hold on the current task list, then reads the list
     * again and returns it to the caller.
     */
    private fun tasks(what: (List<DownloadTask>) -> Boolean): List<DownloadTask> {
        rule.waitUntil(20_000) { what(DownloadManager.tasks.value) }
        return DownloadManager.tasks.value
    }

    /**
     * Passes as soon as at least one node matches; otherwise waitUntil fails the test after 20 s.
     */
    private fun shows(matcher: SemanticsMatcher) = rule.waitUntil(20_000) { rule.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Labels such as 删除 and 取消 can also exist outside the dialog, so the match is limited to nodes
     * that have a dialog ancestor.
     */
    private fun dialogButton(label: String) = rule.onNode(hasText(label) and hasAnyAncestor(isDialog()))

    @Test
    fun downloadingTabShowsProgressPausesResumesAndDeletesAfterConfirmation() {
        StandIn.config("_audio_bps" to 15_000)
        runBlocking { DownloadManager.enqueue(moon, AudioQuality.HIGH) }
        rule.onNodeWithText("剩余空间", substring = true).assertExists()
        // A node matches only if its ProgressBarRangeInfo has a current value above 0; nodes
        // without the property fall back to 0f and never match, so this waits until the download
        // has reported progress.
        shows(SemanticsMatcher("progress") { it.config.getOrElseNullable(SemanticsProperties.ProgressBarRangeInfo) { null }?.current ?: 0f > 0f })
        rule.onNodeWithText("月光").assertExists()

        // 暂停 pauses the single task; the manager's status is awaited before the 已暂停 label, and 继续
        // then brings the task back to DOWNLOADING.
        rule.onNodeWithContentDescription("暂停").performClick()
        tasks { it.single().status == DownloadStatus.PAUSED }
        shows(hasText("已暂停"))
        rule.onNodeWithContentDescription("继续").performClick()
        tasks { it.single().status == DownloadStatus.DOWNLOADING }

        rule.onNodeWithContentDescription("删除").performClick()
        // Cancelling the delete dialog changes nothing, so the count is checked at once without
        // waiting.
        dialogButton("取消").performClick()
        assertEquals(1, DownloadManager.tasks.value.size)
        rule.onNodeWithContentDescription("删除").performClick()
        dialogButton("删除").performClick()
        tasks { it.isEmpty() }
        shows(hasText("没有正在下载的歌曲"))
    }

    @Test
    fun downloadedTabPlaysExportsSharesAndDeletesSelected() {
        // enqueue suspends, so each call runs in runBlocking; completion of both downloads is
        // awaited separately on the next line.
        listOf(moon, snow).forEach { runBlocking { DownloadManager.enqueue(it, AudioQuality.STANDARD) } }
        // done keeps the manager's order, which later picks moon's 更多 button and is the expected
        // play queue.
        val done = tasks { list -> list.size == 2 && list.all { it.status == DownloadStatus.COMPLETED } }
        rule.onNodeWithText("已下载").performClick()
        // Single-track repeat keeps 初雪 current once it starts, so the wait below cannot miss it.
        PlaybackHost.repeatOne(vm)
        rule.onNodeWithText("初雪").performClick()
        rule.waitUntil(20_000) {
            // Each poll runs main-looper work due within the next 10 ms, so posted playback
            // updates reach uiState while the test thread waits.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            // Tapping one downloaded song plays all downloaded songs in list order, starting at
            // the tapped one.
            vm.uiState.value.let { it.queue == done.map(DownloadTask::track) && it.currentTrack == snow && it.isPlaying }
        }
        // Starting playback from this screen pushes exactly one Player route onto routes.
        assertEquals(listOf(MusicRoute.Player), routes.toList())

        val out = ByteArrayOutputStream()
        // Bytes the app writes to destination through the content resolver land in out.
        shadowOf(app.contentResolver).registerOutputStream(destination, out)
        // completedFilePath returns a URI string for the finished file; the file is used below to
        // compare the exported bytes, to build the expected share URI and to check deletion.
        val file = File(URI(runBlocking { DownloadManager.completedFilePath(moon) }!!))
        val moreOfMoon = rule.onAllNodesWithContentDescription("更多")[done.indexOfFirst { it.track == moon }]
        moreOfMoon.performClick()
        rule.onNodeWithText("导出歌曲").performClick()
        // Export finishes off the test thread, and the toast is the signal that it is done.
        rule.waitUntil(20_000) { ShadowToast.getTextOfLatestToast() == "歌曲已导出" }
        assertArrayEquals(file.readBytes(), out.toByteArray())

        moreOfMoon.performClick()
        rule.onNodeWithText("分享").performClick()
        // Share starts an activity whose EXTRA_INTENT holds the ACTION_SEND intent; its stream is
        // a FileProvider URI ending in the file's name, which is why stale FileProvider roots
        // would break this check.
        rule.waitUntil(20_000) { shadowOf(rule.activity).peekNextStartedActivity() != null }
        val send = shadowOf(rule.activity).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("content://com.lorlalor.downloads/downloads/${file.name}", send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java).toString())

        // In selection mode, tapping rows selects both songs, 删除 on the toolbar opens the dialog,
        // and confirming removes the tasks and the file on disk.
        rule.onNodeWithText("选择").performClick()
        rule.onNodeWithText("月光").performClick()
        rule.onNodeWithText("初雪").performClick()
        rule.onNodeWithText("删除").performClick()
        dialogButton("删除").performClick()
        tasks { it.isEmpty() }
        assertFalse(file.exists())
    }
}
