/*
 * Uses one ViewModelStore for the playback and library models, so both are cleared together in
 * stop. start waits until the playback model is connected and the library has loaded. Each test
 * then plays tracks under single-track repeat and pauses at fixed positions wherever lyrics or
 * seeking depend on time. UI actions go through taps or semantics actions. Every effect is awaited
 * on uiState, library state or DownloadManager tasks through until, because the service updates
 * state asynchronously.
 */
package com.lorlalor.ui.player

import android.app.Application
import android.content.Context
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotDisplayed
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import androidx.compose.ui.test.swipeUp
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.media3.common.Player
import androidx.test.core.app.ApplicationProvider
import com.lorlalor.StandIn
import com.lorlalor.data.download.DownloadManager
import com.lorlalor.data.library.LibraryViewModel
import com.lorlalor.data.music.PlayableTrack
import com.lorlalor.playback.AudioQuality
import com.lorlalor.playback.MusicPlaybackService
import com.lorlalor.playback.PlaybackHost
import com.lorlalor.playback.PlaybackViewModel
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Player screen, queue sheet, mini player and song actions on the real PlaybackViewModel, bound to the service. */
@RunWith(RobolectricTestRunner::class)
class PlayerTest {
    @get:Rule val rule = createComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val store = ViewModelStore()
    private val a = PlaybackHost.song(1, "0001YueGuang", "月光小径")
    private val b = PlaybackHost.song(2, "0002ChuXue", "初雪")
    private val c = PlaybackHost.song(3, "0003ZhiFeiJi", "纸飞机")
    private val d = PlaybackHost.song(4, "0004DengHuo", "城市灯火")
    private lateinit var service: MusicPlaybackService
    private lateinit var vm: PlaybackViewModel
    private lateinit var library: LibraryViewModel
    private val state get() = vm.uiState.value

    /**
     * The reified type picks the class; both models come from the same store, so stop's
     * store.clear clears them together.
     */
    private inline fun <reified T : ViewModel> model() = ViewModelProvider(store, ViewModelProvider.AndroidViewModelFactory(app))[T::class.java]

    @Before
    fun start() {
        StandIn.start()
        // Long enough for the lyrics' later lines. Under Robolectric a track plays many times faster
        // than real time, so the tests pause where the position matters.
        StandIn.config("_audio_seconds" to 60)
        service = PlaybackHost.bind(app)
        vm = model()
        library = model()
        // Tests begin only once the player is connected and the library has loaded, so the first
        // taps act on both.
        until { state.isConnected && !library.state.value.loading }
    }

    @After
    fun stop() {
        store.clear()
        service.onDestroy()
        StandIn.resetConfig()
    }

    private fun until(condition: () -> Boolean) = PlaybackHost.until({ state }, condition)

    // Held by single-track repeat: only the test's own steps move the player on.
    private fun play(vararg tracks: PlayableTrack) {
        PlaybackHost.repeatOne(vm)
        vm.playTracks(tracks.toList(), 0)
        // Waiting for index 0 and playing confirms that the new queue took effect before any later
        // step.
        until { state.currentIndex == 0 && state.isPlaying }
    }

    /** Paused, the position stays where it was put. */
    private fun pauseAt(position: Long) {
        if (state.isPlaying) vm.togglePlayPause()
        vm.seekTo(position)
        // Waiting until buffering has ended and the position is exact means the screen then
        // reflects that position.
        until { !state.isPlaying && !state.isBuffering && state.positionMs == position }
    }

    private fun tap(description: String) = rule.onNodeWithContentDescription(description).performClick()

    // Sheets and dialogs reach below the small test screen, so their rows are clicked by action.
    private fun choose(text: String) = rule.onNode(hasText(text) and hasClickAction()).performSemanticsAction(SemanticsActions.OnClick)

    /**
     * The queue sheet is composed on top of the player only while queue is true, and its dismiss
     * callback sets it back to false.
     */
    private fun showPlayer() = rule.setContent {
        val playback by vm.uiState.collectAsState()
        var queue by remember { mutableStateOf(false) }
        PlayerScreen(
            state = playback,
            onBack = {},
            onPlayPause = vm::togglePlayPause,
            onSeek = vm::seekTo,
            onTogglePlayMode = vm::toggleRepeatMode,
            onShowQueue = { queue = true },
            onSkipNext = vm::skipToNext,
            onSkipPrevious = vm::skipToPrevious,
            onSwitchQuality = vm::setAudioQuality,
            onToggleFavorite = library::toggleFavorite,
            onDownload = { track, quality -> runBlocking { DownloadManager.enqueue(track, quality) } },
            onPlayError = {},
        )
        if (queue) PlaybackQueueSheet(playback.queue, playback.currentIndex, { queue = false }, vm::playAt, vm::removeAt, vm::removeTracks, vm::clearQueue)
    }

