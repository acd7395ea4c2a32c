package com.lorlalor.playback

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import androidx.media3.common.Player
import androidx.media3.session.MediaSessionService
import com.lorlalor.data.music.PlayableTrack
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * The host's part of playback under Robolectric: builds MusicPlaybackService and hands its binder
 * to the app's MediaController, as the system would. Call before the app connects (before a
 * PlaybackViewModel is made); call onDestroy() on the returned service when the test ends, since
 * Media3 allows one live session per process.
 */
object PlaybackHost {
    fun bind(app: Application): MusicPlaybackService {
        // A new process has no AndroidViewModelFactory yet. Under Robolectric its static instance
        // would keep an earlier test's application, and view models would use that one's files.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }.set(null, null)
        val service = Robolectric.buildService(MusicPlaybackService::class.java).create().get()
        val intent = Intent(MediaSessionService.SERVICE_INTERFACE).setClassName(app, MusicPlaybackService::class.java.name)
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
            intent,
            ComponentName(app, MusicPlaybackService::class.java),
            service.onBind(intent),
        )
        return service
    }

    /** A stand-in catalog song by 林雪, as the playback tests queue it. */
    fun song(id: Int, mid: String, title: String) =
        PlayableTrack(songId = 100000L + id, songMid = mid, mediaMid = "m$mid", title = title, artist = "林雪")

    /**
     * Single-track repeat once [vm] is connected. Under Robolectric a track can play through before
     * a test looks at it; held like this, only the test's own step moves the player on.
     */
    fun repeatOne(vm: PlaybackViewModel) {
        until({ vm.uiState.value }) { vm.uiState.value.isConnected }
        if (vm.uiState.value.repeatMode != Player.REPEAT_MODE_ONE) vm.toggleRepeatMode()
        until({ vm.uiState.value }) { vm.uiState.value.repeatMode == Player.REPEAT_MODE_ONE }
    }

    /**
     * Runs the main looper 10 ms of its clock at a time, which the media controller's delayed
     * messages need, until [condition] holds; fails with [state] after 3000 turns.
     */
    fun until(state: () -> Any?, condition: () -> Boolean) {
        repeat(3000) {
            if (condition()) return
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            Thread.sleep(2)
        }
        error("timed out in ${state()}")
    }
}
