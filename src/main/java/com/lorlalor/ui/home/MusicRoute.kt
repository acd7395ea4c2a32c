/*
 * Closed set of home navigation destinations: four singleton screens, and four routes that carry
 * an identifier.
 */
package com.lorlalor.ui.home

internal sealed interface MusicRoute {
    data object Main : MusicRoute
    data object Library : MusicRoute
    data object Settings : MusicRoute
    data object Player : MusicRoute
    data class Album(val mid: String) : MusicRoute
    data class Singer(val mid: String) : MusicRoute
    data class Playlist(val id: String) : MusicRoute
    /**
     * Display fields default to empty, so a video route can be built from its id alone.
     */
    data class Video(
        val id: String,
        val title: String = "",
        val artist: String = "",
        val coverUrl: String = "",
    ) : MusicRoute
}