    @Test
    fun playerShowsAndControlsTheTrack() {
        showPlayer()
        play(a, b)
        tap("暂停")
        until { !state.isPlaying }
        rule.onNodeWithText("月光小径").assertExists()
        tap("播放")
        until { state.isPlaying }
        tap("下一首")
        until { state.currentIndex == 1 && state.isPlaying }
        rule.onNodeWithText("初雪").assertExists()
        tap("上一首")
        until { state.currentIndex == 0 && state.isPlaying }
        tap("暂停")
        until { !state.isPlaying }
        // The seek slider is the node that exposes SetProgress; its value is in milliseconds, so
        // 30_000f seeks to 30 s.
        rule.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))
            .performSemanticsAction(SemanticsActions.SetProgress) { it(30_000f) }
        until { state.positionMs == 30_000L }
        // The button is labelled with the current mode: play() leaves single repeat, shown as
        // 单曲循环, and a tap moves to REPEAT_MODE_ALL, shown as 列表循环; a second tap goes back.
        tap("单曲循环")
        until { state.repeatMode == Player.REPEAT_MODE_ALL }
        tap("列表循环")
        until { state.repeatMode == Player.REPEAT_MODE_ONE }
        // Tapping the current quality label opens the choices.
        rule.onNodeWithText("高品质").performClick()
        rule.onNodeWithText("标准音质").performClick()
        until { state.audioQuality == AudioQuality.STANDARD }
        tap("收藏")
        // Favorites is the first playlist.
        until { library.state.value.playlists.first().tracks == listOf(a) }
        tap("下载")
        // The download dialog picks a quality first; 下载 then enqueues a task with that quality.
        choose("无损音质")
        choose("下载")
        until { DownloadManager.tasks.value.any { it.track == a && it.quality == AudioQuality.LOSSLESS } }
    }

    @Test
    fun queueSheetPlaysAndRemoves() {
        showPlayer()
        play(a, b, c, d)
        tap("播放队列")
        // The rows of the other three songs are clickable.
        listOf("初雪", "纸飞机", "城市灯火").forEach { rule.onNode(hasText(it) and hasClickAction()).assertExists() }
        choose("纸飞机")
        // Playing 纸飞机 from the sheet moves to index 2 and leaves the queue unchanged.
        until { state.currentIndex == 2 }
        rule.onNodeWithContentDescription("移除初雪").performSemanticsAction(SemanticsActions.OnClick)
        until { state.queue == listOf(a, c, d) }
        // After 初雪 is removed, the checkboxes follow the queue order a, c, d; ticking 0 and 2
        // selects a and d and leaves c.
        rule.onAllNodes(isToggleable()).apply {
            get(0).performSemanticsAction(SemanticsActions.OnClick)
            get(2).performSemanticsAction(SemanticsActions.OnClick)
        }
        choose("删除所选")
        until { state.queue == listOf(c) }
        choose("清空")
        until { state.queue.isEmpty() }
    }

    @Test
    fun lyricsFollowThePositionAndATappedLineSeeks() {
        showPlayer()
        play(a)
        pauseAt(1_000)
        // Lyrics load after the track starts; at 1 s the first line, the song's title line, shows.
        rule.waitUntil(10_000) { rule.onAllNodesWithText("月光小径 - 林雪").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("月光小径 - 林雪").assertIsDisplayed()
        pauseAt(24_000)
        // At 24 s the list has scrolled the first line out of view; assertIsNotDisplayed throws
        // until then, so runCatching turns it into a poll.
        rule.waitUntil(5_000) { runCatching { rule.onNodeWithText("月光小径 - 林雪").assertIsNotDisplayed() }.isSuccess }
        rule.onNodeWithText("我把心事说给风听").assertIsDisplayed()
        // Lines answer taps only while the list is being browsed.
        rule.onNode(hasScrollAction()).performTouchInput { swipeUp() }
        rule.onNodeWithText("雪落在你的肩上").performClick()
        // 16_800 ms is the time of the tapped line, so the seek lands exactly there.
        until { state.positionMs == 16_800L }
    }

    @Test
    fun miniPlayerShowsControlsAndMoves() {
        // Taken from the same store as the other models, so stop clears it too.
        val placement = model<MiniPlayerPlacementViewModel>()
        var opened = ""
        rule.setContent {
            val playback by vm.uiState.collectAsState()
            MiniPlayer(playback, { opened += "player" }, vm::togglePlayPause, vm::skipToPrevious, vm::skipToNext, { opened += "queue" }, placementViewModel = placement)
        }
        play(a, b)
        pauseAt(1_000)
        rule.waitUntil(10_000) { rule.onAllNodesWithText("月光小径 - 林雪").fetchSemanticsNodes().isNotEmpty() }
        tap("播放")
        until { state.isPlaying }
        tap("暂停")
        until { !state.isPlaying }
        tap("下一曲")
        until { state.currentIndex == 1 && state.isPlaying }
        tap("上一曲")
        until { state.currentIndex == 0 && state.isPlaying }
        // 播放列表 logs "queue"; after the pause at 5 s the mini player shows 沿着月光走回家, and tapping it
        // logs "player", so the log reads queueplayer.
        tap("播放列表")
        pauseAt(5_000)
        rule.waitUntil(5_000) { rule.onAllNodesWithText("沿着月光走回家").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("沿着月光走回家").performClick()
        assertEquals("queueplayer", opened)
        tap("收起播放器")
        // Collapsed, the mini player hides its skip controls and offers 展开播放器 instead.
        rule.onNodeWithContentDescription("下一曲").assertDoesNotExist()
        // Drags the collapsed player 60 px right and 120 px up from its centre.
        rule.onNodeWithContentDescription("展开播放器").performTouchInput { swipe(center, center + Offset(60f, -120f)) }
        val moved = placement.placement.value!!
        // The stored defaults read below are x 0 and y 1, so x above 0 and y below 1 show that the
        // player moved; it also stays collapsed.
        assertTrue("$moved", moved.x > 0f && moved.y < 1f && moved.collapsed)
        // The save runs on an IO thread: a second model made before it lands would load the old values.
        val stored = app.getSharedPreferences("mini_player_placement", Context.MODE_PRIVATE)
        // All three values must be in SharedPreferences before the second model is built.
        until { stored.getFloat("x", 0f) == moved.x && stored.getFloat("y", 1f) == moved.y && stored.getBoolean("collapsed", false) }
        // A fresh ViewModelStore gives a new instance, which has to load the placement from
        // storage.
        val saved = ViewModelProvider(ViewModelStore(), ViewModelProvider.AndroidViewModelFactory(app))[MiniPlayerPlacementViewModel::class.java]
        until { saved.placement.value == moved }
    }

    @Test
    fun songActionsSheetActsOnTheTrack() {
        // The sheet is shown while target is non-null, and its dismiss callback sets it back to
        // null.
        var target by mutableStateOf<PlayableTrack?>(null)
        var opened = ""
        rule.setContent {
            val libraryState by library.state.collectAsState()
            target?.let { track ->
                SongActionsSheet(
                    track, libraryState, { target = null },
                    onNext = { vm.enqueue(track, next = true) },
                    onAppend = { vm.enqueue(track, next = false) },
                    onFavorite = { library.toggleFavorite(track) },
                    onAdd = { library.add(it, track) },
                    onCreate = { name -> library.create(name)?.let { library.add(it, track) } },
                    onSinger = { opened += "singer" },
                    onAlbum = { opened += "album" },
                    onDownload = { opened += "download" },
                )
            }
        }
        play(a, b)
        pauseAt(1_000)
        // act opens the sheet for a track, chooses each label in turn and waits for the sheet to
        // close.
        fun act(track: PlayableTrack, vararg labels: String) {
            target = track
            labels.forEach { choose(it) }
            rule.waitUntil { target == null }
        }
        // With a playing, 下一首播放 puts c right after it, and 添加到播放队列 then appends d at the end.
        act(c, "下一首播放")
        until { state.queue == listOf(a, c, b) }
        act(d, "添加到播放队列")
        until { state.queue == listOf(a, c, b, d) }
        act(c, "收藏")
        until { library.state.value.playlists.first().tracks == listOf(c) }
        // target is set here without waiting for the sheet to close; since c is already in
        // favorites, the favorite action now reads 取消收藏.
        target = c
        choose("取消收藏")
        until { library.state.value.playlists.first().tracks.isEmpty() }
        target = c
        choose("添加到歌单")
        choose("新建歌单")
        // 创建 stays disabled while the name is empty or only spaces.
        rule.onNodeWithText("创建").assertIsNotEnabled()
        rule.onNodeWithText("歌单名称").performTextInput("  ")
        rule.onNodeWithText("创建").assertIsNotEnabled()
        // Typing appends to the two spaces already in the field; the saved name is 夜跑, so the
        // spaces are trimmed before saving.
        rule.onNodeWithText("歌单名称").performTextInput("夜跑")
        rule.onNodeWithText("创建").assertIsEnabled().performClick()
        // onCreate creates the playlist and adds the sheet's track to it.
        until { library.state.value.playlists.any { it.name == "夜跑" && it.tracks == listOf(c) } }
        // An existing playlist is offered as a choice under 添加到歌单.
        act(d, "添加到歌单", "夜跑")
        until { library.state.value.playlists.single { it.name == "夜跑" }.tracks == listOf(c, d) }
        act(c, "查看歌手")
        act(c, "查看专辑")
        act(c, "下载")
        // The last three actions only call back, and each appends its word to opened in order.
        assertEquals("singeralbumdownload", opened)
    }
}
