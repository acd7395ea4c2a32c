/*
 * Holds no state and closes nothing itself: it stays up for as long as the caller keeps composing
 * it. Tapping the button only starts the other activity, so returning to the app shows the dialog
 * again.
 */
package com.lorlalor.ui.common

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.window.DialogProperties
import com.lorlalor.data.remote.RemoteAppConfig

/**
 * Shown while the remote config forces an update: it cannot be dismissed, and its button opens the
 * config's link, or the store page of its package when the link is blank.
 */
@Composable
fun ForcedUpdateDialog(config: RemoteAppConfig) {
    // Used to start the link's activity; FLAG_ACTIVITY_NEW_TASK lets that work even when this
    // context is not an activity.
    val context = LocalContext.current
    AlertDialog(
        onDismissRequest = {},
        confirmButton = {
            Button(
                onClick = {
                    val target = config.updateLink.ifBlank { "market://details?id=${config.goPackageName}" }
                    context.startActivity(
                        Intent(Intent.ACTION_VIEW, Uri.parse(target)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                    )
                },
                content = ComposableSingletonsRemoteAppDialogs.updateNowButtonContent,
            )
        },
        icon = {
            Surface(
                shape = CircleShape,
                color = MaterialTheme.colorScheme.primaryContainer,
                content = ComposableSingletonsRemoteAppDialogs.musicNoteIcon,
            )
        },
        text = { Text(config.updateText) },
        properties = DialogProperties(dismissOnBackPress = false, dismissOnClickOutside = false),
    )
}
