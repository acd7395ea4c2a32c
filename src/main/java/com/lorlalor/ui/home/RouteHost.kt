/*
 * Chooses and draws the screen for the current route, inside a Box whose scope lets the bottom bar
 * align itself. The routes list serves as the navigation history. Screens append new routes to it,
 * and going back is left to the caller-supplied popRoute. Every screen runs under the route's own
 * ViewModelStoreOwner. The playback, library and home view models are passed in from outside, so
 * all routes share them. Play actions start playback through playbackViewModel.playTracks and then
 * append the Player route; the Singer page does the second step only conditionally.
 */
package com.lorlalor.ui.home

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.SaveableStateHolder
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import com.lorlalor.data.download.DownloadTask
import com.lorlalor.data.library.LibraryState
import com.lorlalor.data.library.LibraryViewModel
import com.lorlalor.data.music.PlayableTrack
import com.lorlalor.data.singer.SingerSong
import com.lorlalor.playback.AudioQuality
import com.lorlalor.playback.PlaybackUiState
import com.lorlalor.playback.PlaybackViewModel
import com.lorlalor.ui.detail.AlbumDetailScreen
import com.lorlalor.ui.detail.MusicVideoScreen
import com.lorlalor.ui.detail.PlaylistDetailScreen
import com.lorlalor.ui.library.LibraryScreen
import com.lorlalor.ui.player.PlayerScreen
import com.lorlalor.ui.settings.SettingsScreen
import com.lorlalor.ui.singer.SingerDetailScreen
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Declared on BoxScope so children such as the bottom bar can call align. State arrives as State
 * or MutableState holders, so reading .value here subscribes this composition to their changes.
 */
