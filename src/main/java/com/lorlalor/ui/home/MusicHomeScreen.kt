/*
 * Builds the music app's root screen: a saveable stack of MusicRoute entries decides what is
 * shown, and the top entry is rendered through RouteHost inside a SaveableStateHolder keyed by
 * that route's encoded string. encode() turns each route into a string key, which is used both for
 * saved UI state and for per-route ViewModel stores, and decodeRoute parses such strings back.
 * Around the route content sit a mini player and a snackbar host, plus sheets and dialogs that
 * each appear while a piece of local state is non-null or true. The rest of the file maps several
 * song types onto PlayableTrack.
 */
package com.lorlalor.ui.home

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.SaveableStateHolder
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.listSaver
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.toMutableStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import com.lorlalor.ad.AdUiState
import com.lorlalor.data.download.DownloadManager
import com.lorlalor.data.download.DownloadTask
import com.lorlalor.data.home.QQTrack
import com.lorlalor.data.library.LibraryState
import com.lorlalor.data.library.LibraryViewModel
import com.lorlalor.data.music.PlayableTrack
import com.lorlalor.data.ranking.RankingSong
import com.lorlalor.data.search.SearchMedia
import com.lorlalor.data.search.SearchSong
import com.lorlalor.data.singer.SingerSong
import com.lorlalor.playback.AudioQuality
import com.lorlalor.playback.PlaybackUiState
import com.lorlalor.playback.PlaybackViewModel
import com.lorlalor.ui.ad.AdUnlockDialog
import com.lorlalor.ui.player.DownloadQualityDialog
import com.lorlalor.ui.player.MiniPlayer
import com.lorlalor.ui.player.PlaybackQueueSheet
import com.lorlalor.ui.player.SongActionsSheet
import com.lorlalor.ui.player.LocalSongActions
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

// Saves the navigation stack as encoded route strings; unknown entries are dropped on restore.
private val RouteStackSaver: Saver<SnapshotStateList<MusicRoute>, Any> =
    listSaver<SnapshotStateList<MusicRoute>, String>(
        save = RouteStackEncoder,
        restore = RouteStackDecoder
    )

/**
 * Hosts the whole screen; playerDestination is handled only for "player" or "queue", and
 * onPlayerDestinationHandled is then called so the caller can clear it.
 */
