/*
 * Runs PlaybackViewModel against a MusicPlaybackService that PlaybackHost builds and binds, with
 * the StandIn server serving the songs' audio. Each test starts the server, binds a new service
 * and connects a view model through a private ViewModelStore; stop() clears that store before
 * destroying the service. until() steps Robolectric's main looper until the UI state matches. The
 * tests cover queue navigation and repeat modes, queue edits, history, restoring a snapshot after
 * a service restart, the sleep timer, the overlay window, downloaded files and audio quality.
 */
package com.lorlalor.playback

import android.app.Application
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.analytics.AnalyticsListener
import androidx.media3.exoplayer.source.LoadEventInfo
import androidx.media3.exoplayer.source.MediaLoadData
import androidx.test.core.app.ApplicationProvider
import com.lorlalor.MainActivity
import com.lorlalor.StandIn
import com.lorlalor.data.UserPreferences
import com.lorlalor.data.download.DownloadManager
import com.lorlalor.data.download.DownloadStatus
import android.os.Looper
import com.lorlalor.data.music.PlayableTrack
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl

/** PlaybackViewModel with MusicPlaybackService bound as the app binds it, playing the stand-in's audio. */
@RunWith(RobolectricTestRunner::class)
// The sleep timer reads System.currentTimeMillis(); instrumented, it follows Robolectric's clock.
@Config(instrumentedPackages = ["com.lorlalor.data.UserPreferences", "com.lorlalor.playback.MusicPlaybackService"])
class PlaybackViewModelTest {
    // Finds the overlay's composable in its window.
    @get:Rule val rule = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val store = ViewModelStore()
    /**
     * a to d are catalog songs from PlaybackHost.song, with song ids 100001 to 100004.
     */
    private val a = PlaybackHost.song(1, "0001YueGuang", "月光小径")
    private val b = PlaybackHost.song(2, "0002ChuXue", "初雪")
    private val c = PlaybackHost.song(3, "0003ZhiFeiJi", "纸飞机")
    private val d = PlaybackHost.song(4, "0004DengHuo", "城市灯火")
    private lateinit var service: MusicPlaybackService
    private lateinit var vm: PlaybackViewModel

    private val state get() = vm.uiState.value
    /**
     * The service must hold exactly one session, or single() throws.
     */
    private val player get() = service.sessions.single().player

    @Before
    fun start() {
        StandIn.start()
        service = PlaybackHost.bind(app)
        vm = connect()
    }

    @After
    fun stop() {
        // The view model is cleared before the service it is connected to is destroyed.
        store.clear()
        service.onDestroy()
        StandIn.resetConfig()
    }

    /** A new PlaybackViewModel in place of the last one, connected to the service. */
    private fun connect(): PlaybackViewModel {
        // Clearing drops the previous view model, so the provider creates a new one instead of
        // returning the stored instance.
        store.clear()
        return ViewModelProvider(store, ViewModelProvider.AndroidViewModelFactory(app))[PlaybackViewModel::class.java]
            .also { until { it.uiState.value.isConnected } }
    }

    private fun until(condition: () -> Boolean) = PlaybackHost.until({ state }, condition)

    /**
     * Index i must be current and actually playing, not merely selected.
     */
    private fun at(index: Int) = until { state.currentIndex == index && state.isPlaying }

    @Test
    fun playsAListAndMovesThroughIt() {
        // List repeat is tested too, so the tracks are held by slow audio: a 60 s track at five
        // times real time, where Robolectric would play it through as fast as it arrives.
        StandIn.config("_audio_seconds" to 60, "_audio_bps" to 220_500)
        // An empty list leaves no queue and no preparation running.
        vm.playTracks(emptyList(), 0)
        assertTrue(state.queue.isEmpty() && !state.isPreparingQueue)
        // A start index of 7 in a three-track list ends up on index 2, the last track.
        vm.playTracks(listOf(a, b, c), 7)
        at(2)
        // Playing the same list from index 1 replaces the queue rather than appending to it.
        vm.playTracks(listOf(a, b, c), 1)
        at(1)
        assertEquals(listOf(a, b, c), state.queue)
        assertEquals(b, state.currentTrack)
        vm.skipToNext(); at(2)
        // Before any toggle, next from the last track wraps to index 0 and previous from 0 wraps
        // to the last, as in list repeat.
        vm.skipToNext(); at(0)
        vm.skipToPrevious(); at(2)
        vm.playAt(1); at(1)
        // The first toggle gives REPEAT_MODE_ONE, yet skipToNext still moves on (1 to 2, then 2 to
        // 0), while skipToPrevious from index 0 stays at 0.
        vm.toggleRepeatMode()
        until { state.repeatMode == Player.REPEAT_MODE_ONE }
        vm.skipToNext(); at(2)
        vm.skipToNext(); at(0)
        vm.skipToPrevious(); at(0)
        // The second toggle goes from ONE to ALL.
        vm.toggleRepeatMode()
        until { state.repeatMode == Player.REPEAT_MODE_ALL }
    }