@Composable
internal fun BoxScope.RouteHost(
    currentRoute: MusicRoute,
    currentRouteOwner: ViewModelStoreOwner,
    routes: SnapshotStateList<MusicRoute>,
    routeStateHolder: SaveableStateHolder,
    selectedTab: MutableState<HomeTab>,
    homeState: State<HomeUiState>,
    library: State<LibraryState>,
    playbackState: State<PlaybackUiState>,
    scope: CoroutineScope,
    snackbarHostState: SnackbarHostState,
    showQueueSheet: MutableState<Boolean>,
    downloadTasks: State<List<DownloadTask>>,
    downloadsLoading: State<Boolean>,
    singerGridState: LazyGridState,
    rankingListState: LazyListState,
    searchListState: LazyListState,
    libraryViewModel: LibraryViewModel,
    playbackViewModel: PlaybackViewModel,
    homeViewModel: HomeViewModel,
    requestDownload: (PlayableTrack, AudioQuality) -> Unit,
    popRoute: () -> Unit,
) {
    // With currentRouteOwner provided, any viewModel() lookup inside a screen resolves against
    // this route entry's owner rather than the host's. Two route entries with distinct owners
    // therefore get separate view model instances.
    CompositionLocalProvider(LocalViewModelStoreOwner provides currentRouteOwner) {
        // Binding currentRoute to route smart-casts it in the is branches, so fields like mid and
        // id can be read. Any route not matched here falls to else and draws nothing.
        when (val route = currentRoute) {
            MusicRoute.Main -> {
                // Reading selectedTab.value here recomposes this branch on each tab change, which
                // swaps the saveable key below.
                val tab = selectedTab.value
                // Keying by tab name gives each tab its own saved state bucket. Values held by
                // rememberSaveable in one tab survive while another tab is shown and come back
                // when the user switches back.
                routeStateHolder.SaveableStateProvider(key = "tab:${tab.name}") {
                    HomeTabContent(
                        selectedTab = selectedTab,
                        playbackState = playbackState,
                        downloadTasks = downloadTasks,
                        downloadsLoading = downloadsLoading,
                        singerGridState = singerGridState,
                        rankingListState = rankingListState,
                        searchListState = searchListState,
                        homeViewModel = homeViewModel,
                        routes = routes,
                        playbackViewModel = playbackViewModel,
                    )
                }
                // Drawn after the tab content, so inside the Box it sits on top of that content at
                // the bottom edge. The setter is remembered per selectedTab holder, so the bar
                // receives the same callback instance across recompositions.
                LiquidBottomBar(
                    tabs = HomeTab.entries,
                    selectedTab = tab,
                    onTabSelected = remember(selectedTab) { SelectedTabSetter(selectedTab) },
                    modifier = Modifier
                        .align(Alignment.BottomCenter)
                        .fillMaxWidth(),
                )
            }
            // Starts the given tracks at start, then always appends Player after Library.
            MusicRoute.Library -> {
                LibraryScreen(
                    state = library.value,
                    model = libraryViewModel,
                    onBack = popRoute,
                    onPlay = { tracks, start ->
                        playbackViewModel.playTracks(tracks, start)
                        routes.add(MusicRoute.Player)
                    },
                )
            }
            // This quality setter is built anew on every recomposition, unlike the remembered
            // callbacks in other branches.
            MusicRoute.Settings -> {
                SettingsScreen(
                    onBack = popRoute,
                    onSwitchQuality = AudioQualitySetter(playbackViewModel),
                )
            }
            MusicRoute.Player -> {
                // Only onShowQueue is remembered; the other handlers are fresh wrapper objects
                // around playbackViewModel on each recomposition. onPlayError launches in scope
                // because showSnackbar is a suspend function and the callback is not.
                PlayerScreen(
                    state = playbackState.value,
                    onBack = popRoute,
                    onPlayPause = PlayPauseToggler(playbackViewModel),
                    onSeek = PlaybackSeeker(playbackViewModel),
                    onTogglePlayMode = RepeatModeToggler(playbackViewModel),
                    // 打开播放队列面板
                    onShowQueue = remember(showQueueSheet) { OpenQueueSheet(showQueueSheet) },
                    onSkipNext = NextTrackSkipper(playbackViewModel),
                    onSkipPrevious = PreviousTrackSkipper(playbackViewModel),
                    onSwitchQuality = AudioQualitySwitcher(playbackViewModel),
                    onToggleFavorite = { track -> libraryViewModel.toggleFavorite(track) },
                    onDownload = { track, quality ->
                        requestDownload(track, quality)
                    },
                    onPlayError = { message ->
                        scope.launch { snackbarHostState.showSnackbar(message) }
                    },
                    modifier = Modifier.fillMaxSize(),
                )
            }
            is MusicRoute.Singer -> {
                // onOpenSinger appends another Singer route, so singer pages can stack several
                // deep. In onOpenPlayer the check compares the list's last entry with the route
                // this branch was composed for. If another route was appended, or this one was
                // removed meanwhile, playback still starts but the player is not opened. Songs are
                // converted with toPlayableTrack before reaching playTracks.
                SingerDetailScreen(
                    mid = route.mid,
                    onBack = popRoute,
                    onOpenSinger = remember(routes) { { mid: String -> routes.add(MusicRoute.Singer(mid)) } },
                    onOpenPlayer = { songs, start ->
                        playbackViewModel.playTracks(songs.map(SingerSong::toPlayableTrack), start)
                        // 仅当仍停留在该歌手页时才打开播放器
                        if (routes.lastOrNull() == currentRoute) routes.add(MusicRoute.Player)
                    },
                    onOpenAlbum = remember(routes) { AlbumPageRouteAdder(routes) },
                    modifier = Modifier.fillMaxSize(),
                )
            }
            is MusicRoute.Playlist -> {
                // Uses the same play-then-open-player flow as the library. Album clicks from a
                // playlist append an Album route through the remembered adder.
                PlaylistDetailScreen(
                    playlistId = route.id,
                    onBack = popRoute,
                    onPlayTrack = { tracks, start ->
                        playbackViewModel.playTracks(tracks, start)
                        routes.add(MusicRoute.Player)
                    },
                    onAlbumClick = remember(routes) { AlbumRouteAdder(routes) },
                    modifier = Modifier.fillMaxSize(),
                )
            }
            is MusicRoute.Album -> {
                // Album pages only play tracks and append nothing except Player.
                AlbumDetailScreen(
                    albumMid = route.mid,
                    onBack = popRoute,
                    onPlayTrack = { tracks, start ->
                        playbackViewModel.playTracks(tracks, start)
                        routes.add(MusicRoute.Player)
                    },
                    modifier = Modifier.fillMaxSize(),
                )
            }
            is MusicRoute.Video -> {
                // 若携带的元数据不完整，从首页缓存的视频列表中兜底补全
                val content = homeState.value.content
                // Takes the first home video with the same id. It is null when the home list lacks
                // that id, and each blank route field then falls back to an empty string.
                val cached = content.videos.firstOrNull { it.videoId == route.id }
                // ifBlank keeps any non-blank route value and treats whitespace-only values as
                // missing. For example, with route.title = "" and a cached title "A" the screen
                // gets "A"; with no cached entry it gets "".
                MusicVideoScreen(
                    videoId = route.id,
                    title = route.title.ifBlank { cached?.title ?: "" },
                    artist = route.artist.ifBlank { cached?.artist ?: "" },
                    coverUrl = route.coverUrl.ifBlank { cached?.coverUrl ?: "" },
                    onBack = popRoute,
                    modifier = Modifier.fillMaxSize(),
                )
            }
            else -> {}
        }
    }
}
