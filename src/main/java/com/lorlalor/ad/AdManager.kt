/*
 * Runs an app-wide daily unlock gate built on rewarded video ads. Remote config is applied through
 * applyConfig, which decides whether ads are needed and how many views unlock the day. Then the ad
 * SDK is started, and a reward ad is built, loaded and shown against the current host screen. Each
 * reward transaction is saved as pending and checked with a backend before the local count moves.
 * SDK, ad and network callbacks reach state through runOnMain or the main Handler, and generation
 * counters plus an attempt id drop stale timeouts and callbacks once an SDK start or ad object is
 * replaced. recoverRewards replays pending transactions and pulls the server's recent grants.
 */
package com.lorlalor.ad

import android.app.Activity
import android.app.Application
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import com.hzhj.openads.HJAdsSdk
import com.hzhj.openads.HJAdsSdkReward
import com.hzhj.openads.HJRewardVerify
import com.hzhj.openads.domain.HJAdError
import com.hzhj.openads.listener.HJOnAdsSdkRewardListener
import com.hzhj.openads.req.HJRewardAdRequest
import com.lorlalor.data.ad.AdConfig
import com.lorlalor.data.ad.AppAdApi
import com.lorlalor.data.ad.AppAdApiException
import com.lorlalor.data.ad.AppAdPreferences
import com.lorlalor.data.ad.AppAdRewardResult
import com.lorlalor.data.ad.PendingRewardTransaction
import com.lorlalor.data.remote.RemoteConfigManager
import com.mobads.vivatb.WindMillAd
import java.lang.ref.WeakReference
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * 应用级激励广告状态机。它不依赖章节页或任何具体业务页面。
 */
