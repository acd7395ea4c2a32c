/*
 * Connects to the app's media session service through a MediaController, turns track lists into a
 * media queue, and mirrors the controller's state into a StateFlow of PlaybackUiState. Queue
 * requests made before the asynchronous connection finishes are kept as one pending request and
 * started once it succeeds. A player listener and a 500 ms polling loop refresh the state and
 * record playing tracks into a capped history saved through PlaybackHistoryStore. Quality switches
 * and error recovery each resolve a new stream URL in a cancellable coroutine, and only apply it
 * if the same media id is still current, replacing the item at its saved position.
 */
package com.lorlalor.playback

import android.app.Application
import android.content.ComponentName
import android.content.Context
import androidx.core.content.ContextCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken
import com.google.common.util.concurrent.ListenableFuture
import com.lorlalor.data.UserPreferences
import com.lorlalor.data.download.DownloadManager
import com.lorlalor.data.download.DownloadTask
import com.lorlalor.data.history.PlaybackHistoryStore
import com.lorlalor.data.music.PlayableTrack
import com.lorlalor.data.music.QQMusicRepository
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * Cap on history length; both history writers keep only the first entries, and since new plays go
 * to the front, the oldest entries are the ones dropped.
 */
private const val HISTORY_LIMIT = 200

class PlaybackViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * A queue request held until the controller connects; downloadedQualities is matched to tracks
     * by index, and an index with no entry uses the current audio quality.
     */
    private data class PendingRequest(
        val tracks: List<PlayableTrack>,
        val startIndex: Int,
        val downloadedQualities: List<AudioQuality> = emptyList()
    )

    private val applicationContext = application.applicationContext
    private val historyStore = PlaybackHistoryStore(applicationContext)
    private val playbackPreferences = applicationContext.getSharedPreferences("playback_preferences", Context.MODE_PRIVATE)
    /**
     * Read once at construction; persistAudioQuality writes the same key, so a chosen quality is
     * the starting value for a later instance.
     */
    private val initialAudioQuality =
        AudioQuality.fromPreference(playbackPreferences.getString("audio_quality", null))
    private val _uiState = MutableStateFlow(
        PlaybackUiState(
            audioQuality = initialAudioQuality,
            history = historyStore.load()
        )
    )
    val uiState: StateFlow<PlaybackUiState> = _uiState.asStateFlow()

    /**
     * Kept so onCleared can cancel a connection that has not finished yet.
     */
    private var controllerFuture: ListenableFuture<MediaController>? = null
    /**
     * Null until the connection succeeds and again after onCleared; the public commands either
     * return early or do nothing while it is null.
     */
    private var controller: MediaController? = null
    private var pendingRequest: PendingRequest? = null
    private var progressJob: Job? = null
    private var sourceRecoveryJob: Job? = null
    private var qualitySwitchJob: Job? = null
    /**
     * Key of the last track written to history, so the 500 ms poll and repeated listener events do
     * not save the same track again on every call.
     */
    private var lastRecordedHistoryKey: String? = null
    /**
     * Recovery attempts per media id; cleared on new queues and user navigation so a track the
     * user returns to gets fresh attempts.
     */
    private val sourceRecoveryAttempts = mutableMapOf<String, Int>()

    private val listener = object : Player.Listener {
        override fun onEvents(player: Player, events: Player.Events) {
            // Any batch of player events rebuilds queue, index, position and modes from the
            // player.
            refreshState(player)
        }

        override fun onPlayerError(error: PlaybackException) {
            recoverPlaybackSource(error)
        }

        override fun onIsPlayingChanged(isPlaying: Boolean) {
            _uiState.update { it.copy(isPlaying = isPlaying) }
            if (isPlaying) controller?.let(::recordPlayedTrack)
        }

        override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
            controller?.let(::recordPlayedTrack)
        }

        override fun onPlaybackStateChanged(playbackState: Int) {
            _uiState.update {
                it.copy(
                    isBuffering = playbackState == Player.STATE_BUFFERING,
                    isPlaying = it.isConnected && controller?.isPlaying == true
                )
            }
        }

        override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {
            // Resume when playback was paused after being suppressed for too long.
            if (playWhenReady) return
            val active = controller ?: return
            // Only a ready player is restarted, so idle or ended playback is not resumed by this
            // path.
            if (reason == Player.PLAY_WHEN_READY_CHANGE_REASON_SUPPRESSED_TOO_LONG &&
                active.playbackState == Player.STATE_READY
            ) {
                active.play()
            }
        }
    }

    init {
        // Starts the asynchronous connection; commands issued before it completes are either
        // queued (playTracks) or ignored.
        connect()
    }

    /**
     * Out-of-range start indices are clamped: index 7 with 3 tracks becomes 2, and -1 becomes 0.
     * Running recovery and quality jobs are cancelled because they target items of the queue being
     * replaced. While unconnected, a newer request overwrites any earlier pending one, so only the
     * latest is played.
     */
    fun playTracks(
        tracks: List<PlayableTrack>,
        startIndex: Int,
        downloadedQualities: List<AudioQuality> = emptyList()
    ) {
        if (tracks.isEmpty()) return
        val safeStartIndex = startIndex.coerceIn(tracks.indices)
        sourceRecoveryJob?.cancel()
        qualitySwitchJob?.cancel()
        sourceRecoveryAttempts.clear()
        _uiState.update { it.copy(isPreparingQueue = true, message = null) }
        val request = PendingRequest(tracks, safeStartIndex, downloadedQualities)
        if (controller == null) {
            pendingRequest = request
        } else {
            startQueueRequest(request)
        }
    }

    /**
     * Tracks and qualities are mapped in the same order, so each downloaded item is queued at the
     * quality it was downloaded in.
     */
    fun playDownloadedTracks(tasks: List<DownloadTask>, startIndex: Int) {
        playTracks(
            tracks = tasks.map { it.track },
            startIndex = startIndex,
            downloadedQualities = tasks.map { it.quality }
        )
    }

    /**
     * An idle player (after stop or an error) is prepared first, because play alone does not load
     * the media.
     */
    fun togglePlayPause() {
        val active = controller ?: return
        if (active.mediaItemCount == 0) return
        if (active.isPlaying) {
            active.pause()
        } else {
            if (active.playbackState == Player.STATE_IDLE) active.prepare()
            active.play()
        }
    }

    fun pauseForVideo() {
        controller?.pause()
    }

    /**
     * Out-of-range indices are ignored; the item restarts from position 0.
     */
    fun playAt(index: Int) {
        val active = controller ?: return
        if (index < 0 || index >= active.mediaItemCount) return
        sourceRecoveryAttempts.clear()
        active.seekTo(index, 0L)
        active.prepare()
        active.play()
    }

    /**
     * With no previous item, playback restarts at the first item; attempts are cleared even when
     * no controller is connected.
     */
    fun skipToPrevious() {
        sourceRecoveryAttempts.clear()
        val active = controller ?: return
        when {
            active.hasPreviousMediaItem() -> active.seekToPreviousMediaItem()
            active.mediaItemCount > 0 -> active.seekTo(0, 0L)
        }
        if (active.playbackState == Player.STATE_IDLE) active.prepare()
        active.play()
    }

    /**
     * At the end of the queue with no next item, playback wraps back to item 0 instead of
     * stopping.
     */
    fun skipToNext() {
        sourceRecoveryAttempts.clear()
        val active = controller ?: return
        when {
            active.hasNextMediaItem() -> active.seekToNextMediaItem()
            active.mediaItemCount > 0 -> active.seekTo(0, 0L)
        }
        if (active.playbackState == Player.STATE_IDLE) active.prepare()
        active.play()
    }

    /**
     * Cycles only between repeat-one and repeat-all; from any other mode the first toggle selects
     * repeat-one.
     */
    fun toggleRepeatMode() {
        val active = controller ?: return
        active.repeatMode = if (active.repeatMode == Player.REPEAT_MODE_ONE) {
            Player.REPEAT_MODE_ALL
        } else {
            Player.REPEAT_MODE_ONE
        }
    }

    fun setPlaybackSpeed(speed: Float) {
        controller?.setPlaybackSpeed(speed)
    }

    /**
     * Example: 5 items with item 2 current, next=true inserts at 3 and next=false at 5; with an
     * empty queue both append at 0. The media id gets a random prefix so the same song queued
     * twice has distinct ids, which recovery and quality switching compare.
     */
    fun enqueue(track: PlayableTrack, next: Boolean) {
        val active = controller ?: return
        val quality = _uiState.value.audioQuality
        val insertionIndex = if (next && active.mediaItemCount > 0) {
            active.currentMediaItemIndex + 1
        } else {
            active.mediaItemCount
        }
        active.addMediaItem(
            insertionIndex,
            track.toMediaItem(track.toPlaybackUri(quality).toString(), active.mediaItemCount, quality)
                .buildUpon()
                .setMediaId("${UUID.randomUUID()}:${track.songMid}")
                .build()
        )
        _uiState.update {
            it.copy(message = if (next) "已设为下一首播放" else "已加入播放列表")
        }
    }

    /**
     * With no controller, no current track or an empty queue, the choice is only saved and
     * published. Otherwise the new URL for the current track is resolved first, preferring a
     * completed download file over the repository, and the preference is saved only after it
     * succeeds.
     */
    fun setAudioQuality(quality: AudioQuality) {
        val active = controller
        val currentTrack = _uiState.value.currentTrack
        if (_uiState.value.audioQuality == quality) return
        if (active == null || currentTrack == null || active.mediaItemCount == 0) {
            persistAudioQuality(quality)
            _uiState.update { it.copy(audioQuality = quality) }
            return
        }

        qualitySwitchJob?.cancel()
        sourceRecoveryJob?.cancel()
        // The id of the item being switched; if another item is current when resolution finishes,
        // the result is discarded.
        val expectedMediaId = active.currentMediaItem?.mediaId ?: return
        _uiState.update { it.copy(isBuffering = true, message = null) }
        qualitySwitchJob = viewModelScope.launch {
            val streamUrl = try {
                withContext(Dispatchers.IO) {
                    DownloadManager.completedFilePath(currentTrack, quality)
                        ?: QQMusicRepository.resolvePlaybackUrl(currentTrack, quality.sourceValue)
                }
            } catch (e: CancellationException) {
                // Cancellation is rethrown so a cancelled job ends; any other failure becomes null
                // and leaves the old quality with a message.
                throw e
            } catch (e: Exception) {
                null
            }
            val freshController = controller ?: return@launch
            if (freshController.currentMediaItem?.mediaId != expectedMediaId) return@launch
            if (streamUrl.isNullOrBlank()) {
                _uiState.update {
                    it.copy(
                        isBuffering = freshController.playbackState == Player.STATE_BUFFERING,
                        message = "当前音质暂时不可用，已保留原音质"
                    )
                }
                return@launch
            }

            // Play state, index and position are read before the replacement so playback resumes
            // at the same point.
            val playWhenReady = freshController.playWhenReady
            val currentIndex = freshController.currentMediaItemIndex
            val position = freshController.currentPosition.coerceAtLeast(0L)
            freshController.replaceMediaItem(
                currentIndex,
                currentTrack.toMediaItem(streamUrl, currentIndex, quality)
            )
            freshController.seekTo(currentIndex, position)
            // The other queue items are rebuilt from their stored track data with the new quality
            // URI, without any network resolution.
            for (index in 0 until freshController.mediaItemCount) {
                if (index == currentIndex) continue
                val queuedTrack = freshController.getMediaItemAt(index).toTrack()
                freshController.replaceMediaItem(
                    index,
                    queuedTrack.toMediaItem(
                        queuedTrack.toPlaybackUri(quality).toString(),
                        index,
                        quality
                    )
                )
            }
            freshController.prepare()
            if (playWhenReady) freshController.play()
            persistAudioQuality(quality)
            _uiState.update { it.copy(audioQuality = quality, message = null) }
            refreshState(freshController)
        }
    }

    fun seekTo(positionMs: Long) {
        controller?.seekTo(positionMs.coerceAtLeast(0L))
    }

    /**
     * The index is checked against the current queue before removal.
     */
    fun removeAt(index: Int) {
        val active = controller ?: return
        if (index !in active.queueItems().toTracks().indices) return
        replaceQueueWithout(active, setOf(index))
    }

    fun removeTracks(indices: Set<Int>) {
        val active = controller ?: return
        if (indices.isEmpty()) return
        replaceQueueWithout(active, indices)
    }

    /**
     * Resets the state to defaults while keeping connection, speed, quality, repeat mode and
     * history.
     */
    fun clearQueue() {
        sourceRecoveryJob?.cancel()
        qualitySwitchJob?.cancel()
        sourceRecoveryAttempts.clear()
        controller?.apply {
            stop()
            clearMediaItems()
        }
        _uiState.update {
            PlaybackUiState(
                isConnected = it.isConnected,
                playbackSpeed = it.playbackSpeed,
                audioQuality = it.audioQuality,
                repeatMode = it.repeatMode,
                history = it.history
            )
        }
    }

    fun removeHistoryTrack(track: PlayableTrack) {
        // Matches by history key, so every entry with that key is removed.
        updateHistory { history -> history.filterNot { it.historyKey() == track.historyKey() } }
    }

    fun removeHistoryTracks(tracks: Collection<PlayableTrack>) {
        if (tracks.isEmpty()) return
        // Keys go into a hash set so each history entry is checked with one lookup.
        val keys = tracks.mapTo(hashSetOf(), PlayableTrack::historyKey)
        updateHistory { history -> history.filterNot { it.historyKey() in keys } }
    }

    fun clearHistory() {
        updateHistory { emptyList() }
    }

    fun dismissMessage() {
        _uiState.update { it.copy(message = null) }
    }

    private fun connect() {
        val token = SessionToken(
            applicationContext,
            ComponentName(applicationContext, MusicPlaybackService::class.java)
        )
        // The listener runs on the main executor, so controller assignment and state updates
        // happen on the same thread as the other calls here.
        val future = MediaController.Builder(applicationContext, token).buildAsync()
        future.addListener(
            {
                // The future is already complete when its listener runs, so get returns at once; a
                // failure reaches onFailure.
                runCatching { future.get() }
                    .onSuccess { active ->
                        controller = active
                        active.addListener(listener)
                        _uiState.update { it.copy(isConnected = true) }
                        refreshState(active)
                        // The pending request is cleared before it is started so it runs only
                        // once.
                        pendingRequest?.let { request ->
                            pendingRequest = null
                            startQueueRequest(request)
                        }
                        // Polling starts only after a successful connection.
                        startProgressUpdates()
                    }
                    .onFailure {
                        _uiState.update {
                            it.copy(
                                isConnected = false,
                                message = "播放服务暂时不可用，请稍后重试"
                            )
                        }
                    }
            },
            ContextCompat.getMainExecutor(applicationContext)
        )
        controllerFuture = future
    }

    /**
     * Each item's quality comes from downloadedQualities by index: with 3 tracks and 2 download
     * qualities, the third track uses the current quality.
     */
    private fun startQueueRequest(request: PendingRequest) {
        val active = controller ?: return
        val quality = _uiState.value.audioQuality
        active.setMediaItems(
            request.tracks.mapIndexed { index, track ->
                val itemQuality = request.downloadedQualities.getOrNull(index) ?: quality
                track.toMediaItem(track.toPlaybackUri(itemQuality).toString(), index, itemQuality)
            },
            request.startIndex,
            0L
        )
        active.prepare()
        active.play()
        _uiState.update { it.copy(isPreparingQueue = false, message = null) }
        refreshState(active)
    }

    /**
     * Indices outside the queue are ignored; if every item would be removed, clearQueue also
     * resets the state.
     */
    private fun replaceQueueWithout(activeController: MediaController, removedIndices: Set<Int>) {
        val removableIndices = removedIndices
            .filter { it in 0 until activeController.mediaItemCount }
        if (removableIndices.size == activeController.mediaItemCount) {
            clearQueue()
            return
        }

        // Removal runs from the highest index down so earlier removals do not shift later ones:
        // removing {1, 3} from 5 items removes 3, then 1.
        removableIndices
            .sortedDescending()
            .forEach(activeController::removeMediaItem)
        refreshState(activeController)
    }

    private fun refreshState(player: Player) {
        _uiState.update { it.updatedFrom(player) }
    }

    /**
     * If a recovery is already running and this id has attempts recorded, the new error is
     * ignored; otherwise the running job, which belongs to another item, is cancelled.
     */
    private fun recoverPlaybackSource(error: PlaybackException) {
        val active = controller ?: return
        val mediaItem = active.currentMediaItem ?: return
        val mediaId = mediaItem.mediaId
        val currentRecovery = sourceRecoveryJob
        if (currentRecovery?.isActive == true) {
            if (sourceRecoveryAttempts.containsKey(mediaId)) return
            currentRecovery.cancel()
        }
        // Each item gets at most two attempts to resolve a fresh source.
        val attempts = sourceRecoveryAttempts[mediaId] ?: 0
        // Past the limit the item is left failed and the user is told it cannot be played.
        if (attempts >= MAX_SOURCE_RECOVERY_ATTEMPTS) {
            _uiState.update {
                it.copy(
                    isBuffering = false,
                    message = "这首歌暂时无法播放，请试试其他歌曲"
                )
            }
            return
        }
        sourceRecoveryAttempts[mediaId] = attempts + 1

        val track = mediaItem.toTrack()
        // Kept so that a resolution returning the same URL is treated as a failure, since retrying
        // it would fail the same way.
        val previousUrl = mediaItem.localConfiguration?.uri?.toString().orEmpty()
        _uiState.update { it.copy(isBuffering = true, message = null) }
        sourceRecoveryJob = viewModelScope.launch {
            val refreshedUrl = try {
                withContext(Dispatchers.IO) {
                    // The quality is read when the job runs, so a change made meanwhile is used.
                    val quality = _uiState.value.audioQuality
                    DownloadManager.completedFilePath(track, quality)
                        ?: QQMusicRepository.resolvePlaybackUrl(track, quality.sourceValue)
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                null
            }
            val freshController = controller ?: return@launch
            // The result is dropped if the user moved to another item while it was resolving.
            if (freshController.currentMediaItem?.mediaId != mediaId) return@launch
            if (refreshedUrl.isNullOrBlank() || refreshedUrl == previousUrl) {
                _uiState.update {
                    it.copy(isBuffering = false, message = "这首歌暂时无法播放，请试试其他歌曲")
                }
                return@launch
            }
            val playWhenReady = freshController.playWhenReady
            val mediaItemIndex = freshController.currentMediaItemIndex
            val position = freshController.currentPosition.coerceAtLeast(0L)
            freshController.replaceMediaItem(
                mediaItemIndex,
                track.toMediaItem(refreshedUrl, mediaItemIndex, _uiState.value.audioQuality)
            )
            freshController.seekTo(mediaItemIndex, position)
            freshController.prepare()
            if (playWhenReady) freshController.play()
            _uiState.update { it.copy(message = null) }
            refreshState(freshController)
        }
    }

    /**
     * Any earlier loop is cancelled so only one polls. Every 500 ms it records history and
     * refreshes playing, buffering, position and duration; an unknown or non-positive player
     * duration falls back to the track's own duration, then 0.
     */
    private fun startProgressUpdates() {
        progressJob?.cancel()
        progressJob = viewModelScope.launch {
            while (isActive) {
                val active = controller
                if (active?.isConnected == true && active.mediaItemCount > 0) {
                    recordPlayedTrack(active)
                    _uiState.update {
                        it.copy(
                            isPlaying = active.isPlaying,
                            isBuffering = active.playbackState == Player.STATE_BUFFERING,
                            positionMs = active.currentPosition.coerceAtLeast(0L),
                            durationMs = active.duration.takeIf { duration ->
                                duration > 0 && duration != C.TIME_UNSET
                            } ?: it.currentTrack?.durationMs ?: 0L
                        )
                    }
                }
                delay(500)
            }
        }
    }

    /**
     * Only a playing track is recorded. It moves to the front and earlier entries with its key are
     * removed: history [B, A, C] with A playing becomes [A, B, C].
     */
    private fun recordPlayedTrack(player: Player) {
        if (!player.isPlaying) return
        val track = player.currentMediaItem?.toTrack() ?: return
        val key = track.historyKey()
        if (key == lastRecordedHistoryKey) return
        lastRecordedHistoryKey = key
        val updatedHistory = (listOf(track) + _uiState.value.history.filterNot {
            it.historyKey() == key
        }).take(HISTORY_LIMIT)
        historyStore.save(updatedHistory)
        _uiState.update { it.copy(history = updatedHistory) }
    }

    private fun updateHistory(transform: (List<PlayableTrack>) -> List<PlayableTrack>) {
        // The cap is applied after the transform, and the list is saved before the state is
        // published.
        val updatedHistory = transform(_uiState.value.history).take(HISTORY_LIMIT)
        historyStore.save(updatedHistory)
        _uiState.update { it.copy(history = updatedHistory) }
    }

    /**
     * Jobs are cancelled and the listener removed before release so no callback touches a released
     * controller; the future is cancelled in case the connection is still pending.
     */
    override fun onCleared() {
        progressJob?.cancel()
        sourceRecoveryJob?.cancel()
        qualitySwitchJob?.cancel()
        controller?.removeListener(listener)
        controller?.release()
        controller = null
        controllerFuture?.cancel(true)
        controllerFuture = null
        super.onCleared()
    }

    private fun persistAudioQuality(quality: AudioQuality) {
        // The quality is written both to UserPreferences and to this class's own preferences,
        // whose key is read at startup.
        UserPreferences.quality(quality)
        playbackPreferences.edit()
            .putString("audio_quality", quality.preferenceValue)
            .apply()
    }
}

