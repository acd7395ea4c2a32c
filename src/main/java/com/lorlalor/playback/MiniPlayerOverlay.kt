package com.lorlalor.playback

import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.PixelFormat
import android.graphics.drawable.GradientDrawable
import android.provider.Settings
import android.text.TextUtils
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.WindowManager
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import androidx.media3.common.Player
import com.lorlalor.LorlalorApplication
import com.lorlalor.data.UserPreferences
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.launch

/**
 * The floating mini player shown over other apps while music plays and the app is not visible,
 * when the user turned it on (UserPreferences.playerOverlay) and granted the overlay permission.
 * It shows the current track and controls the service's player; dragging moves it, a tap on the
 * track opens the player screen.
 */
class MiniPlayerOverlay(private val service: Service, private val player: Player) {
    private val windowManager = service.getSystemService(Context.WINDOW_SERVICE) as WindowManager
    private val activityVisible = (service.application as LorlalorApplication).activityVisible
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val density = service.resources.displayMetrics.density
    private val title = TextView(service).apply {
        setTextColor(0xFFFFFFFF.toInt())
        maxLines = 2
        ellipsize = TextUtils.TruncateAt.END
    }
    private val playPause = control("播放") { if (player.isPlaying) player.pause() else player.play() }
    private val view = LinearLayout(service).apply {
        gravity = Gravity.CENTER_VERTICAL
        setPadding(dp(12), dp(4), dp(4), dp(4))
        background = GradientDrawable().apply { setColor(0xF0202124.toInt()); cornerRadius = dp(16).toFloat() }
        addView(title, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        addView(control("上一首") { player.seekToPreviousMediaItem() }.apply { setImageResource(android.R.drawable.ic_media_previous) })
        addView(playPause)
        addView(control("下一首") { player.seekToNextMediaItem() }.apply { setImageResource(android.R.drawable.ic_media_next) })
        setOnTouchListener(DragListener())
    }
    private val params = WindowManager.LayoutParams(
        dp(300),
        WindowManager.LayoutParams.WRAP_CONTENT,
        WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
        PixelFormat.TRANSLUCENT,
    ).apply {
        gravity = Gravity.TOP or Gravity.START
        x = dp(16)
        y = dp(96)
    }
    private var shown = false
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
    }

    /** Keeps the window inside the screen after a rotation or a size change. */
    fun onConfigurationChanged(newConfig: Configuration) {
        params.x = params.x.coerceIn(0, (dp(newConfig.screenWidthDp) - params.width).coerceAtLeast(0))
        params.y = params.y.coerceIn(0, (dp(newConfig.screenHeightDp) - view.height).coerceAtLeast(0))
        if (shown) windowManager.updateViewLayout(view, params)
    }

    private fun update() {
        val track = player.currentMediaItem?.toTrack()
        // Appears once music plays; pausing from the overlay keeps it until the app is visible
        // again, the setting is turned off or the queue is empty.
        val wanted = track != null && (player.isPlaying || shown) && !activityVisible.value &&
            UserPreferences.state.value.playerOverlay && Settings.canDrawOverlays(service)
        if (wanted != shown) {
            if (wanted) windowManager.addView(view, params) else windowManager.removeView(view)
            shown = wanted
        }
        if (track == null) return
        title.text = "${track.title} - ${track.artist}"
        playPause.setImageResource(if (player.isPlaying) android.R.drawable.ic_media_pause else android.R.drawable.ic_media_play)
    }

    private fun control(description: String, onClick: () -> Unit) = ImageButton(service).apply {
        contentDescription = description
        background = null
        setImageResource(android.R.drawable.ic_media_play)
        setOnClickListener { onClick() }
    }

    private fun dp(value: Int) = (value * density).toInt()

    private inner class DragListener : View.OnTouchListener {
        private val slop = ViewConfiguration.get(service).scaledTouchSlop
        private var downX = 0f
        private var downY = 0f
        private var moved = false

        override fun onTouch(v: View, event: MotionEvent): Boolean {
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    downX = event.rawX - params.x
                    downY = event.rawY - params.y
                    moved = false
                }
                MotionEvent.ACTION_MOVE -> {
                    moved = moved || abs(event.rawX - downX - params.x) > slop || abs(event.rawY - downY - params.y) > slop
                    if (moved) {
                        params.x = (event.rawX - downX).toInt()
                        params.y = (event.rawY - downY).toInt()
                        windowManager.updateViewLayout(view, params)
                    }
                }
                MotionEvent.ACTION_UP -> if (!moved) {
                    // MainActivity reads this extra and opens the player screen.
                    service.startActivity(
                        Intent().setClassName(service, "com.lorlalor.MainActivity")
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            .putExtra("player_destination", "player"),
                    )
                }
            }
            return true
        }
    }
}
