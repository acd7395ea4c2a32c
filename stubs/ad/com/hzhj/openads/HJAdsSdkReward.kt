// Stand-in for com.hzhj.openads.HJAdsSdkReward of the closed ad SDK: a reward ad that loads at once
// and, when shown, plays a pretend ad: play start, rewarded with a fresh transId, play end, closed,
// each posted on the main looper. No network, no real ad.
package com.hzhj.openads

import android.app.Activity
import android.os.Handler
import android.os.Looper
import com.hzhj.openads.listener.HJOnAdsSdkRewardListener
import com.hzhj.openads.req.HJRewardAdRequest
import java.util.UUID

class HJAdsSdkReward(
    activity: Activity,
    private val request: HJRewardAdRequest,
    private val listener: HJOnAdsSdkRewardListener,
) {
    private val handler = Handler(Looper.getMainLooper())
    private var ready = false
    private var destroyed = false

    fun isReady(): Boolean = ready

    fun loadAd() = post {
        ready = true
        listener.onVideoAdLoadSuccess(request.placementId)
    }

    fun show(options: HashMap<String, Any>) {
        ready = false
        post { listener.onVideoAdPlayStart() }
        post { listener.onVideoRewarded(UUID.randomUUID().toString(), HJRewardVerify()) }
        post { listener.onVideoAdPlayEnd() }
        post { listener.onVideoAdClosed() }
    }

    fun destroy() {
        destroyed = true
    }

    // A destroyed ad calls back no more.
    private fun post(callback: () -> Unit) {
        handler.post { if (!destroyed) callback() }
    }
}
