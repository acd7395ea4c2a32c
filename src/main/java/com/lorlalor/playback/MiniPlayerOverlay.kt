package com.lorlalor.playback

import com.lorlalor.MainActivity
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.PixelFormat
import android.provider.Settings
import android.view.Gravity
import android.view.WindowManager
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.setViewTreeLifecycleOwner
import androidx.media3.common.Player
import androidx.savedstate.SavedStateRegistryController
import androidx.savedstate.SavedStateRegistryOwner
import androidx.savedstate.setViewTreeSavedStateRegistryOwner
import com.lorlalor.LorlalorApplication
import com.lorlalor.data.UserPreferences
import com.lorlalor.ui.player.MiniPlayerPlacement
import com.lorlalor.ui.player.OverlayMiniPlayer
import com.lorlalor.ui.player.PlayerLyricsViewModel
import com.lorlalor.ui.player.miniPlayerLyrics
import com.lorlalor.ui.player.miniPlayerMetrics
import com.lorlalor.ui.theme.LorlalorTheme
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.launch

/**
 * The floating mini player shown over other apps while music plays and the app is not visible,
 * when the user turned it on (UserPreferences.playerOverlay) and granted the overlay permission.
 * It shows OverlayMiniPlayer for the service's player in a window of its own: dragging moves the
 * window, the lyrics open the player screen and the queue button its queue, and collapsing it
 * removes the window until the overlay is next due.
 */
class MiniPlayerOverlay(private val service: Service, private val player: Player) {
    private val windowManager = service.getSystemService(Context.WINDOW_SERVICE) as WindowManager
    private val activityVisible = (service.application as LorlalorApplication).activityVisible
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val density = service.resources.displayMetrics.density
    private val owner = WindowOwner()
    private val lyrics = ViewModelProvider(owner)[PlayerLyricsViewModel::class.java]
    private val expandedWidth = 288.dp
    private var state by mutableStateOf(PlaybackUiState())
    private var placement by mutableStateOf(MiniPlayerPlacement())
    private val view = ComposeView(service).apply {
        setViewTreeLifecycleOwner(owner)
        setViewTreeSavedStateRegistryOwner(owner)
        setContent {
            val track = state.currentTrack ?: return@setContent
            LorlalorTheme {
                OverlayMiniPlayer(
                    playbackState = state,
                    lyricsState = miniPlayerLyrics(lyrics, track, placement.collapsed),
                    placement = placement,
                    expandedWidth = expandedWidth,
                    onCollapsed = ::dismiss,
                    onMove = ::moveBy,
                    onDragFinished = {},
                    onToggleCollapsed = { placement = placement.copy(collapsed = !placement.collapsed) },
                    onOpenPlayer = { open("player") },
                    onTogglePlayPause = { if (player.isPlaying) player.pause() else player.play() },
                    onPrevious = player::seekToPreviousMediaItem,
                    onNext = player::seekToNextMediaItem,
                    onOpenQueue = { open("queue") },
                )
            }
        }
    }
    // The window holds the expanded player and the 8.dp around it.
    private val params = WindowManager.LayoutParams(
        px(expandedWidth + 16.dp),
        px(miniPlayerMetrics(expandedWidth, service.resources.configuration.fontScale).expandedHeight + 16.dp),
        WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
        PixelFormat.TRANSLUCENT,
    ).apply {
        gravity = Gravity.TOP or Gravity.START
        x = px(16.dp)
        y = px(96.dp)
    }
    private var shown = false
    // Set once a collapse has settled; the window stays away until the overlay is next due.
    private var dismissed = false
    private var progress: Job? = null
    private val listener = object : Player.Listener {
        override fun onEvents(player: Player, events: Player.Events) = update()
    }

    fun start() {
        player.addListener(listener)
        scope.launch { merge(activityVisible, UserPreferences.state).collect { update() } }
    }

    fun release() {
        scope.cancel()
        player.removeListener(listener)
        if (shown) windowManager.removeView(view)
        shown = false
        owner.viewModelStore.clear()
        owner.lifecycle.currentState = Lifecycle.State.DESTROYED
    }

    /** Keeps the window inside the screen after a rotation or a size change. */
    fun onConfigurationChanged(newConfig: Configuration) {
        params.x = params.x.coerceIn(0, (px(newConfig.screenWidthDp.dp) - params.width).coerceAtLeast(0))
        params.y = params.y.coerceIn(0, (px(newConfig.screenHeightDp.dp) - params.height).coerceAtLeast(0))
        if (shown) windowManager.updateViewLayout(view, params)
    }

    private fun update() {
        val allowed = player.currentMediaItem != null && !activityVisible.value &&
            UserPreferences.state.value.playerOverlay && Settings.canDrawOverlays(service)
        // A collapsed overlay comes back once it is due anew: after a pause (buffering between
        // tracks is not one), the app shown, the setting turned off or the queue emptied.
        if (!allowed || !player.playWhenReady) dismissed = false
        // Appears once music plays; pausing from the overlay keeps it until the app is visible
        // again, the setting is turned off or the queue is empty.
        val wanted = allowed && (player.isPlaying || shown) && !dismissed
        // Only a shown overlay reads the state, so a hidden one doesn't rebuild it on every event.
        if (wanted) state = state.updatedFrom(player)
        if (wanted == shown) return
        shown = wanted
        if (wanted) {
            placement = MiniPlayerPlacement()
            windowManager.addView(view, params)
            // The position moves on without player events; the lyric line follows it.
            progress = scope.launch {
                while (true) {
                    delay(500)
                    state = state.updatedFrom(player)
                }
            }
        } else {
            progress?.cancel()
            windowManager.removeView(view)
        }
    }

    private fun dismiss() {
        dismissed = true
        update()
    }

    private fun moveBy(x: Float, y: Float) {
        params.x += x.roundToInt()
        params.y += y.roundToInt()
        onConfigurationChanged(service.resources.configuration)
    }

    // MainActivity reads this extra and opens the player screen, with the queue sheet for "queue".
    private fun open(destination: String) = service.startActivity(
        Intent(service, MainActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            .putExtra(MainActivity.EXTRA_PLAYER_DESTINATION, destination),
    )

    private fun px(value: Dp) = (value.value * density).roundToInt()

    /** What a ComposeView needs from its window outside an activity, and the lyrics' store. */
    private class WindowOwner : LifecycleOwner, SavedStateRegistryOwner, ViewModelStoreOwner {
        override val lifecycle = LifecycleRegistry(this)
        private val savedState = SavedStateRegistryController.create(this)
        override val savedStateRegistry get() = savedState.savedStateRegistry
        override val viewModelStore = ViewModelStore()

        init {
            savedState.performRestore(null)
            lifecycle.currentState = Lifecycle.State.RESUMED
        }
    }
}