    @Test
    fun editsTheQueue() {
        PlaybackHost.repeatOne(vm)
        vm.playTracks(listOf(a, b), 0); at(0)
        // next = true inserts c right after the current index 0, giving a, c, b, and sets its
        // message; next = false appends d at the end.
        vm.enqueue(c, next = true)
        until { state.queue == listOf(a, c, b) }
        assertEquals("已设为下一首播放", state.message)
        vm.enqueue(d, next = false)
        until { state.queue == listOf(a, c, b, d) }
        assertEquals("已加入播放列表", state.message)
        vm.removeAt(1)
        until { state.queue == listOf(a, b, d) }
        // The indices refer to the queue as it stands at the call: 0 and 2 of a, b, d leave only
        // b.
        vm.removeTracks(setOf(0, 2))
        until { state.queue == listOf(b) }
        vm.clearQueue()
        // Clearing the queue also empties the player and sets the current index to -1.
        until { state.queue.isEmpty() && state.currentIndex == -1 && player.mediaItemCount == 0 }
    }

    @Test
    fun recordsHistoryOncePerTrackAndKeepsItAcrossRestarts() {
        vm.playTracks(listOf(a, b), 0); at(0)
        // History is newest first and gains an entry as a track starts. With no repeatOne here, a
        // plays through and b starts, giving b, a.
        until { state.history == listOf(a) }
        until { state.currentIndex == 1 && state.history == listOf(b, a) }
        // Playing a again moves it to the front instead of adding a duplicate.
        vm.playAt(0); at(0)
        until { state.history == listOf(a, b) }
        vm.clearQueue()
        // A new view model reads the same history, so it is kept beyond the old instance.
        vm = connect()
        assertEquals(listOf(a, b), state.history)
        // removeHistoryTrack updates the state at once, with no wait; clearHistory is checked
        // after reconnecting.
        vm.removeHistoryTrack(a)
        assertEquals(listOf(b), state.history)
        vm.clearHistory()
        vm = connect()
        assertTrue(state.history.isEmpty())
    }

    @Test
    fun restoresTheQueuePausedAfterTheServiceRestarts() {
        PlaybackHost.repeatOne(vm)
        vm.playTracks(listOf(a, b), 1); at(1)
        store.clear()
        service.onDestroy()
        // The last snapshot is written on an IO thread; the new service reads it once, at creation.
        until { PlaybackSnapshotStore(app).load()?.let { it.tracks == listOf(a, b) && it.index == 1 } == true }
        // Binding again builds a new service, which reads the saved snapshot.
        service = PlaybackHost.bind(app)
        vm = connect()
        until { state.queue == listOf(a, b) && state.currentIndex == 1 }
        // After a full second on the clock the player is still neither playing nor set to play, so
        // the queue comes back paused.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertFalse(state.isPlaying || player.playWhenReady)
    }

