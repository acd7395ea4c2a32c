/*
 * Snapshot of the playlist screen; the defaults describe a load in progress with no data or error.
 */
package com.lorlalor.ui.detail

import com.lorlalor.data.music.PlaylistDetail

data class PlaylistUiState(
    val playlist: PlaylistDetail? = null,
    val isLoading: Boolean = true,
    val errorMessage: String? = null
)