@Composable
fun MusicHomeScreen(
    modifier: Modifier = Modifier,
    playbackViewModel: PlaybackViewModel = viewModel(),
    adState: AdUiState = AdUiState(),
    showAdDialog: Boolean = true,
    onWatchAd: () -> Unit = {},
    onCompletedAdDismiss: () -> Unit = {},
    playerDestination: String? = null,
    onPlayerDestinationHandled: () -> Unit = {}
) {
            val playbackStateHolder = playbackViewModel.uiState.collectAsStateWithLifecycle()
            val playbackState by playbackStateHolder
            val selectedTab = rememberSaveable(init = SelectedTabInitializer)
            // The stack survives configuration changes and process death through RouteStackSaver.
            val navigation = rememberSaveable(saver = RouteStackSaver, init = MusicRoutesInitializer)
            val showQueueSheet = rememberSaveable(init = ShowQueueSheetInitializer)
            var showQueue by showQueueSheet
            val snackbarHostState = remember { SnackbarHostState() }
            val singerListState = rememberLazyGridState()
            val rankingListState = rememberLazyListState()
            val searchResultsState = rememberLazyListState()
            // An empty stack falls back to Main, so the screen always has a route to render.
            val route = navigation.lastOrNull() ?: MusicRoute.Main
            val stateHolder = rememberSaveableStateHolder()
            // This store holder comes from the screen's own owner, so it outlives individual
            // routes and hands out one owner per encoded route key.
            val routeStores: RouteViewModelStores = viewModel()
            // Throws if no ViewModelStoreOwner is provided, because the non-detail routes use this
            // owner directly.
            val currentRouteOwner = checkNotNull(LocalViewModelStoreOwner.current)
            // Detail routes get their own ViewModel store so each entry keeps separate state.
            val routeOwner = when (route) {
                is MusicRoute.Singer,
                is MusicRoute.Playlist,
                is MusicRoute.Album -> routeStores.owner(route.encode())
                else -> currentRouteOwner
            }
            // Drops saved state only when no other stack entry still uses the same key.
            val removeCurrentRoute: () -> Unit = removeRoute@{
                // The bottom entry is never popped, so this path cannot empty the stack.
                if (navigation.size <= 1) return@removeRoute
                val removedRoute = navigation.removeAt(navigation.lastIndex)
                val removedKey = removedRoute.encode()
                // Example: with the stack [main, singer:a, album:b, singer:a], popping the top
                // singer:a leaves another singer:a, so their shared saved state and store are
                // kept.
                if (navigation.none { it.encode() == removedKey }) {
                    stateHolder.removeState(removedKey)
                    routeStores.remove(removedKey)
                }
            }
            // These come from the DownloadManager object rather than a ViewModel, so the same task
            // list is shared with any other collector.
            val downloadTasks = DownloadManager.tasks.collectAsStateWithLifecycle()
            val downloadsLoading = DownloadManager.isLoading.collectAsStateWithLifecycle()
            val coroutineScope = rememberCoroutineScope()
            val homeViewModel: HomeViewModel = viewModel()
            val homeState = homeViewModel.state.collectAsStateWithLifecycle()
            val libraryViewModel: LibraryViewModel = viewModel()
            val libraryStateHolder = libraryViewModel.state.collectAsStateWithLifecycle()
            val libraryState by libraryStateHolder
            // A non-null value shows SongActionsSheet; descendants set it through
            // LocalSongActions.
            var songActionsTarget by remember { mutableStateOf<PlayableTrack?>(null) }
            // Kept as a MutableState so openDownload can set it from a coroutine; a non-null value
            // shows DownloadQualityDialog.
            val downloadTargetState = remember { mutableStateOf<PlayableTrack?>(null) }
            var downloadTarget by downloadTargetState
            // A non-null list shows the singer chooser dialog, and an empty list still shows it.
            val singerMatchesState = remember { mutableStateOf<List<SearchMedia>?>(null) }
            val singerMatches by singerMatchesState

            // Both helpers launch in the composition's scope, so their work is cancelled if this
            // screen leaves composition.
            fun requestDownload(track: PlayableTrack, quality: AudioQuality) {
                coroutineScope.launch { track.requestDownload(quality, snackbarHostState) }
            }

            fun openDownload(track: PlayableTrack) {
                coroutineScope.launch { track.openDownload(snackbarHostState, downloadTargetState) }
            }

            // The effect reruns only when playerDestination changes. Player is pushed only if it
            // is not already on top, so repeated requests don't stack duplicates. The queue sheet
            // is opened for "queue" and closed for "player".
            LaunchedEffect(playerDestination) {
                if (playerDestination != "player" && playerDestination != "queue") return@LaunchedEffect
                if (navigation.lastOrNull() != MusicRoute.Player) navigation.add(MusicRoute.Player)
                showQueue = playerDestination == "queue"
                onPlayerDestinationHandled()
            }

            // showSnackbar suspends until the snackbar goes away, so dismissMessage runs only
            // after it was shown. A new message restarts the effect and cancels the pending one.
            LaunchedEffect(playbackState.message) {
                playbackState.message?.let {
                    snackbarHostState.showSnackbar(it)
                    playbackViewModel.dismissMessage()
                }
            }
    // Playback pauses whenever a Video route becomes the top entry, including when the stack is
    // restored onto one.
    LaunchedEffect(route) {
        if (route is MusicRoute.Video) playbackViewModel.pauseForVideo()
    }

            // Back first pops the stack, then returns to the Home tab. The handler is disabled
            // otherwise, so system back falls through when already on Main with the Home tab
            // selected.
            val popCurrentRoute: () -> Unit = {
                when {
                    navigation.size > 1 -> {
                        removeCurrentRoute()
                    }
                    selectedTab.value != HomeTab.Home -> selectedTab.value = HomeTab.Home
                }
            }
            BackHandler(navigation.size > 1 || selectedTab.value != HomeTab.Home, popCurrentRoute)

            // Any descendant can open the actions sheet for a track by invoking the provided
            // lambda.
            CompositionLocalProvider(LocalSongActions provides { track -> songActionsTarget = track }) {
            Box(
                modifier
                    .fillMaxSize()
                    .background(MaterialTheme.colorScheme.surface)
            ) {
                // Keying by the encoded route restores each route's remembered state, such as
                // scroll position, when it becomes the top entry again; equal routes share that
                // state.
                stateHolder.SaveableStateProvider(route.encode()) {
                    RouteContent(
                        route = route,
                        routeOwner = routeOwner,
                        navigation = navigation,
                        stateHolder = stateHolder,
                        selectedTab = selectedTab,
                        playbackViewModel = playbackViewModel,
                        playbackState = playbackStateHolder,
                        libraryViewModel = libraryViewModel,
                        libraryState = libraryStateHolder,
                        homeViewModel = homeViewModel,
                        homeState = homeState,
                        showQueue = showQueueSheet,
                        popRoute = removeCurrentRoute,
                        requestDownload = ::requestDownload,
                        coroutineScope = coroutineScope,
                        snackbarHostState = snackbarHostState,
                        singerGridState = singerListState,
                        rankingListState = rankingListState,
                        searchListState = searchResultsState,
                        downloadTasks = downloadTasks,
                        downloadsLoading = downloadsLoading
                    )
                }
                // The mini player is hidden while nothing is loaded and on the Player and Video
                // routes; it uses more bottom spacing on Main than elsewhere.
                if (playbackState.currentTrack != null && route != MusicRoute.Player && route !is MusicRoute.Video) {
                    MiniPlayer(
                        playbackState = playbackState,
                        onOpenPlayer = OpenPlayerAction(navigation),
                        onTogglePlayPause = TogglePlayPauseAction(playbackViewModel),
                        onNext = SkipToNextAction(playbackViewModel),
                        onPrevious = SkipToPreviousAction(playbackViewModel),
                        onOpenQueue = ShowQueueSheetOpener(showQueueSheet),
                        modifier = Modifier.fillMaxSize(),
                        bottomSpacing = if (route == MusicRoute.Main) 72.dp else 12.dp
                    )
                }
                // The snackbar sits 150dp above the navigation bars on Main and 18dp elsewhere.
                SnackbarHost(
                    hostState = snackbarHostState,
                    modifier = Modifier
                        .align(Alignment.BottomCenter)
                        .navigationBarsPadding()
                        .padding(
                            start = 20.dp,
                            end = 20.dp,
                            bottom = if (route == MusicRoute.Main) 150.dp else 18.dp
                        )
                )
            }
            }

            // Copying into a local val lets the callbacks below capture a non-null track.
            val actionTrack = songActionsTarget
            if (actionTrack != null) {
                // onSinger navigates directly when singerMid is set, or otherwise runs a search
                // job that can fill singerMatchesState. onCreate adds the track only when create
                // returns a non-null id.
                SongActionsSheet(
                    track = actionTrack,
                    library = libraryState,
                    onDismiss = { songActionsTarget = null },
                    onNext = { playbackViewModel.enqueue(actionTrack, next = true) },
                    onAppend = { playbackViewModel.enqueue(actionTrack, next = false) },
                    onFavorite = { libraryViewModel.toggleFavorite(actionTrack) },
                    onAdd = { playlistId -> libraryViewModel.add(playlistId, actionTrack) },
                    onCreate = { name ->
                        libraryViewModel.create(name)?.let { libraryViewModel.add(it, actionTrack) }
                    },
                    onSinger = {
                        if (actionTrack.singerMid.isNotBlank()) navigation += MusicRoute.Singer(actionTrack.singerMid)
                        else coroutineScope.launch { SingerSearchJob(actionTrack, snackbarHostState, singerMatchesState).run() }
                    },
                    onAlbum = { navigation += MusicRoute.Album(actionTrack.albumMid) },
                    onDownload = { openDownload(actionTrack) }
                )
            }

            // On confirm the target is cleared before the download starts, so the dialog closes
            // even if the request is slow.
            val target = downloadTarget
            if (target != null) {
                DownloadQualityDialog(
                    track = target,
                    currentQuality = playbackState.audioQuality,
                    onDismiss = { downloadTarget = null },
                    onConfirm = { quality ->
                        downloadTarget = null
                        requestDownload(target, quality)
                    }
                )
            }

            val choices = singerMatches
            if (choices != null) {
                // Remembered against the state so dismiss and cancel share one stable lambda
                // across recompositions.
                val clearChoices = remember(singerMatchesState) { ClearSingerChoices(singerMatchesState) }
                AlertDialog(
                    onDismissRequest = clearChoices,
                    confirmButton = { TextButton(onClick = clearChoices) { Text("取消") } },
                    title = { Text("选择歌手") },
                    text = {
                        LazyColumn {
                            // The choice list emits its items into this LazyColumn's scope and
                            // gets the navigation stack and chooser state for handling a pick.
                            SingerChoiceList(choices, navigation, singerMatchesState).run { Content() }
                        }
                    }
                )
            }

            // The unlock dialog is shown only on Main with the Home tab selected, when the caller
            // allows it and the ad state asks for it.
            if (route == MusicRoute.Main && selectedTab.value == HomeTab.Home && showAdDialog && adState.showUnlockDialog) {
                AdUnlockDialog(
                    state = adState,
                    onWatch = onWatchAd,
                    onDismissCompleted = onCompletedAdDismiss
                )
            }

            // The flag can stay true while the queue is empty, so the sheet reappears once tracks
            // arrive. Playing an item or clearing the queue closes the sheet, but removing items
            // leaves it open.
            if (showQueue && playbackState.queue.isNotEmpty()) {
                PlaybackQueueSheet(
                    queue = playbackState.queue,
                    currentIndex = playbackState.currentIndex,
                    onDismiss = { showQueue = false },
                    onPlayAt = {
                        playbackViewModel.playAt(it)
                        showQueue = false
                    },
                    onRemove = playbackViewModel::removeAt,
                    onRemoveMany = playbackViewModel::removeTracks,
                    onClear = {
                        playbackViewModel.clearQueue()
                        showQueue = false
                    }
                )
            }
}

