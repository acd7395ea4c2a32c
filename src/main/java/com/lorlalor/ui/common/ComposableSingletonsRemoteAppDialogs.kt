/*
 * Holds two prebuilt composable lambdas for the remote app dialogs: a padded music note icon and
 * the content of an update button. Both icons pass null as content description, so accessibility
 * services skip them. The button lambda has a RowScope receiver, so it fits a button's content
 * slot, and the label is spaced 8 dp after the icon.
 */
package com.lorlalor.ui.common

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Download
import androidx.compose.material.icons.rounded.MusicNote
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

object ComposableSingletonsRemoteAppDialogs {
    // Music note icon shown in the remote app dialogs
    internal val musicNoteIcon: @Composable () -> Unit = {
        Icon(
            Icons.Rounded.MusicNote,
            null,
            Modifier.padding(13.dp).size(28.dp),
        )
    }

    // Content of the "update now" button
    internal val updateNowButtonContent: @Composable RowScope.() -> Unit = {
        Icon(
            Icons.Rounded.Download,
            null,
            Modifier.size(20.dp),
        )
        Text(
            "立即更新",
            modifier = Modifier.padding(start = 8.dp),
        )
    }
}
