/*
 * Listens to an ExoPlayer and writes a text label for its playback state into shared Compose
 * state, along with an error flag that this class only ever sets to true.
 */
package com.lorlalor.ui.detail

import androidx.compose.runtime.MutableState
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer

class PlayerStateListener internal constructor(
    private val exoPlayer: ExoPlayer,
    private val playbackLabel: MutableState<String>,
    private val hasPlaybackError: MutableState<Boolean>,
) : Player.Listener {
    override fun onPlaybackStateChanged(playbackState: Int) {
        playbackLabel.value = when (playbackState) {
            Player.STATE_BUFFERING -> "正在加载"
            // READY covers both playing and paused, so isPlaying chooses between the two labels.
            Player.STATE_READY -> if (exoPlayer.isPlaying) "正在播放" else "已暂停"
            Player.STATE_ENDED -> "播放结束"
            else -> "正在准备"
        }
    }

    override fun onIsPlayingChanged(isPlaying: Boolean) {
        // Relabels only in READY, so a play or pause toggle does not overwrite the buffering or
        // ended label.
        if (exoPlayer.playbackState == Player.STATE_READY) {
            playbackLabel.value = if (isPlaying) "正在播放" else "已暂停"
        }
    }

    override fun onPlayerError(error: PlaybackException) {
        playbackLabel.value = "视频暂时无法播放"
        // Nothing in this class sets the flag back to false.
        hasPlaybackError.value = true
    }
}
