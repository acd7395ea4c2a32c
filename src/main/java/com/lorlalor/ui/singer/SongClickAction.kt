/*
 * Click handler for one song row that reports the singer's whole song list together with that
 * row's index.
 */
package com.lorlalor.ui.singer

import com.lorlalor.data.singer.SingerDetail
import com.lorlalor.data.singer.SingerSong

class SongClickAction(
    private val onSongClick: (List<SingerSong>, Int) -> Unit,
    private val singer: SingerDetail,
    private val index: Int,
) : () -> Unit {
    override fun invoke() {
        onSongClick(singer.songs, index)
    }
}
