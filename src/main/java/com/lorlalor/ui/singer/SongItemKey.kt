/*
 * Keys song rows by mid only; mid "x" yields "song:x".
 */
package com.lorlalor.ui.singer

import com.lorlalor.data.singer.SingerSong

class SongItemKey : (Int, SingerSong) -> Any {
    override fun invoke(index: Int, song: SingerSong): Any = "song:${song.mid}"
}
