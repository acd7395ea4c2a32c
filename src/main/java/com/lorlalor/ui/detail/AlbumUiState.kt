/*
 * Screen state for album detail; the defaults describe a load in progress.
 */
package com.lorlalor.ui.detail

import com.lorlalor.data.music.AlbumDetail

data class AlbumUiState(
    val album: AlbumDetail? = null,
    val isLoading: Boolean = true,
    val errorMessage: String? = null,
)