class AdManager(
    application: Application,
    private val remoteConfigManager: RemoteConfigManager,
    private val appAdApi: AppAdApi,
    private val preferences: AppAdPreferences,
) {
    /**
     * Only the application context is kept; screens are held solely through the weak references
     * below.
     */
    private val app = application.applicationContext as Application
    /**
     * SupervisorJob keeps one failed verification or sync coroutine from cancelling the others.
     * Main.immediate keeps their state changes on the same thread as the Handler callbacks.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    internal val mainHandler = Handler(Looper.getMainLooper())
    /**
     * This can be null. Every use is null-checked, and a null manager makes hasNetworkConnection
     * report offline.
     */
    private val connectivityManager = app.getSystemService(ConnectivityManager::class.java)
    internal var observedNetwork: Network? = connectivityManager?.activeNetwork

    /**
     * Availability is read once at construction. In this class it only changes through
     * onNetworkAvailabilityChanged.
     */
    internal val mutableState = MutableStateFlow(
        AdUiState(networkAvailable = hasNetworkConnection()),
    )
    val state: StateFlow<AdUiState> = mutableState.asStateFlow()

    private var config = AdConfig()
    /**
     * Guards initialize so the config collector is launched at most once.
     */
    private var started = false
    internal var sdkInitialized = false
    internal var sdkInitializing = false
    /**
     * Holds the app id of the latest SDK start. ensureSdkInitialized skips a new start for the
     * same id while the SDK is initialized or still initializing.
     */
    private var sdkStartedAppId: String? = null
    /**
     * Incremented by ensureSdkInitialized, handleInitFailure and cancelSdkInitialization.
     */
    internal var sdkInitGeneration = 0L
    internal var initWatchdog: Runnable? = null
    private var sdkRetryJob: Runnable? = null
    /**
     * Counts starts since the last reset. handleInitFailure schedules a retry only while this is
     * below MAX_INIT_ATTEMPTS.
     */
    private var initAttempt = 0

    private var rewardAd: HJAdsSdkReward? = null
    /**
     * The current host screen, set on resume and attach. Preloads and retries target it and do
     * nothing once it is cleared or collected.
     */
    internal var activityRef = WeakReference<Activity>(null)
    /**
     * The screen the current rewardAd was built with. It can differ from activityRef after a
     * screen switch, and ensureReward rebuilds the ad when it does.
     */
    private var rewardActivityRef = WeakReference<Activity>(null)
    /**
     * Each reward listener captures this value when it is created. destroyReward increments it, so
     * callbacks from a discarded ad object no longer match.
     */
    internal var rewardGeneration = 0L
    /**
     * Set when showReward starts playback and reset only by destroyReward. While it is set, no
     * preparation, load or show starts.
     */
    internal var rewardSessionInProgress = false
    /**
     * A sticky request to play as soon as the ad is ready. prepareReward ORs new requests into it,
     * and showReward clears it.
     */
    internal var showWhenReady = false
    internal var rewardCallbackReceived = false
    /**
     * The failure-policy id of the creation, load or show currently unresolved. handleAdFailure
     * ignores any other id, and loadReward will not start while one is set.
     */
    internal var activeAdAttempt: Long? = null
    internal val failurePolicy = AdFailurePolicy()
    internal var loadWatchdog: Runnable? = null
    internal var closeCallbackJob: Runnable? = null
    private var loadRetryJob: Runnable? = null
    private var preloadJob: Runnable? = null
    private var recentSyncInProgress = false
    /**
     * Ids whose verification coroutine is running. A second request for the same id returns early,
     * and the verifying flag stays on until the set is empty.
     */
    private val activeVerificationIds = linkedSetOf<String>()

    /**
     * Connectivity callbacks can arrive off the main thread, so each one is handed to runOnMain
     * before it touches state.
     */
    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) = runOnMain(NetworkAvailableAction(this@AdManager, network))

        override fun onCapabilitiesChanged(network: Network, capabilities: NetworkCapabilities) =
            runOnMain(NetworkCapabilitiesAction(this@AdManager, network, capabilities))

        override fun onLost(network: Network) = runOnMain(NetworkLostAction(this@AdManager, network))
    }

    /**
     * Tracks the host screen. Resuming attaches it, and stopping the current host cancels its
     * pending preload. Destruction detaches the screen and drops an ad built on it.
     */
    private val lifecycleCallbacks = object : Application.ActivityLifecycleCallbacks {
        override fun onActivityResumed(activity: Activity) {
            if (isHostActivity(activity)) attachActivity(activity)
        }

        override fun onActivityStopped(activity: Activity) {
            if (activityRef.get() === activity) cancelPreload()
        }

        override fun onActivityDestroyed(activity: Activity) = detachActivity(activity)
        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = Unit
        override fun onActivityStarted(activity: Activity) = Unit
        override fun onActivityPaused(activity: Activity) = Unit
        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit
    }

    /**
     * A failure to register the network callback is swallowed. Availability then depends on the
     * explicit checks in attachActivity, watchReward and the load and show paths.
     */
    init {
        app.registerActivityLifecycleCallbacks(lifecycleCallbacks)
        runCatching {
            connectivityManager?.registerDefaultNetworkCallback(networkCallback)
        }
    }

    /**
     * Repeated calls are ignored. Only applyConfig sets configLoaded, so needsAds stays false, and
     * no SDK work starts, until a config has been applied.
     */
    fun initialize() {
        if (started) return
        started = true
        scope.launch {
            remoteConfigManager.state.collect(ConfigStateCollector(this@AdManager))
        }
    }

    /**
     * Refreshes availability first, so the checks below see the current network. Switching to a
     * different screen cancels the old screen's preload. While an ad plays or a session is open,
     * the method returns before loading and before recoverRewards.
     */
    fun attachActivity(activity: Activity) {
        if (!isHostActivity(activity) || activity.isFinishing || activity.isDestroyed) {
            return
        }
        val nextRef = WeakReference(activity)
        if (activityRef.get() !== activity) {
            cancelPreload()
        }
        activityRef = nextRef
        onNetworkAvailabilityChanged(hasNetworkConnection())
        if (mutableState.value.playing || rewardSessionInProgress) return
        if (needsAds() && mutableState.value.networkAvailable) {
            if (!sdkInitialized) {
                ensureSdkInitialized(config, resetAttempts = true)
            } else {
                prepareReward(activity, showWhenReady = false)
            }
        }
        recoverRewards()
    }

    /**
     * Only what the screen owns is cleaned up. The host reference is cleared for the host, and the
     * ad and its flags are dropped for the screen the ad was built on.
     */
    fun detachActivity(activity: Activity) {
        if (!isHostActivity(activity)) return
        if (activityRef.get() === activity) {
            cancelPreload()
            activityRef.clear()
        }
        if (rewardActivityRef.get() === activity) {
            destroyReward()
            mutableState.update { it.copy(loading = false, ready = false, playing = false) }
        }
    }

    /**
     * Handles the user's tap, and only for the current host while the unlock dialog is open and
     * the day is still locked. Offline gets a toast and a message. An uninitialized SDK gets a
     * fresh start and the method returns. Otherwise the ad is prepared with showWhenReady, so a
     * ready ad plays at once.
     */
    fun watchReward(activity: Activity) {
        if (!isCurrentHost(activity)) return
        val state = mutableState.value
        if (!state.showUnlockDialog || state.unlocked) return
        val network = hasNetworkConnection()
        onNetworkAvailabilityChanged(network)
        if (!network) {
            mutableState.update { it.copy(message = OFFLINE_MESSAGE) }
            Toast.makeText(app, OFFLINE_MESSAGE, Toast.LENGTH_SHORT).show()
            return
        }
        if (mutableState.value.isBusy) return
        activityRef = WeakReference(activity)
        if (!sdkInitialized) {
            retrySdkInitialization()
            return
        }
        prepareReward(activity, showWhenReady = true)
    }

    /**
     * Clears the one-shot completion flag, and only once the day is unlocked.
     */
    fun dismissCompletedDialog() {
        mutableState.update { current ->
            if (current.unlocked) current.copy(justCompleted = false) else current
        }
    }

    /**
     * A new reward unit id discards the built ad. A new app id also cancels any running start and
     * marks the SDK uninitialized, so a fresh start follows.
     */
    internal fun applyConfig(next: AdConfig) {
        val previous = config
        config = next
        val idsChanged = previous.appId != next.appId || previous.rewardUnitId != next.rewardUnitId
        if (idsChanged) {
            destroyReward()
            mutableState.update { it.copy(loading = false, ready = false, playing = false) }
            if (previous.appId != next.appId) {
                cancelSdkInitialization()
                sdkInitialized = false
            }
        }

        val today = todayKey()
        val usable = next.isUsable && appAdApi.isConfigured
        // Stored progress counts only if it was recorded today. For example, with 3 required and a
        // stored 4 from today, watchedCount shows 3 and the day unlocks. A count from another day
        // reads as 0.
        val watched = if (preferences.adWatchDate() == today) preferences.adWatchCount() else 0
        val unlocked = usable && watched >= next.dailyRequiredCount
        // The unlock date is persisted, so a later config with a higher requirement still leaves
        // today unlocked through adUnlockedDate below.
        if (unlocked) preferences.markAdUnlocked(today)
        mutableState.update { current ->
            current.copy(
                configLoaded = true,
                configUsable = usable,
                requiredCount = if (usable) next.dailyRequiredCount else 0,
                watchedCount = if (usable) watched.coerceAtMost(next.dailyRequiredCount) else 0,
                unlocked = unlocked || preferences.adUnlockedDate() == today,
                justCompleted = current.justCompleted && unlocked,
                sessionUnlocked = failurePolicy.sessionUnlocked,
                sdkReady = sdkInitialized,
                buttonText = next.buttonText,
                description = next.description,
                message = if (current.networkAvailable) null else OFFLINE_MESSAGE,
            )
        }

        // If ads are needed and the network is up, init is started or kept, and an initialized SDK
        // preloads for the host. If ads are no longer needed, all SDK and ad work stops. Offline
        // with ads needed changes nothing here.
        if (needsAds() && mutableState.value.networkAvailable) {
            ensureSdkInitialized(next, resetAttempts = true)
            activityRef.get()?.takeIf { sdkInitialized }?.let { prepareReward(it, showWhenReady = false) }
        } else if (!needsAds()) {
            cancelSdkInitialization()
            destroyReward()
            mutableState.update {
                it.copy(
                    initializing = false,
                    loading = false,
                    ready = false,
                    playing = false,
                )
            }
        }
        // Forced, so a config refresh bypasses the 15-second sync throttle.
        if (usable) {
            recoverRewards(force = true)
        }
    }

    /**
     * Starts the SDK for the config's app id unless it is already starting or started for that id.
     * Blank ids, offline and no need for ads are all no-ops.
     */
    private fun ensureSdkInitialized(adConfig: AdConfig, resetAttempts: Boolean) {
        if (!needsAds() || !mutableState.value.networkAvailable) return
        if (adConfig.appId.isBlank()) return
        if (sdkStartedAppId == adConfig.appId && (sdkInitialized || sdkInitializing)) return

        cancelSdkRetry()
        sdkStartedAppId = adConfig.appId
        sdkInitialized = false
        sdkInitializing = true
        // Example: a fresh start sets the count to 1. If it fails, 1 < 2 allows a retry with
        // resetAttempts false, which makes it 2. A second failure stops retrying and shows the
        // tap-to-retry message.
        if (resetAttempts) initAttempt = 0
        initAttempt++
        // 每次启动都有新的代号，过期的超时与回调据此忽略
        val generation = ++sdkInitGeneration
        mutableState.update { it.copy(sdkReady = false, initializing = true, message = null) }
        initWatchdog?.let { mainHandler.removeCallbacks(it) }
        // Fails the start after 12 s, but only if this generation is still the live, unfinished
        // one.
        val timeout = Runnable {
            if (generation == sdkInitGeneration && sdkInitializing) handleInitFailure()
        }
        mainHandler.postDelayed(timeout, SDK_INIT_TIMEOUT_MILLIS)
        initWatchdog = timeout

        // Any exception thrown while configuring or starting the SDK counts as an init failure,
        // unless a newer start or a cancellation has already replaced this one.
        runCatching {
            val sdk = HJAdsSdk.sharedAds()
            sdk.setAdult(true)
            sdk.setPersonalizedAdvertisingOn(true)
            sdk.setDebugEnable(false)
            sdk.setWindMillAdInitListener(
                object : WindMillAd.WindMillAdInitListener {
                    override fun onInitSuccess() = runOnMain(SdkInitSuccessAction(generation, this@AdManager))

                    override fun onInitFailed(code: Int, msg: String) =
                        runOnMain(SdkInitFailedAction(generation, this@AdManager))
                },
            )
            sdk.startWithAppId(app, adConfig.appId)
        }.onFailure {
            if (generation != sdkInitGeneration || !sdkInitializing) return@onFailure
            handleInitFailure()
        }
    }

    /**
     * Ends the current start: it removes the watchdog and bumps the generation, so anything still
     * carrying the old value no longer matches. An offline failure takes the offline path with no
     * retry. Otherwise initializing stays true while a retry is pending, so the UI keeps showing
     * progress.
     */
    internal fun handleInitFailure() {
        initWatchdog?.let(mainHandler::removeCallbacks)
        initWatchdog = null
        sdkInitGeneration++
        sdkInitializing = false
        sdkInitialized = false
        if (!hasNetworkConnection()) {
            onNetworkAvailabilityChanged(false)
            return
        }
        val canRetry = needsAds() && initAttempt < MAX_INIT_ATTEMPTS
        mutableState.update {
            it.copy(
                sdkReady = false,
                initializing = canRetry,
                message = if (canRetry) null else "广告暂时未准备好，请点击重试。",
            )
        }
        if (canRetry) scheduleSdkRetry()
    }

    /**
     * Called on a user tap. It is ignored while a start is in flight, and it resets the attempt
     * count so the user's retry gets a full set of attempts.
     */
    private fun retrySdkInitialization() {
        if (sdkInitializing) return
        ensureSdkInitialized(config, resetAttempts = true)
    }

    /**
     * Only one retry is queued at a time. When it fires, it restarts init without resetting
     * attempts. It skips the restart if the SDK came up or an ad began playing in the meantime.
     */
    private fun scheduleSdkRetry() {
        if (sdkRetryJob != null || !needsAds() || !mutableState.value.networkAvailable) return
        val retry = Runnable {
            sdkRetryJob = null
            if (!sdkInitialized && !mutableState.value.playing) {
                ensureSdkInitialized(config, resetAttempts = false)
            }
        }
        sdkRetryJob = retry
        mainHandler.postDelayed(retry, INIT_RETRY_DELAY_MILLIS)
    }

    internal fun cancelSdkRetry() {
        sdkRetryJob?.let(mainHandler::removeCallbacks)
        sdkRetryJob = null
    }

    /**
     * Invalidates the running start and removes its watchdog and any queued retry. sdkInitialized
     * is left as it is, so callers that need a restart clear it themselves, as applyConfig does.
     */
    private fun cancelSdkInitialization() {
        sdkInitGeneration++
        sdkInitializing = false
        initWatchdog?.let(mainHandler::removeCallbacks)
        initWatchdog = null
        cancelSdkRetry()
        mutableState.update { it.copy(initializing = false) }
    }

    /**
     * Creates or reuses the ad for the current host. A ready ad is marked ready and played if a
     * show was requested; otherwise a load starts. Nothing happens during verification, playback
     * or an open session.
     */
    internal fun prepareReward(activity: Activity, showWhenReady: Boolean) {
        if (!isCurrentHost(activity) || !needsAds() || !mutableState.value.networkAvailable) return
        if (!sdkInitialized || mutableState.value.verifying || mutableState.value.playing || rewardSessionInProgress) return
        if (!ensureReward(activity)) return
        this.showWhenReady = this.showWhenReady || showWhenReady
        val ad = rewardAd ?: return
        // An exception from isReady counts as not ready, which leads to a load.
        val ready = runCatching { ad.isReady() }.getOrDefault(false)
        if (ready) {
            // Ready means the pending load succeeded. Its watchdog and attempt id are cleared so
            // handleAdFailure cannot later fire for it.
            loadWatchdog?.let(mainHandler::removeCallbacks)
            loadWatchdog = null
            failurePolicy.cancelAttempt()
            activeAdAttempt = null
            mutableState.update { it.copy(loading = false, ready = true, message = null) }
            if (this.showWhenReady) showReward()
        } else if (!mutableState.value.loading && !mutableState.value.playing) {
            loadReward()
        }
    }

    /**
     * Returns true when an ad object is bound to this activity. For a different screen,
     * destroyReward bumps rewardGeneration first and the new listener captures that bumped value,
     * so only the new object's callbacks pass runForReward.
     */
    private fun ensureReward(activity: Activity): Boolean {
        if (mutableState.value.playing) return false
        if (rewardAd != null && rewardActivityRef.get() === activity) return true
        destroyReward()
        rewardActivityRef = WeakReference(activity)
        val extend = hashMapOf("purpose" to "unlock", "app" to "yingmanhe")
        val generation = rewardGeneration
        rewardAd = try {
            HJAdsSdkReward(
                activity,
                HJRewardAdRequest(config.rewardUnitId, preferences.deviceId, extend),
                object : HJOnAdsSdkRewardListener {
                    override fun onVideoAdLoadSuccess(placementId: String?) =
                        runForReward(generation, VideoAdLoadSuccessAction(this@AdManager))

                    override fun onVideoAdPlayStart() = runForReward(generation, VideoAdPlayStartAction(this@AdManager))

                    override fun onVideoAdPlayEnd() = runForReward(generation, VideoAdPlayEndAction(this@AdManager))

                    override fun onVideoRewarded(transId: String?, rewardVerify: HJRewardVerify?) =
                        runForReward(generation, VideoRewardedAction(this@AdManager, transId))

                    override fun onVideoAdClosed() = runForReward(generation, VideoAdClosedAction(this@AdManager))

                    override fun onVideoAdLoadError(error: HJAdError?, placementId: String?) =
                        runForReward(generation, VideoAdLoadErrorAction(this@AdManager))

                    override fun onVideoAdPlayError(error: HJAdError?, placementId: String?) =
                        runForReward(generation, VideoAdPlayErrorAction(this@AdManager))

                    override fun onVideoAdClicked() = Unit
                },
            )
        } catch (_: Exception) {
            // A failed construction opens an attempt only so handleAdFailure, which accepts just
            // the active id, can record it with the failure policy.
            val attempt = failurePolicy.beginAttempt()
            activeAdAttempt = attempt
            handleAdFailure(attempt, false)
            return false
        }
        mutableState.update { it.copy(loading = false, ready = false, playing = false, message = null) }
        return true
    }

    /**
     * Starts one load for the ad bound to rewardActivityRef. It bails out if the host changed, the
     * SDK is not ready, a session or playback is active, or the network is down.
     */
    private fun loadReward() {
        val activity = rewardActivityRef.get() ?: return
        if (!isCurrentHost(activity)) {
            mutableState.update { it.copy(loading = false) }
            return
        }
        val ad = rewardAd ?: return
        if (!needsAds() || !sdkInitialized || rewardSessionInProgress || mutableState.value.playing) return
        // A non-null attempt means a load, show or failed creation is still unresolved, so no
        // second load starts.
        if (activeAdAttempt != null) return
        if (!hasNetworkConnection()) {
            onNetworkAvailabilityChanged(false)
            return
        }
        cancelLoadRetry()
        val attempt = failurePolicy.beginAttempt()
        activeAdAttempt = attempt
        mutableState.update { it.copy(loading = true, ready = false, message = null) }
        loadWatchdog?.let(mainHandler::removeCallbacks)
        // Fails the load after 20 s using the same attempt id. If a success or destroyReward
        // cleared the attempt first, handleAdFailure ignores this.
        val timeout = Runnable { handleAdFailure(attempt, false) }
        loadWatchdog = timeout
        mainHandler.postDelayed(timeout, 20_000L)
        runCatching { ad.loadAd() }.onFailure { handleAdFailure(attempt, false) }
    }

    /**
     * Resolves a failure for the active attempt only, and always destroys the ad. If the policy
     * reports its budget exhausted, SDK work stops and the state is marked sessionUnlocked.
     * Offline defers to the offline path. Otherwise a load failure keeps loading true and retries
     * after 2 s, while a playback failure shows a retry message.
     */
    internal fun handleAdFailure(attempt: Long, playback: Boolean) {
        if (activeAdAttempt != attempt) return
        val network = hasNetworkConnection()
        val exhausted = failurePolicy.recordFailure(attempt, network, sdkInitialized)
        destroyReward()
        mutableState.update { it.copy(loading = false, ready = false, playing = false) }
        if (exhausted) {
            cancelSdkInitialization()
            mutableState.update {
                it.copy(
                    justCompleted = false,
                    sessionUnlocked = true,
                    loading = false,
                    ready = false,
                    playing = false,
                    message = null,
                )
            }
        } else if (!network) {
            onNetworkAvailabilityChanged(false)
        } else {
            mutableState.update {
                it.copy(
                    loading = !playback,
                    ready = false,
                    playing = false,
                    message = if (playback) "广告播放失败，请点击重试。" else null,
                )
            }
            if (!playback) scheduleLoadRetry()
        }
    }

    /**
     * Plays only for a current host in RESUMED. A host that is merely started drops the pending
     * request instead of playing later. If the ad is not ready, a load starts and showWhenReady
     * stays set.
     */
    internal fun showReward() {
        if (!needsAds() || mutableState.value.verifying || rewardSessionInProgress) return
        if (!hasNetworkConnection()) { onNetworkAvailabilityChanged(false); return }
        val activity = rewardActivityRef.get() ?: return
        if (!isCurrentHost(activity) ||
            (activity as LifecycleOwner).lifecycle.currentState != Lifecycle.State.RESUMED
        ) {
            showWhenReady = false
            return
        }
        val ad = rewardAd ?: return
        val adReady = runCatching { ad.isReady() }.getOrDefault(false)
        if (!adReady) {
            loadReward()
            return
        }
        cancelCloseCallback()
        rewardCallbackReceived = false
        showWhenReady = false
        rewardSessionInProgress = true
        // Playback gets its own attempt id, so a play error or a failed show call resolves through
        // handleAdFailure with playback true.
        val attempt = failurePolicy.beginAttempt()
        activeAdAttempt = attempt
        cancelLoadRetry()
        mutableState.update { it.copy(loading = false, ready = false, playing = true, message = null) }
        runCatching { ad.show(HashMap()) }.onFailure { handleAdFailure(attempt, true) }
    }

    /**
     * Tears down the ad and every timer around it. Session and show flags reset so the next
     * prepareReward starts clean. UI flags are left to the callers, which update them right after.
     */
    internal fun destroyReward() {
        rewardGeneration++
        failurePolicy.cancelAttempt()
        activeAdAttempt = null
        cancelPreload()
        loadWatchdog?.let(mainHandler::removeCallbacks)
        loadWatchdog = null
        cancelCloseCallback()
        cancelLoadRetry()
        runCatching { rewardAd?.destroy() }
        rewardAd = null
        rewardActivityRef.clear()
        rewardSessionInProgress = false
        showWhenReady = false
        rewardCallbackReceived = false
    }

    /**
     * The transaction is saved as pending before any network call, so an interrupted or failed
     * check is retried by recoverRewards. A blank id only produces a message and is never stored.
     */
    internal fun handleRewardCallback(rawTransId: String?) {
        val transId = rawTransId?.trim().orEmpty()
        if (transId.isBlank()) {
            mutableState.update { it.copy(message = "本次观看记录不完整，请重新观看。") }
            return
        }
        val transaction = PendingRewardTransaction(
            transId = transId,
            deviceId = preferences.deviceId,
            placementId = config.rewardUnitId,
            createdAtMillis = System.currentTimeMillis(),
        )
        preferences.savePendingRewardTransaction(transaction)
        cancelCloseCallback()
        verifyAndGrant(transaction, showProgress = true, surfaceError = true)
    }

    /**
     * A definite rejection or an identity mismatch removes the pending record; any other failure
     * keeps it for recovery. showProgress drives the verifying flag, and surfaceError decides
     * whether outcomes reach the message.
     */
    private fun verifyAndGrant(
        transaction: PendingRewardTransaction,
        showProgress: Boolean,
        surfaceError: Boolean,
    ) {
        if (!appAdApi.isConfigured) {
            if (surfaceError) mutableState.update { it.copy(message = "本次奖励暂时无法到账，请稍后重试。") }
            return
        }
        if (!activeVerificationIds.add(transaction.transId)) return
        if (showProgress) mutableState.update { it.copy(ready = false, loading = false, verifying = true, message = null) }
        scope.launch {
            var shouldSchedulePreload = false
            try {
                val result = appAdApi.reportTransaction(transaction)
                if (result.isGranted) {
                    shouldSchedulePreload = grantReward(transaction.transId, result.purpose)
                } else if (result.isRejected) {
                    preferences.removePendingRewardTransaction(transaction.transId)
                    if (surfaceError) mutableState.update { it.copy(message = "本次观看未计入进度，请重新观看。") }
                } else {
                    // Neither granted nor rejected, so it polls for a final answer. A null result
                    // leaves the transaction pending.
                    val status = pollRewardStatus(transaction)
                    if (status == null) {
                        if (surfaceError) mutableState.update { it.copy(message = "观看记录正在确认，稍后会自动更新进度。") }
                    } else if (status.isGranted) {
                        shouldSchedulePreload = grantReward(transaction.transId, status.purpose)
                    } else if (status.isRejected) {
                        preferences.removePendingRewardTransaction(transaction.transId)
                        if (surfaceError) mutableState.update { it.copy(message = "本次观看未计入进度，请重新观看。") }
                    }
                }
            } catch (error: CancellationException) {
                // Rethrown so that cancellation is not reported as a verification error.
                throw error
            } catch (error: Throwable) {
                if (
                    error is AppAdApiException &&
                    error.statusCode == 409 &&
                    error.code == "transaction_identity_mismatch"
                ) {
                    preferences.removePendingRewardTransaction(transaction.transId)
                }
                if (surfaceError) mutableState.update { it.copy(message = verificationMessage(error)) }
            } finally {
                activeVerificationIds.remove(transaction.transId)
                val stillVerifying = activeVerificationIds.isNotEmpty()
                if (showProgress) mutableState.update { it.copy(loading = false, verifying = stillVerifying) }
                // Runs after verifying is updated. schedulePreload refuses to queue while
                // verifying is still true, so a preload happens only once no other verification
                // remains.
                if (shouldSchedulePreload) schedulePreloadAfterVerification()
            }
        }
    }

    /**
     * Six polls, spaced by POLL_DELAYS_MILLIS, with 1 + 1.5 + 2.5 + 4 + 6 + 8 = 23 s of waiting in
     * total. The first granted or rejected answer ends the loop; otherwise it returns null.
     */
    private suspend fun pollRewardStatus(transaction: PendingRewardTransaction): AppAdRewardResult? {
        POLL_DELAYS_MILLIS.forEach { delayMillis ->
            delay(delayMillis)
            val result = appAdApi.rewardStatus(transaction.deviceId, transaction.provider, transaction.transId)
            if (result.isGranted || result.isRejected) return result
        }
        return null
    }

    /**
     * Returns whether another ad should be preloaded. A purpose other than blank or unlock is
     * discarded. With 3 required, a count of 2 returns true, while a count of 3 unlocks the day,
     * stops all ad work and returns false. A null count only clears the message and returns true.
     */
    private fun grantReward(transId: String, purpose: String, removePending: Boolean = true): Boolean {
        if (purpose.isNotBlank() && !purpose.equals(PURPOSE_UNLOCK, ignoreCase = true)) {
            preferences.removePendingRewardTransaction(transId)
            mutableState.update { it.copy(message = "本次观看未计入进度，请重新观看。") }
            return false
        }
        val granted = preferences.grantRewardOnce(transId, todayKey(), config.dailyRequiredCount)
        if (removePending) preferences.removePendingRewardTransaction(transId)
        if (granted == null) {
            mutableState.update { it.copy(message = null) }
            return true
        }
        failurePolicy.resetFailures()
        val completed = granted >= config.dailyRequiredCount
        mutableState.update {
            it.copy(
                watchedCount = granted,
                unlocked = completed,
                justCompleted = completed && !failurePolicy.sessionUnlocked,
                message = null,
            )
        }
        if (completed) {
            cancelPreload()
            cancelLoadRetry()
            cancelSdkInitialization()
        }
        return !completed
    }

    private fun schedulePreloadAfterVerification() = schedulePreload(POST_VERIFY_PRELOAD_DELAY_MILLIS)

    /**
     * Only one retry is pending at a time. loading is reset before prepareReward because
     * prepareReward does not start a load while loading is true.
     */
    private fun scheduleLoadRetry() {
        if (loadRetryJob != null || !needsAds() || !mutableState.value.networkAvailable) return
        val retry = Runnable {
            loadRetryJob = null
            mutableState.update { it.copy(loading = false) }
            if (needsAds() && !mutableState.value.playing && !mutableState.value.verifying &&
                !rewardSessionInProgress && sdkInitialized
            ) {
                activityRef.get()?.let { prepareReward(it, showWhenReady = false) }
            }
        }
        loadRetryJob = retry
        mainHandler.postDelayed(retry, AD_LOAD_RETRY_DELAY_MILLIS)
    }

    internal fun cancelLoadRetry() {
        loadRetryJob?.let(mainHandler::removeCallbacks)
        loadRetryJob = null
    }

    internal fun cancelCloseCallback() {
        closeCallbackJob?.let(mainHandler::removeCallbacks)
        closeCallbackJob = null
    }

    internal fun schedulePreloadAfterClose() = schedulePreload(POST_CLOSE_PRELOAD_DELAY_MILLIS)

    /**
     * Replaces any pending preload. The host reference is captured when scheduling, so if another
     * screen becomes host before it fires, isCurrentHost fails and nothing loads. Every condition
     * is checked again when it runs.
     */
    private fun schedulePreload(delayMillis: Long) {
        cancelPreload()
        if (!needsAds() ||
            !mutableState.value.networkAvailable ||
            mutableState.value.playing ||
            mutableState.value.verifying
        ) return
        val targetRef = activityRef
        val target = targetRef.get() ?: return
        if (!isCurrentHost(target)) return
        val preload = Runnable {
            preloadJob = null
            val activity = targetRef.get() ?: return@Runnable
            if (!isCurrentHost(activity) ||
                !needsAds() ||
                !mutableState.value.networkAvailable ||
                mutableState.value.verifying ||
                mutableState.value.playing ||
                mutableState.value.loading ||
                rewardSessionInProgress
            ) return@Runnable
            prepareReward(activity, showWhenReady = false)
        }
        preloadJob = preload
        mainHandler.postDelayed(preload, delayMillis)
    }

    private fun cancelPreload() {
        preloadJob?.let(mainHandler::removeCallbacks)
        preloadJob = null
    }

    /**
     * Unforced calls run at most once per 15 s, and only one sync runs at a time. Stored pending
     * transactions are re-verified quietly, then the server's recent unlock grants for this device
     * are applied.
     */
    private fun recoverRewards(force: Boolean = false) {
        if (!appAdApi.isConfigured || !mutableState.value.configUsable || !mutableState.value.networkAvailable) return
        val now = System.currentTimeMillis()
        if (recentSyncInProgress) return
        if (!force && now - preferences.lastRewardSyncMs() < RECENT_SYNC_INTERVAL_MILLIS) return
        recentSyncInProgress = true
        preferences.pendingRewardTransactions().forEach { verifyAndGrant(it, showProgress = false, surfaceError = false) }
        scope.launch {
            try {
                // Example: a last sync an hour ago gives since = 65 minutes ago, which is later
                // than the 7-day floor. With no sync yet, lastSync is 0 and since becomes now
                // minus 7 days.
                val lastSync = preferences.lastRewardSyncMs()
                // 与上次同步稍有重叠，避免漏掉边界附近的奖励
                val since = maxOf(now - RECENT_REWARD_WINDOW_MILLIS, if (lastSync > 0) lastSync - RECENT_SYNC_OVERLAP_MILLIS else 0L)
                appAdApi.recentRewards(preferences.deviceId, PROVIDER_HJ, since).forEach { result ->
                    if (result.purpose.isBlank() || result.purpose.equals(PURPOSE_UNLOCK, ignoreCase = true)) {
                        grantReward(result.transId, result.purpose)
                    }
                }
                // Saved only on success, so after an error the next sync covers the same range
                // again.
                preferences.saveLastRewardSyncMs(now)
            } catch (error: CancellationException) {
                throw error
            } catch (_: Throwable) {
            } finally {
                recentSyncInProgress = false
            }
        }
    }

    /**
     * Every init, load and preload path checks this first. It is true only after a usable config
     * is applied and while neither a watched unlock nor the failure policy has unlocked the day or
     * session.
     */
    internal fun needsAds(): Boolean {
        val current = mutableState.value
        return current.configLoaded && current.configUsable &&
            !current.unlocked && !failurePolicy.sessionUnlocked
    }

    /**
     * Online means the active network has both the INTERNET and VALIDATED capabilities. A missing
     * manager, network or capabilities, or any exception, counts as offline.
     */
    private fun hasNetworkConnection(): Boolean = runCatching {
        val manager = connectivityManager ?: return@runCatching false
        val network = manager.activeNetwork ?: return@runCatching false
        val capabilities = manager.getNetworkCapabilities(network) ?: return@runCatching false
        capabilities.isInternetAvailable()
    }.getOrDefault(false)

    internal fun NetworkCapabilities.isInternetAvailable(): Boolean =
        hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
            hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)

    /**
     * Acts only on a real change. Going offline stops init, retries and preloads, and destroys the
     * ad unless one is playing or in a session. Coming back online resumes init or a preload and
     * forces a reward sync.
     */
    internal fun onNetworkAvailabilityChanged(available: Boolean) {
        if (mutableState.value.networkAvailable == available) return
        mutableState.update {
            it.copy(
                networkAvailable = available,
                message = if (available) null else OFFLINE_MESSAGE,
            )
        }
        if (!available) {
            cancelSdkInitialization()
            cancelLoadRetry()
            cancelPreload()
            if (!mutableState.value.playing && !rewardSessionInProgress) {
                destroyReward()
                mutableState.update { it.copy(loading = false, ready = false) }
            }
            return
        }
        if (needsAds()) {
            if (!sdkInitialized) {
                ensureSdkInitialized(config, resetAttempts = true)
            } else {
                activityRef.get()?.let { prepareReward(it, showWhenReady = false) }
            }
        }
        recoverRewards(force = true)
    }

    /**
     * On the main thread the block runs synchronously, so the caller sees its effects at once.
     * From any other thread it is posted and runs later.
     */
    private fun runOnMain(block: () -> Unit) {
        if (Looper.myLooper() == Looper.getMainLooper()) block() else mainHandler.post(block)
    }

    // 只执行仍属于当前广告实例的回调
    private fun runForReward(generation: Long, block: () -> Unit) = runOnMain(RunForRewardAction(generation, this, block))

    /**
     * The LifecycleOwner casts in isCurrentHost and showReward depend on a host being a
     * ComponentActivity.
     */
    private fun isHostActivity(activity: Activity): Boolean =
        activity.packageName == app.packageName && activity is ComponentActivity

    /**
     * Showing additionally requires RESUMED; this check accepts STARTED.
     */
    private fun isCurrentHost(activity: Activity): Boolean =
        activityRef.get() === activity &&
            isHostActivity(activity) &&
            !activity.isFinishing &&
            !activity.isDestroyed &&
            (activity as LifecycleOwner).lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)

    /**
     * Unknown errors and 401 responses share the same message.
     */
    private fun verificationMessage(error: Throwable): String {
        if (error !is AppAdApiException) return "奖励确认暂时失败，请稍后重试。"
        return when {
            error.statusCode == 401 -> "奖励确认暂时失败，请稍后重试。"
            error.code == "placement_not_configured" -> "暂时无法加载广告，请稍后重试。"
            error.code == "transaction_identity_mismatch" -> "本次观看记录未通过确认，请重新观看。"
            else -> "奖励确认暂时失败，请稍后重试。"
        }
    }

    /**
     * Uses the default time zone, so progress keys change at local midnight. Locale.US keeps the
     * digits ASCII.
     */
    private fun todayKey(): String = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())

    private companion object {
        // Starts per reset before init errors stop retrying on their own.
        const val MAX_INIT_ATTEMPTS = 2
        const val SDK_INIT_TIMEOUT_MILLIS = 12_000L
        const val INIT_RETRY_DELAY_MILLIS = 3_000L
        // Delay before a failed load is retried automatically.
        const val AD_LOAD_RETRY_DELAY_MILLIS = 2_000L
        const val REWARD_CALLBACK_GRACE_MILLIS = 1_500L
        const val POST_CLOSE_PRELOAD_DELAY_MILLIS = 350L
        const val POST_VERIFY_PRELOAD_DELAY_MILLIS = 350L
        // Minimum gap between unforced recoverRewards runs.
        const val RECENT_SYNC_INTERVAL_MILLIS = 15_000L
        // Seven days, 604,800,000 ms, the oldest range a recent-rewards sync asks for.
        const val RECENT_REWARD_WINDOW_MILLIS = 7L * 24 * 60 * 60 * 1000
        // Five minutes, subtracted from the last sync time when building since.
        const val RECENT_SYNC_OVERLAP_MILLIS = 5L * 60 * 1000
        val POLL_DELAYS_MILLIS = longArrayOf(1_000, 1_500, 2_500, 4_000, 6_000, 8_000)
        const val OFFLINE_MESSAGE = "请先连接网络，再观看广告。"
        const val PROVIDER_HJ = "hj"
        const val PURPOSE_UNLOCK = "unlock"
    }
}