/**
 * Passes everything through to RouteHost; the BoxScope receiver lets the routed content use box
 * alignment.
 */
@Composable
private fun BoxScope.RouteContent(
    route: MusicRoute,
    routeOwner: ViewModelStoreOwner,
    navigation: SnapshotStateList<MusicRoute>,
    stateHolder: SaveableStateHolder,
    selectedTab: MutableState<HomeTab>,
    playbackViewModel: PlaybackViewModel,
    playbackState: State<PlaybackUiState>,
    libraryViewModel: LibraryViewModel,
    libraryState: State<LibraryState>,
    homeViewModel: HomeViewModel,
    homeState: State<HomeUiState>,
    showQueue: MutableState<Boolean>,
    popRoute: () -> Unit,
    requestDownload: (PlayableTrack, AudioQuality) -> Unit,
    coroutineScope: CoroutineScope,
    snackbarHostState: SnackbarHostState,
    singerGridState: LazyGridState,
    rankingListState: LazyListState,
    searchListState: LazyListState,
    downloadTasks: State<List<DownloadTask>>,
    downloadsLoading: State<Boolean>
) {
    // The arguments are positional and in a different order from this function's parameters.
    // Several share a type (two LazyListState, two MutableState), so a reorder would still compile
    // but pass the wrong values.
    RouteHost(
        route,
        routeOwner,
        navigation,
        stateHolder,
        selectedTab,
        homeState,
        libraryState,
        playbackState,
        coroutineScope,
        snackbarHostState,
        showQueue,
        downloadTasks,
        downloadsLoading,
        singerGridState,
        rankingListState,
        searchListState,
        libraryViewModel,
        playbackViewModel,
        homeViewModel,
        requestDownload,
        popRoute
    )
}

