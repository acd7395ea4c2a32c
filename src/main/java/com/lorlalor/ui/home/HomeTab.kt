/*
 * Lists the home screen's tabs, each pairing a string resource for its label with a rounded
 * Material icon; declaration order fixes each tab's ordinal and position in entries.
 */
package com.lorlalor.ui.home

import androidx.annotation.StringRes
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Download
import androidx.compose.material.icons.rounded.History
import androidx.compose.material.icons.rounded.Home
import androidx.compose.material.icons.rounded.Person
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material.icons.rounded.TrendingUp
import androidx.compose.ui.graphics.vector.ImageVector

import com.lorlalor.R

enum class HomeTab(
  @param:StringRes val labelRes: Int,
  val icon: ImageVector,
) {
  Home(R.string.tab_home, Icons.Rounded.Home),
  Singer(R.string.tab_singer, Icons.Rounded.Person),
  Ranking(R.string.tab_library, Icons.Rounded.TrendingUp),
  History(R.string.tab_history, Icons.Rounded.History),
  Download(R.string.tab_download, Icons.Rounded.Download),
  /**
   * Search is an ordinary entry, so iterating all tabs includes it.
   */
  Search(R.string.tab_search, Icons.Rounded.Search),
}
