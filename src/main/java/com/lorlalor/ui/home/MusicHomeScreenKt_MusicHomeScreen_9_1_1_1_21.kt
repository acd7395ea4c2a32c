package com.lorlalor.ui.home

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import com.lorlalor.data.download.DownloadTask
import com.lorlalor.playback.PlaybackUiState
import com.lorlalor.playback.PlaybackViewModel
import com.lorlalor.ui.download.DownloadScreen
import com.lorlalor.ui.history.PlaybackHistoryScreen
import com.lorlalor.ui.ranking.RankingScreen
import com.lorlalor.ui.search.SearchScreen
import com.lorlalor.ui.singer.SingerListScreen

/** Shows the content of the currently selected home tab. */
internal class MusicHomeScreenKt_MusicHomeScreen_9_1_1_1_21(private val routes: SnapshotStateList<MusicRoute>, private val homeViewModel: HomeViewModel, private val singerGridState: LazyGridState, private val rankingListState: LazyListState, private val playbackViewModel: PlaybackViewModel, private val searchListState: LazyListState, private val selectedTab: MutableState<HomeTab>, private val playbackState: State<PlaybackUiState>, private val downloadTasks: State<List<DownloadTask>>, private val downloadsLoading: State<Boolean>) : Function2<Composer, Int, Unit> {
  /**
   * Renders one tab's content. Reading selectedTab here means a tab switch recomposes only this
   * block; each tab sits in its own replace group with a distinct key.
   */
  override fun invoke(composer: Composer, changed: Int) {
    // Nothing changed and recomposition may be skipped
    if ((changed and 0xb) == 2 && composer.skipping) {
      // Keeps the previously emitted UI. It returns before the trace begins, so trace start and
      // end stay paired.
      composer.skipToGroupEnd()
      return
    }
    if (isTraceInProgress()) {
      traceEventStart(-93924610, changed, -1, "com.lorlalor.ui.home.MusicHomeScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (MusicHomeScreen.kt:316)")
    }
    // This read subscribes the block to tab changes.
    val tab = selectedTab.value
      when (tab) {
        HomeTab.Home -> {
          // Distinct group keys per tab make a switch discard the old tab's remembered slots
          // instead of reusing them for a different tab.
          composer.startReplaceGroup(-846747765)
          val modifier = Modifier.fillMaxSize()
          composer.startReplaceGroup(-997142289)
          // The callback is remembered and rebuilt only on first composition or when the routes
          // instance changes. Stable callbacks let the callee skip recomposition.
          val playlistChanged = composer.changed(routes)
          var playlistValue = composer.rememberedValue()
          if (playlistChanged || playlistValue === Composer.Empty) {
            playlistValue = MusicHomeScreenKt_MusicHomeScreen_9_1_1_1_21_1_1(routes)
            composer.updateRememberedValue(playlistValue)
          }
          val onPlaylistDetail = playlistValue as MusicHomeScreenKt_MusicHomeScreen_9_1_1_1_21_1_1
          composer.endReplaceGroup()
          composer.startReplaceGroup(-997139696)
          val albumChanged = composer.changed(routes)
          var albumValue = composer.rememberedValue()
          if (albumChanged || albumValue === Composer.Empty) {
            albumValue = MusicHomeScreenKt_MusicHomeScreen_9_1_1_1_21_2_1(routes)
            composer.updateRememberedValue(albumValue)
          }
          val onAlbumDetail = albumValue as MusicHomeScreenKt_MusicHomeScreen_9_1_1_1_21_2_1
          composer.endReplaceGroup()
          // Not remembered, so a new instance is built on every recomposition of this tab.
          val onPlaySong = MusicHomeScreenKt_MusicHomeScreen_9_1_1_1_21_3(playbackViewModel, routes)
          composer.startReplaceGroup(-997125229)
          val artistChanged = composer.changed(routes)
          var artistValue = composer.rememberedValue()
          if (artistChanged || artistValue === Composer.Empty) {
            artistValue = MusicHomeScreenKt_MusicHomeScreen_9_1_1_1_21_4_1(routes)
            composer.updateRememberedValue(artistValue)
          }
          val onArtistDetail = artistValue as MusicHomeScreenKt_MusicHomeScreen_9_1_1_1_21_4_1
          composer.endReplaceGroup()
          composer.startReplaceGroup(-997120587)
          val openPlaylistChanged = composer.changed(routes)
          var openPlaylistValue = composer.rememberedValue()
          if (openPlaylistChanged || openPlaylistValue === Composer.Empty) {
            openPlaylistValue = MusicHomeScreenKt_MusicHomeScreen_9_1_1_1_21_5_1(routes)
            composer.updateRememberedValue(openPlaylistValue)
          }
          val onOpenPlaylist = openPlaylistValue as MusicHomeScreenKt_MusicHomeScreen_9_1_1_1_21_5_1
          composer.endReplaceGroup()
          composer.startReplaceGroup(-997117609)
          val artistAlbumsChanged = composer.changed(routes)
          var artistAlbumsValue = composer.rememberedValue()
          if (artistAlbumsChanged || artistAlbumsValue === Composer.Empty) {
            artistAlbumsValue = MusicHomeScreenKt_MusicHomeScreen_9_1_1_1_21_6_1(routes)
            composer.updateRememberedValue(artistAlbumsValue)
          }
          val onArtistAlbums = artistAlbumsValue as MusicHomeScreenKt_MusicHomeScreen_9_1_1_1_21_6_1
          composer.endReplaceGroup()
          // The last two ints are the callee's change and default bitmasks. They must follow its
          // parameter order if arguments are added or reordered.
          QQHomeContent(onPlaylistDetail, onAlbumDetail, onPlaySong, onArtistDetail, onOpenPlaylist, onArtistAlbums, modifier, homeViewModel, composer, 0x180000 or (HomeViewModel.`$stable` shl 21), 0)
          composer.endReplaceGroup()
        }
        HomeTab.Singer -> {
          composer.startReplaceGroup(-845582165)
          val modifier = Modifier.fillMaxSize()
          composer.startReplaceGroup(-997103786)
          val singerChanged = composer.changed(routes)
          var singerValue = composer.rememberedValue()
          if (singerChanged || singerValue === Composer.Empty) {
            singerValue = MusicHomeScreenKt_MusicHomeScreen_9_1_1_1_21_7_1(routes)
            composer.updateRememberedValue(singerValue)
          }
          val onSingerClick = singerValue as MusicHomeScreenKt_MusicHomeScreen_9_1_1_1_21_7_1
          composer.endReplaceGroup()
          // null fills an optional parameter. The trailing mask marks that slot as using its
          // default.
          SingerListScreen(onSingerClick, modifier, singerGridState, null, composer, 48, 8)
          composer.endReplaceGroup()
        }
        HomeTab.Ranking -> {
          composer.startReplaceGroup(-845237445)
          val modifier = Modifier.fillMaxSize()
          val onSongPlay = MusicHomeScreenKt_MusicHomeScreen_9_1_1_1_21_8(playbackViewModel, routes)
          RankingScreen(onSongPlay, modifier, rankingListState, null, composer, 48, 8)
          composer.endReplaceGroup()
        }
        HomeTab.History -> {
          composer.startReplaceGroup(-844616515)
          // Only this tab reads playbackState, so playback updates recompose the content just
          // while History is shown.
          val history = playbackState.value.history
          val onPlaySinglePage = MusicHomeScreenKt_MusicHomeScreen_9_1_1_1_21_9(playbackViewModel, routes)
          val onClearPage = MusicHomeScreenKt_MusicHomeScreen_9_1_1_1_21_10(playbackViewModel)
          val onAddSinglePage = MusicHomeScreenKt_MusicHomeScreen_9_1_1_1_21_11(playbackViewModel)
          val onDeleteSinglePage = MusicHomeScreenKt_MusicHomeScreen_9_1_1_1_21_12(playbackViewModel)
          val modifier = Modifier.fillMaxSize()
          PlaybackHistoryScreen(history, onPlaySinglePage, onClearPage, onAddSinglePage, onDeleteSinglePage, modifier, composer, 196616, 0)
          composer.endReplaceGroup()
        }
        HomeTab.Search -> {
          composer.startReplaceGroup(-843772354)
          val modifier = Modifier.fillMaxSize()
          val onSongPlay = MusicHomeScreenKt_MusicHomeScreen_9_1_1_1_21_13(playbackViewModel, routes)
          composer.startReplaceGroup(-997045928)
          val navigateChanged = composer.changed(routes)
          var navigateValue = composer.rememberedValue()
          if (navigateChanged || navigateValue === Composer.Empty) {
            navigateValue = MusicHomeScreenKt_MusicHomeScreen_9_1_1_1_21_14_1(routes)
            composer.updateRememberedValue(navigateValue)
          }
          val onNavigate = navigateValue as MusicHomeScreenKt_MusicHomeScreen_9_1_1_1_21_14_1
          composer.endReplaceGroup()
          SearchScreen(onSongPlay, onNavigate, modifier, searchListState, null, composer, 384, 16)
          composer.endReplaceGroup()
        }
        HomeTab.Download -> {
          composer.startReplaceGroup(-842592370)
          // Download state is read only while this tab is selected, so other tabs ignore download
          // updates.
          val tasks = downloadTasks.value
          val loading = downloadsLoading.value
          val onPlaySong = MusicHomeScreenKt_MusicHomeScreen_9_1_1_1_21_15(playbackViewModel, routes)
          // These callbacks are shared instances that capture nothing, so they need no remember.
          val onDeleteTask = MusicHomeScreenKt_MusicHomeScreen_9_1_1_1_21_16
          val onRetryTask = MusicHomeScreenKt_MusicHomeScreen_9_1_1_1_21_17
          val onPauseTask = MusicHomeScreenKt_MusicHomeScreen_9_1_1_1_21_18
          val onResumeTask = MusicHomeScreenKt_MusicHomeScreen_9_1_1_1_21_19
          val onRefresh = MusicHomeScreenKt_MusicHomeScreen_9_1_1_1_21_20
          val modifier = Modifier.fillMaxSize()
          DownloadScreen(tasks, loading, onPlaySong, onDeleteTask, onRetryTask, onPauseTask, onResumeTask, onRefresh, modifier, composer, 115043336, 0)
          composer.endReplaceGroup()
        }
        else -> {
          // Any other tab shows nothing. The empty group keeps group structure balanced across
          // branches.
          composer.startReplaceGroup(-841575787)
          composer.endReplaceGroup()
        }
      }
    // Closes the trace section opened above; it is skipped when no trace was started.
    if (isTraceInProgress()) {
      traceEventEnd()
    }
  }
}
