/*
 * Hosts the media session around one ExoPlayer and keeps its play queue across service restarts.
 * On creation it builds the player and starts a writer coroutine that saves snapshots from a
 * conflated channel. It then loads the last snapshot off the main thread and restores it only if
 * nothing was queued in the meantime. Snapshots are sent only after that load finishes: on every
 * player event, every five seconds while playing, on task removal and on destroy. A one-second
 * loop also enforces the sleep timer, and the session and mini player overlay share the same
 * player.
 */
package com.lorlalor.playback

import android.app.PendingIntent
import android.content.Intent
import android.content.res.Configuration
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.common.Timeline
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.session.MediaSession
import androidx.media3.session.MediaSessionService
import com.lorlalor.data.UserPreferences
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.Channel

@OptIn(UnstableApi::class)
class MusicPlaybackService : MediaSessionService() {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * Conflated, so it holds only the newest pending snapshot: trySend never suspends, and a
     * snapshot that has not yet been written is replaced by a newer one.
     */
    private val snapshots = Channel<PlaybackSnapshot>(Channel.CONFLATED)
    private var mediaSession: MediaSession? = null
    private var miniPlayerOverlay: MiniPlayerOverlay? = null
    private var restoreJob: Job? = null
    private var periodicSave: Job? = null
    /**
     * Stays false until the load attempt ends, so the empty player at startup never overwrites the
     * stored snapshot.
     */
    private var restored = false
    /**
     * Set when the queue changes before the load completes, which makes the restore step back off
     * instead of replacing it.
     */
    private var timelineChanged = false

    private val persistenceListener = object : Player.Listener {
        override fun onEvents(player: Player, events: Player.Events) {
            if (restored) saveSnapshot(player)
        }

        override fun onTimelineChanged(timeline: Timeline, reason: Int) {
            timelineChanged = true
        }
    }

    override fun onCreate() {
        super.onCreate()
        val player = ExoPlayer.Builder(this)
            .setMediaSourceFactory(DefaultMediaSourceFactory(this).setDataSourceFactory(trackDataSourceFactory(this)))
            .setAudioAttributes(
                AudioAttributes.Builder().setContentType(C.AUDIO_CONTENT_TYPE_MUSIC).setUsage(C.USAGE_MEDIA).build(),
                true
            )
            .setHandleAudioBecomingNoisy(true)
            .setWakeMode(C.WAKE_MODE_NETWORK)
            .build()
        // This is the default; a restored snapshot overrides it.
        player.repeatMode = Player.REPEAT_MODE_ALL
        val store = PlaybackSnapshotStore(this)
        scope.launch(Dispatchers.IO) {
            // Writes run one at a time on IO, and the loop ends once the channel is closed and
            // drained.
            for (snapshot in snapshots) store.save(snapshot)
        }
        player.addListener(persistenceListener)
        restoreJob = scope.launch {
            val snapshot = withContext(Dispatchers.IO) { store.load() }
            // Restores only into an untouched, empty player. The code reads tracks and qualities
            // by the same index, so they must have equal length; saveSnapshot builds both from one
            // item list.
            if (snapshot != null && !timelineChanged && player.mediaItemCount == 0) {
                player.setMediaItems(
                    snapshot.tracks.mapIndexed { index, track ->
                        val quality = snapshot.qualities[index]
                        track.toMediaItem(track.toPlaybackUri(quality).toString(), index, quality)
                    },
                    snapshot.index,
                    snapshot.position
                )
                player.repeatMode = snapshot.repeat
                player.setPlaybackSpeed(snapshot.speed)
                // The restored queue is loaded paused, so it does not start playing by itself.
                player.playWhenReady = false
            }
            // Set even when no snapshot was found, so that later changes get saved.
            restored = true
            periodicSave = scope.launch {
                // Every second: apply the sleep timer and periodically persist the playback state.
                while (isActive) {
                    delay(1_000)
                    val sleepUntil = UserPreferences.state.value.sleepUntil
                    // A value of 0 means no timer. Resetting it to 0 after pausing makes the timer
                    // fire only once.
                    if (sleepUntil > 0 && System.currentTimeMillis() >= sleepUntil) {
                        player.pause()
                        UserPreferences.sleep(0)
                    }
                    // Saves on ticks whose epoch second is a multiple of five. For example, a tick
                    // at second 12345 saves and one at 12346 does not.
                    if (player.isPlaying && System.currentTimeMillis() / 1_000 % 5L == 0L) saveSnapshot(player)
                }
            }
        }
        val sessionActivity = PendingIntent.getActivity(
            this,
            0,
            Intent().setClassName(this, "com.lorlalor.MainActivity").apply {
                // Brings an existing MainActivity to the front instead of stacking a new one.
                flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            },
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        mediaSession = MediaSession.Builder(this, player)
            .setSessionActivity(sessionActivity)
            .build()
        miniPlayerOverlay = MiniPlayerOverlay(this, player).also { it.start() }
    }

    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaSession? = mediaSession

    override fun onDestroy() {
        miniPlayerOverlay?.release()
        miniPlayerOverlay = null
        restoreJob?.cancel()
        periodicSave?.cancel()
        // The final save must come before release, because it reads from the player.
        mediaSession?.let { session ->
            if (restored) saveSnapshot(session.player)
            session.player.removeListener(persistenceListener)
            session.player.release()
            session.release()
        }
        // Closing after that save lets the writer drain the last snapshot and then end.
        snapshots.close()
        mediaSession = null
        super.onDestroy()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        miniPlayerOverlay?.onConfigurationChanged(newConfig)
    }

    override fun onTaskRemoved(rootIntent: Intent?) {
        mediaSession?.player?.let { if (restored) saveSnapshot(it) }
        super.onTaskRemoved(rootIntent)
    }

    private fun saveSnapshot(player: Player) {
        // Copies the queue first so both lists are built from the same items. The index and
        // position are clamped so they are never negative.
        val snapshotItems = List(player.mediaItemCount) { player.getMediaItemAt(it) }
        snapshots.trySend(
            PlaybackSnapshot(
                snapshotItems.map(MediaItem::toTrack),
                snapshotItems.map { AudioQuality.fromPreference(it.mediaMetadata.extras?.getString("audio_quality")) },
                player.currentMediaItemIndex.coerceAtLeast(0),
                player.currentPosition.coerceAtLeast(0),
                player.repeatMode,
                player.playbackParameters.speed
            )
        )
    }
}
