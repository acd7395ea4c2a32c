package com.lorlalor.ui.singer

import com.lorlalor.data.singer.SingerSelection
import com.lorlalor.data.singer.SingerSummary

/** 歌手列表的界面状态：筛选条件、已累积的歌手和分页加载状态。 */
data class SingerListUiState(
    val selection: SingerSelection = SingerSelection(),
    val singers: List<SingerSummary> = emptyList(),
    val total: Int = 0,
    val isInitialLoading: Boolean = true,
    val isLoadingMore: Boolean = false,
    val endReached: Boolean = false,
    val errorMessage: String? = null,
)
