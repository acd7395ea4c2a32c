/*
 * Clears the dialog state, then opens the system screen for granting this app's overlay permission
 * through the launcher, with the package name passed as a package: URI.
 */
package com.lorlalor.ui.settings

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.runtime.MutableState

internal class OverlayPermissionAction(
    private val overlayPermission: ManagedActivityResultLauncher<Intent, ActivityResult>,
    private val context: Context,
    private val dialog: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        dialog.value = null
        try {
            overlayPermission.launch(
                Intent(
                    Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:${context.packageName}"),
                ),
            )
        } catch (_: ActivityNotFoundException) {
            // If no activity handles that screen, a long toast instead asks the user to allow
            // overlays in system settings.
            Toast.makeText(context, "请在系统设置中允许显示悬浮窗", Toast.LENGTH_LONG).show()
        }
    }
}
