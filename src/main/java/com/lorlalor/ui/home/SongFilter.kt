package com.lorlalor.ui.home

import com.lorlalor.data.home.QQTrackRegion

// 歌曲筛选项：显示标签及对应的 QQ 曲目地区。
internal data class SongFilter(val label: String, val region: QQTrackRegion? = null)
