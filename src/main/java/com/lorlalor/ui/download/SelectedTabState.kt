/*
 * Each call creates a new tab state that starts on Downloading.
 */
package com.lorlalor.ui.download

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal val SelectedTabState: () -> MutableState<DownloadTab> = { mutableStateOf(DownloadTab.Downloading) }
