/*
 * A playlist with an id, a name and its tracks, which default to empty.
 */
package com.lorlalor.data.library

import com.lorlalor.data.music.PlayableTrack

data class UserPlaylist(val id: String, val name: String, val tracks: List<PlayableTrack> = emptyList())
