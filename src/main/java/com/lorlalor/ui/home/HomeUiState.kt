/*
 * Defaults describe the initial state: loading, not refreshing, empty content, no region and no
 * messages.
 */
package com.lorlalor.ui.home

import com.lorlalor.data.home.HomeContent
import com.lorlalor.data.home.QQTrackRegion

data class HomeUiState(
  val content: HomeContent = HomeContent(),
  val loading: Boolean = true,
  val refreshing: Boolean = false,
  val songsLoading: Boolean = false,
  val region: QQTrackRegion? = null,
  val message: String? = null,
  val songsMessage: String? = null,
)
