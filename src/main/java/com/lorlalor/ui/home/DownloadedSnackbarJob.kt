/*
 * Shows one fixed snackbar message; run suspends until that snackbar is dismissed.
 */
package com.lorlalor.ui.home

import androidx.compose.material3.SnackbarHostState

internal class DownloadedSnackbarJob(
    private val snackbarHostState: SnackbarHostState,
) {
    suspend fun run() {
        snackbarHostState.showSnackbar("已下载")
    }
}
