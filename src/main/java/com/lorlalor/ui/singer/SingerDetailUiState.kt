package com.lorlalor.ui.singer

import com.lorlalor.data.singer.SingerDetail

/**
 * isInitialLoading starts true, so the first state shows loading while singer is still null.
 */
data class SingerDetailUiState(
    val singer: SingerDetail? = null,
    val isInitialLoading: Boolean = true,
    val errorMessage: String? = null,
    val loadingSongs: Boolean = false,
    val loadingAlbums: Boolean = false,
    val songsEnded: Boolean = false,
    val albumsEnded: Boolean = false,
    val songsError: String? = null,
    val albumsError: String? = null,
)
