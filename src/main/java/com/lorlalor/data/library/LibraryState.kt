/*
 * Holds the playlist list and a loading flag, starting with only favorites while loading.
 */
package com.lorlalor.data.library

data class LibraryState(
    val playlists: List<UserPlaylist> = listOf(
        UserPlaylist(FAVORITES_ID, FAVORITES_NAME),
    ),
    val loading: Boolean = true,
)
