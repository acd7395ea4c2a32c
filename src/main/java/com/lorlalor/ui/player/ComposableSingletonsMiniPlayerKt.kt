package com.lorlalor.ui.player

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.QueueMusic
import androidx.compose.material.icons.rounded.SkipNext
import androidx.compose.material.icons.rounded.SkipPrevious
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Cached composable icon lambdas used by the mini player controls.
object `ComposableSingletons$MiniPlayerKt` {

    /**
     * The integer key identifies this lambda's group in the composition and must stay unique among
     * these instances; false marks it untracked, which fits because it captures no state.
     */
    internal var lambda_1: @Composable () -> Unit = composableLambdaInstance(
        2042038658, false,
        @Composable {
            Icon(
                Icons.Rounded.SkipPrevious,
                contentDescription = "上一曲",
                modifier = Modifier.size(21.dp)
            )
        }
    ) as @Composable () -> Unit

    internal var lambda_2: @Composable () -> Unit = composableLambdaInstance(
        157996125, false,
        @Composable {
            Icon(
                Icons.Rounded.SkipNext,
                contentDescription = "下一曲",
                modifier = Modifier.size(21.dp)
            )
        }
    ) as @Composable () -> Unit

    internal var lambda_3: @Composable () -> Unit = composableLambdaInstance(
        989651540, false,
        @Composable {
            Icon(
                Icons.Rounded.QueueMusic,
                contentDescription = "播放列表",
                modifier = Modifier.size(20.dp)
            )
        }
    ) as @Composable () -> Unit

    /**
     * Same icon, description and 21.dp size as lambda_2, but a separate instance with its own key,
     * so each call site keeps a distinct group.
     */
    internal var lambda_4: @Composable () -> Unit = composableLambdaInstance(
        1848250013, false,
        @Composable {
            Icon(
                Icons.Rounded.SkipNext,
                contentDescription = "下一曲",
                modifier = Modifier.size(21.dp)
            )
        }
    ) as @Composable () -> Unit

    /**
     * Duplicates lambda_3, including the 20.dp size, one dp smaller than the skip icons.
     */
    internal var lambda_5: @Composable () -> Unit = composableLambdaInstance(
        -1615061868, false,
        @Composable {
            Icon(
                Icons.Rounded.QueueMusic,
                contentDescription = "播放列表",
                modifier = Modifier.size(20.dp)
            )
        }
    ) as @Composable () -> Unit
}