/** This state with the queue, position and modes that [player] reports now; the rest is kept. */
internal fun PlaybackUiState.updatedFrom(player: Player): PlaybackUiState {
    val queue = player.queueItems().toTracks()
    // With an empty queue the index is -1; otherwise it is clamped into the queue: index 4 with 3
    // items becomes 2.
    val index = player.currentMediaItemIndex.coerceIn(
        minimumValue = if (queue.isEmpty()) -1 else 0,
        maximumValue = queue.lastIndex.takeIf { queue.isNotEmpty() } ?: -1
    )
    // Duration falls back to the current track's duration when the player reports none, and
    // quality comes from the current item's metadata extras, keeping the old value when that entry
    // is absent.
    return copy(
        queue = queue,
        currentIndex = index,
        isPlaying = player.isPlaying,
        isBuffering = player.playbackState == Player.STATE_BUFFERING,
        positionMs = player.currentPosition.coerceAtLeast(0L),
        durationMs = player.duration.takeIf { duration ->
            duration > 0 && duration != C.TIME_UNSET
        } ?: queue.getOrNull(index)?.durationMs ?: 0L,
        playbackSpeed = player.playbackParameters.speed,
        audioQuality = player.currentMediaItem?.mediaMetadata?.extras
            ?.getString("audio_quality")
            ?.let(AudioQuality::fromPreference)
            ?: audioQuality,
        repeatMode = player.repeatMode
    )
}