/**
 * songId and album are not set here, so PlayableTrack's defaults apply; the duration string goes
 * through toDurationMs.
 */
fun QQTrack.toPlayableTrack(): PlayableTrack = PlayableTrack(
    songMid = songMid,
    mediaMid = mediaMid,
    title = title,
    artist = artist,
    albumMid = albumMid,
    coverUrl = coverUrl,
    durationMs = duration.toDurationMs(),
    singerMid = singerMid
)

/**
 * Example: durationSeconds 215 gives 215000 ms.
 */
fun SearchSong.toPlayableTrack(): PlayableTrack = PlayableTrack(
    songId = songId,
    songMid = songMid,
    title = title,
    artist = singer,
    album = album,
    albumMid = albumMid,
    coverUrl = coverUrl,
    durationMs = durationSeconds * 1000L,
    singerMid = singerMid
)

internal fun List<SearchSong>.toSearchPlayableTracks(): List<PlayableTrack> =
    map(SearchSong::toPlayableTrack)

/**
 * The singer song's mid and name become songMid and title.
 */
fun SingerSong.toPlayableTrack(): PlayableTrack = PlayableTrack(
    songMid = mid,
    title = name,
    artist = artist,
    album = album,
    albumMid = albumMid,
    singerMid = singerMid,
    coverUrl = coverUrl,
    durationMs = duration.toDurationMs()
)