    @Test
    fun sleepTimerPauses() {
        vm.playTracks(listOf(a, b), 0); at(0)
        // Moving the main looper's clock 61 s must carry it past the timer set by sleep(1).
        UserPreferences.sleep(1)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61))
        until { !state.isPlaying && !player.playWhenReady }
        // Once the timer has fired, sleepUntil is reset to 0.
        assertEquals(0L, UserPreferences.state.value.sleepUntil)
    }

    @Test
    fun showsTheOverlayWhilePlayingAndTheAppIsNotVisible() {
        // The overlay needs both this preference and the overlay permission granted below.
        UserPreferences.playerOverlay(true)
        ShadowSettings.setCanDrawOverlays(true)
        PlaybackHost.repeatOne(vm)
        // The shadow window manager lists every added window, which is how the overlay is found
        // and watched.
        val windows = Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(WindowManager::class.java))
        vm.playTracks(listOf(a, b), 0); at(0)
        until { windows.views.isNotEmpty() }
        val overlay = windows.views.single()
        // Being a ComposeView lets the compose rule reach the overlay's buttons by content
        // description.
        assertTrue(overlay is ComposeView)
        rule.onNodeWithContentDescription("下一曲").performClick()
        at(1)
        rule.onNodeWithContentDescription("播放列表").performClick()
        // The playlist button starts MainActivity with "queue" as the player destination extra.
        val started = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, started.component!!.className)
        assertEquals("queue", started.getStringExtra(MainActivity.EXTRA_PLAYER_DESTINATION))
        // Collapsing removes the window until the overlay is next due: here, the app shown and left.
        rule.onNodeWithContentDescription("收起播放器").performClick()
        rule.waitForIdle()
        until { overlay !in windows.views }
        // The activity's own window is listed beside the overlay.
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup()
        // Pausing and stopping the only activity counts as the app being left, and the overlay
        // window returns.
        activity.pause().stop()
        until { overlay in windows.views }
        rule.onNodeWithContentDescription("收起播放器").assertExists()
        // Bringing the activity back to the screen removes the overlay again.
        activity.restart()
        until { overlay !in windows.views }
        // Switched back off so the setting doesn't carry into other tests.
        UserPreferences.playerOverlay(false)
    }

    @Test
    fun playsADownloadedTrackFromItsFile() {
        // Records the URI of every completed load, showing where the audio was read from.
        val loaded = CopyOnWriteArrayList<String>()
        (player as ExoPlayer).addAnalyticsListener(object : AnalyticsListener {
            override fun onLoadCompleted(time: AnalyticsListener.EventTime, info: LoadEventInfo, data: MediaLoadData) {
                loaded += info.uri.toString()
            }
        })
        // c is downloaded at STANDARD quality, and the test waits for its task to reach COMPLETED.
        runBlocking { DownloadManager.enqueue(c, AudioQuality.STANDARD) }
        until { DownloadManager.tasks.value.any { it.track == c && it.status == DownloadStatus.COMPLETED } }
        vm.playDownloadedTracks(DownloadManager.tasks.value.filter { it.track == c }, 0)
        at(0)
        // A file: URI ending in .wav shows the local file was played; on failure, the loaded list
        // is the message.
        assertTrue(loaded.toString(), loaded.any { it.startsWith("file:") && it.endsWith(".wav") })
    }

    @Test
    fun switchesQualityAndGivesUpOnAFailingSource() {
        vm.playTracks(listOf(a, b), 0); at(0)
        // Paused, so the track doesn't change while the new quality's source is looked up.
        vm.togglePlayPause()
        until { !state.isPlaying }
        // The new quality is saved in the playback_preferences shared preferences and in
        // UserPreferences, and both queued items are re-tagged with it.
        vm.setAudioQuality(AudioQuality.STANDARD)
        until { state.audioQuality == AudioQuality.STANDARD }
        assertEquals("standard", app.getSharedPreferences("playback_preferences", 0).getString("audio_quality", null))
        assertEquals(AudioQuality.STANDARD, UserPreferences.state.value.quality)
        until { (0..1).all { player.getMediaItemAt(it).mediaMetadata.extras!!.getString("audio_quality") == "standard" } }

        // This song can't be played here, which shows the playback error message.
        vm.playTracks(listOf(PlaybackHost.song(7, "0007ChangYe", "长夜")), 0)
        until { state.message == "这首歌暂时无法播放，请试试其他歌曲" }
        // HIGH fails as well, so the quality stays STANDARD and the message says the old quality
        // was kept.
        vm.setAudioQuality(AudioQuality.HIGH)
        until { state.message == "当前音质暂时不可用，已保留原音质" }
        assertEquals(AudioQuality.STANDARD, state.audioQuality)
    }
}
