/*
 * Holds the ranking screen's state, which starts in loading; selectedId defaults to the
 * repository's TOPLIST_ID until another chart is selected.
 */
package com.lorlalor.ui.ranking

import com.lorlalor.data.ranking.QQRankingRepository
import com.lorlalor.data.ranking.RankingDetail
import com.lorlalor.data.ranking.RankingSummary

data class RankingUiState(
    val ranking: RankingDetail? = null,
    val isLoading: Boolean = true,
    val errorMessage: String? = null,
    val catalog: List<RankingSummary> = emptyList(),
    val selectedId: Int = QQRankingRepository.TOPLIST_ID,
)
