/*
 * Holds an immutable snapshot of playback for the UI, covering queue, position, buffering, speed,
 * quality, repeat mode, history and an optional message. The defaults describe a disconnected
 * player with an empty queue.
 */
package com.lorlalor.playback

import androidx.media3.common.Player
import com.lorlalor.data.music.PlayableTrack

/**
 * 供 UI 使用的完整播放状态。
 *
 * @property history 播放过的曲目历史。
 * @property audioQuality 当前选择的音质。
 * @property message 最近一次的播放层提示，无消息为 null。
 */
data class PlaybackUiState(
    val isConnected: Boolean = false,
    val isPreparingQueue: Boolean = false,
    val queue: List<PlayableTrack> = emptyList(),
    val currentIndex: Int = -1,
    val isPlaying: Boolean = false,
    val isBuffering: Boolean = false,
    val positionMs: Long = 0,
    val durationMs: Long = 0,
    val playbackSpeed: Float = 1f,
    val audioQuality: AudioQuality = AudioQuality.HIGH,
    val repeatMode: Int = Player.REPEAT_MODE_ALL,
    val message: String? = null,
    val history: List<PlayableTrack> = emptyList(),
) {
    /**
     * Returns null while currentIndex is -1 (the default) or past the queue end, e.g. index 3 with
     * a three-track queue.
     */
    val currentTrack: PlayableTrack? get() = queue.getOrNull(currentIndex)
}
