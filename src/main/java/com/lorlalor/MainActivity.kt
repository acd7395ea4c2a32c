/*
 * Single activity that hosts the Compose UI. It feeds remote config and ad state into
 * MusicHomeScreen and draws a forced-update dialog over it when the config reports an update. It
 * also reads a one-shot player destination from both launch and new intents and keeps it in
 * Compose state until the home screen reports it handled.
 */
package com.lorlalor

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.lorlalor.data.download.DownloadManager
import com.lorlalor.ui.common.ForcedUpdateDialog
import com.lorlalor.ui.home.MusicHomeScreen
import com.lorlalor.ui.theme.LorlalorTheme

class MainActivity : ComponentActivity() {
    /**
     * Held in Compose state so that a value set from onNewIntent recomposes the screen; null means
     * no pending navigation.
     */
    private var playerDestination: String? by mutableStateOf(null)
    /**
     * Registered as a field so it exists before the activity starts, as the result API requires;
     * the callback ignores whether permission was granted.
     */
    private val notificationPermissionLauncher: ActivityResultLauncher<String> =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        consumePlayerDestination(intent)
        enableEdgeToEdge()
        // POST_NOTIFICATIONS is a runtime permission only from Android 13 (TIRAMISU), so older
        // versions skip the request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) !=
                PackageManager.PERMISSION_GRANTED
        ) {
            notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
        val container = (application as LorlalorApplication).container
        // Runs on every onCreate, including recreation; DownloadManager.init has already run in
        // AppContainer, which Application.onCreate builds first.
        DownloadManager.restoreInterrupted()
        setContent {
            LorlalorTheme {
                LorlalorContent(container)
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes later getIntent calls return this intent instead of the one that
        // launched the activity.
        setIntent(intent)
        consumePlayerDestination(intent)
    }

    private fun consumePlayerDestination(intent: Intent) {
        val destination = intent.getStringExtra(EXTRA_PLAYER_DESTINATION)
        // Only "player" or "queue" are kept; any other value or a missing extra gives null. For
        // example, "settings" → null.
        playerDestination = destination?.takeIf { it == "player" || it == "queue" }
        // Removed so that a later read of this same intent does not find the destination again.
        intent.removeExtra(EXTRA_PLAYER_DESTINATION)
    }

    @Composable
    private fun LorlalorContent(container: AppContainer) {
        val remoteConfigState by container.remoteConfigManager.state.collectAsStateWithLifecycle()
        val adUiState by container.getAdManager().state.collectAsStateWithLifecycle()
        val remoteConfig = remoteConfigState.config
        // A null config counts as no forced update, so the home screen and its ad dialog stay
        // usable.
        val forcedUpdate = remoteConfig?.hasUpdate == true

        Box(modifier = Modifier.fillMaxSize()) {
            // The ad dialog is suppressed during a forced update so it does not compete with the
            // update dialog.
            MusicHomeScreen(
                adState = adUiState,
                showAdDialog = !forcedUpdate,
                onWatchAd = { container.getAdManager().watchReward(this@MainActivity) },
                onCompletedAdDismiss = container.getAdManager()::dismissCompletedDialog,
                playerDestination = playerDestination,
                onPlayerDestinationHandled = { playerDestination = null },
            )

            // forcedUpdate being true does not smart-cast remoteConfig, so the explicit null check
            // is needed. Drawn last in the Box, the dialog sits above the home screen.
            if (forcedUpdate && remoteConfig != null) {
                ForcedUpdateDialog(config = remoteConfig)
            }
        }
    }

    companion object {
        const val EXTRA_PLAYER_DESTINATION = "player_destination"
    }
}
