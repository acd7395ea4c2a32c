package com.lorlalor.ui.player

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.QueueMusic
import androidx.compose.material.icons.rounded.SkipNext
import androidx.compose.material.icons.rounded.SkipPrevious
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Cached composable icon lambdas used by the mini player controls.
object MiniPlayerControlIcons {

    /**
     * None of these lambdas captures anything, so each stays one instance for the whole app.
     */
    internal var previousIcon: @Composable () -> Unit = {
        Icon(
            Icons.Rounded.SkipPrevious,
            contentDescription = "上一曲",
            modifier = Modifier.size(21.dp)
        )
    }

    internal var nextIcon: @Composable () -> Unit = {
        Icon(
            Icons.Rounded.SkipNext,
            contentDescription = "下一曲",
            modifier = Modifier.size(21.dp)
        )
    }

    internal var queueIcon: @Composable () -> Unit = {
        Icon(
            Icons.Rounded.QueueMusic,
            contentDescription = "播放列表",
            modifier = Modifier.size(20.dp)
        )
    }

    /**
     * Same icon, description and 21.dp size as nextIcon, but a separate instance, used by the
     * second control row.
     */
    internal var secondRowNextIcon: @Composable () -> Unit = {
        Icon(
            Icons.Rounded.SkipNext,
            contentDescription = "下一曲",
            modifier = Modifier.size(21.dp)
        )
    }

    /**
     * Duplicates queueIcon, including the 20.dp size, one dp smaller than the skip icons.
     */
    internal var secondRowQueueIcon: @Composable () -> Unit = {
        Icon(
            Icons.Rounded.QueueMusic,
            contentDescription = "播放列表",
            modifier = Modifier.size(20.dp)
        )
    }
}
