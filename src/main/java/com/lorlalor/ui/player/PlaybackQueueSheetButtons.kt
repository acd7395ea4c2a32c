/*
 * Keeps the queue sheet's button contents as composable lambdas on a singleton object, so each is
 * created once when the object initializes. The RowScope labels fill a button's row content;
 * closeIcon takes no receiver.
 */
package com.lorlalor.ui.player

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.DeleteOutline
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Cached composable lambdas used by the playback queue sheet buttons.
object PlaybackQueueSheetButtons {

    /**
     * The RowScope receiver matches the content parameter of Material3 buttons, so the lambda can
     * be passed straight in.
     */
    internal var clearTicksLabel: @Composable RowScope.() -> Unit = {
        Text(text = "清除勾选")
    }

    internal var clearQueueLabel: @Composable RowScope.() -> Unit = {
        Text(text = "清空")
    }

    /**
     * Unlike the icon in removeTickedLabel, this one sets a description, since it has no text
     * beside it.
     */
    internal var closeIcon: @Composable () -> Unit = {
        Icon(
            Icons.Rounded.Close,
            contentDescription = "关闭"
        )
    }

    /**
     * The null contentDescription marks the 18.dp icon as decorative, so only the Text is
     * announced; the 5.dp Spacer separates them in the row.
     */
    internal var removeTickedLabel: @Composable RowScope.() -> Unit = {
        Icon(
            Icons.Rounded.DeleteOutline,
            contentDescription = null,
            modifier = Modifier.size(18.dp)
        )
        Spacer(Modifier.width(5.dp))
        Text(text = "删除所选")
    }
}
