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
object `ComposableSingletons$MiniPlayerKt` {

    /**
     * None of these lambdas captures anything, so each stays one instance for the whole app.
     */
    internal var lambda_1: @Composable () -> Unit = {
        Icon(
            Icons.Rounded.SkipPrevious,
            contentDescription = "上一曲",
            modifier = Modifier.size(21.dp)
        )
    }

    internal var lambda_2: @Composable () -> Unit = {
        Icon(
            Icons.Rounded.SkipNext,
            contentDescription = "下一曲",
            modifier = Modifier.size(21.dp)
        )
    }

    internal var lambda_3: @Composable () -> Unit = {
        Icon(
            Icons.Rounded.QueueMusic,
            contentDescription = "播放列表",
            modifier = Modifier.size(20.dp)
        )
    }

    /**
     * Same icon, description and 21.dp size as lambda_2, but a separate instance, used by the
     * second control row.
     */
    internal var lambda_4: @Composable () -> Unit = {
        Icon(
            Icons.Rounded.SkipNext,
            contentDescription = "下一曲",
            modifier = Modifier.size(21.dp)
        )
    }

    /**
     * Duplicates lambda_3, including the 20.dp size, one dp smaller than the skip icons.
     */
    internal var lambda_5: @Composable () -> Unit = {
        Icon(
            Icons.Rounded.QueueMusic,
            contentDescription = "播放列表",
            modifier = Modifier.size(20.dp)
        )
    }
}