private fun List<SingerSong>.toSingerPlayableTracks(): List<PlayableTrack> =
    map(SingerSong::toPlayableTrack)

fun RankingSong.toPlayableTrack(): PlayableTrack = PlayableTrack(
    songId = songId,
    songMid = songMid,
    title = title,
    artist = singer,
    album = album,
    albumMid = albumMid,
    coverUrl = coverUrl,
    durationMs = durationSeconds * 1000L,
    singerMid = singerMid
)

internal fun List<RankingSong>.toRankingPlayableTracks(): List<PlayableTrack> =
    map(RankingSong::toPlayableTrack)

// Parses "mm:ss"; anything else yields 0.
private fun String.toDurationMs(): Long {
    // Example: "3:25" gives (3*60+25)*1000 = 205000. "1:02:03" has three parts and gives 0. "3:xx"
    // gives 180000, because an unparsable part counts as 0.
    val parts = split(':')
    if (parts.size != 2) return 0L
    val minutes = parts[0].toLongOrNull() ?: 0L
    val seconds = parts[1].toLongOrNull() ?: 0L
    return (minutes * 60 + seconds) * 1000L
}

/**
 * The keys carry the route's id, so two routes of the same kind with the same id get equal keys
 * and share saved state and stores. Video routes embed a JSON object after the "video:" prefix.
 */
internal fun MusicRoute.encode(): String = when (this) {
    MusicRoute.Main -> "main"
    MusicRoute.Player -> "player"
    MusicRoute.Library -> "library"
    MusicRoute.Settings -> "settings"
    is MusicRoute.Singer -> "singer:$mid"
    is MusicRoute.Playlist -> "playlist:$id"
    is MusicRoute.Album -> "album:$mid"
    is MusicRoute.Video -> "video:" + JSONObject()
        .put("id", id)
        .put("title", title)
        .put("artist", artist)
        .put("coverUrl", coverUrl)
}

/**
 * The prefix checks mirror encode(). A Video payload that cannot be parsed, or whose JSON lacks
 * "id", makes runCatching return null instead of throwing.
 */
internal fun decodeRoute(value: String): MusicRoute? = when {
    value == "main" -> MusicRoute.Main
    value == "player" -> MusicRoute.Player
    value == "library" -> MusicRoute.Library
    value == "settings" -> MusicRoute.Settings
    value.startsWith("singer:") -> MusicRoute.Singer(value.removePrefix("singer:"))
    value.startsWith("playlist:") -> MusicRoute.Playlist(value.removePrefix("playlist:"))
    value.startsWith("album:") -> MusicRoute.Album(value.removePrefix("album:"))
    value.startsWith("video:") -> runCatching {
        val payload = value.removePrefix("video:")
        // Older entries hold only the video id instead of a JSON payload.
        if (payload.startsWith("{")) {
            val json = JSONObject(payload)
            MusicRoute.Video(
                id = json.getString("id"),
                title = json.optString("title"),
                artist = json.optString("artist"),
                coverUrl = json.optString("coverUrl")
            )
        } else {
            MusicRoute.Video(payload)
        }
    }.getOrNull()
    else -> null
}

/**
 * Writes the chooser state; a non-null value opens the singer dialog and null closes it.
 */
internal fun setSingerChoices(singerChoices: MutableState<List<SearchMedia>?>, choices: List<SearchMedia>?) {
    singerChoices.value = choices
}

/**
 * Writes the queue sheet flag; the sheet still needs a non-empty queue to appear.
 */
internal fun setShowQueueSheet(showQueueSheet: MutableState<Boolean>, show: Boolean) {
    showQueueSheet.value = show
}
