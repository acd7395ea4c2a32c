/*
 * Picks one screen for the current home tab and hands it the callbacks and scroll state it needs.
 * HomeTabContent passes in state holders rather than their values and invokes SelectedTabContent
 * at once, so selectedTab, playbackState and the download states are read inside the composable
 * body. A when over HomeTab chooses the screen. Navigation callbacks write to the shared routes
 * list, and playback callbacks go through playbackViewModel. The grid and list scroll states come
 * from the caller, so they outlive this tab's composition for as long as the caller keeps them.
 */
package com.lorlalor.ui.home

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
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
internal class SelectedTabContent(private val routes: SnapshotStateList<MusicRoute>, private val homeViewModel: HomeViewModel, private val singerGridState: LazyGridState, private val rankingListState: LazyListState, private val playbackViewModel: PlaybackViewModel, private val searchListState: LazyListState, private val selectedTab: MutableState<HomeTab>, private val playbackState: State<PlaybackUiState>, private val downloadTasks: State<List<DownloadTask>>, private val downloadsLoading: State<Boolean>) {
  /**
   * Renders one tab's content. Reading selectedTab here means a tab switch recomposes only this
   * block.
   */
  @Composable
  operator fun invoke() {
    val tab = selectedTab.value
      when (tab) {
        HomeTab.Home -> {
          // The callbacks are remembered and rebuilt only on first composition or when the routes
          // instance changes. Stable callbacks let the callee skip recomposition.
          val onPlaylistDetail = remember(routes) { MusicHomeScreenOpenQQPlaylist(routes) }
          val onAlbumDetail = remember(routes) { MusicHomeScreenOpenQQAlbum(routes) }
          // Unlike its neighbours this is not remembered, so a new instance is made each time this
          // branch recomposes; it captures playbackViewModel as well as routes.
          val onPlaySong = MusicHomeScreenPlayQQTracks(playbackViewModel, routes)
          val onMusicVideo = remember(routes) { MusicHomeScreenOpenQQMusicVideo(routes) }
          val onOpenLibrary = remember(routes) { LibraryRouteOpener(routes) }
          val onOpenSettings = remember(routes) { MusicHomeScreenOpenSettings(routes) }
          QQHomeContent(onPlaylistDetail, onAlbumDetail, onPlaySong, onMusicVideo, onOpenLibrary, onOpenSettings, Modifier.fillMaxSize(), homeViewModel)
        }
        HomeTab.Singer -> {
          val onSingerClick = remember(routes) { MusicHomeScreenOpenSinger(routes) }
          SingerListScreen(onSingerClick, Modifier.fillMaxSize(), singerGridState)
        }
        HomeTab.Ranking -> {
          // Built fresh on each recomposition of this branch, capturing both the view model and
          // routes.
          val onSongPlay = MusicHomeScreenPlayRankingSongs(playbackViewModel, routes)
          RankingScreen(onSongPlay, Modifier.fillMaxSize(), rankingListState)
        }
        HomeTab.History -> {
          // Reading playbackState only inside this branch means playback updates recompose this
          // content only while the History tab is shown.
          val history = playbackState.value.history
          val onPlay = MusicHomeScreenPlayPlayableTracks(playbackViewModel, routes)
          // The three history handlers only forward to playbackViewModel and are rebuilt on each
          // recomposition.
          val onClear = HistoryClearer(playbackViewModel)
          val onRemove = HistoryTrackRemover(playbackViewModel)
          val onDelete = HistoryTracksRemover(playbackViewModel)
          PlaybackHistoryScreen(history, onPlay, onClear, onRemove, onDelete, Modifier.fillMaxSize())
        }
        HomeTab.Search -> {
          val onSongPlay = PlaySearchSongs(playbackViewModel, routes)
          // Remembered because routing from a search result depends only on the routes list.
          val onNavigate = remember(routes) { SearchResultRouter(routes) }
          SearchScreen(onSongPlay, onNavigate, Modifier.fillMaxSize(), searchListState)
        }
        HomeTab.Download -> {
          // Both download reads sit inside this branch, so download progress triggers no
          // recomposition here while another tab is selected.
          val tasks = downloadTasks.value
          val loading = downloadsLoading.value
          val onPlaySong = PlayDownloadedTracks(playbackViewModel, routes)
          // These handlers are referenced by name rather than constructed here, so no remember is
          // used for them.
          val onDeleteTask = MusicHomeScreenRemoveDownloads
          val onRetryTask = MusicHomeScreenResumeDownloads
          val onPauseTask = PauseDownloadAction
          val onResumeTask = ResumeDownloadAction
          val onRefresh = EmptyAction1
          DownloadScreen(tasks, loading, onPlaySong, onDeleteTask, onRetryTask, onPauseTask, onResumeTask, onRefresh, Modifier.fillMaxSize())
        }
      }
  }
}

/** The selected tab's content on the Main route; [SelectedTabContent] renders it. */
@Composable
internal fun HomeTabContent(
    selectedTab: MutableState<HomeTab>,
    playbackState: State<PlaybackUiState>,
    downloadTasks: State<List<DownloadTask>>,
    downloadsLoading: State<Boolean>,
    singerGridState: LazyGridState,
    rankingListState: LazyListState,
    searchListState: LazyListState,
    homeViewModel: HomeViewModel,
    routes: SnapshotStateList<MusicRoute>,
    playbackViewModel: PlaybackViewModel,
) {
    // A new holder is created on each recomposition and invoked immediately with (). Because only
    // State holders are passed, the value reads happen inside invoke, and this function itself
    // does not subscribe to them.
    SelectedTabContent(routes, homeViewModel, singerGridState, rankingListState, playbackViewModel, searchListState, selectedTab, playbackState, downloadTasks, downloadsLoading)()
}
