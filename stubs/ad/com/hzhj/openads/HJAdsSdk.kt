// Stand-in for com.hzhj.openads.HJAdsSdk of the closed ad SDK: only the members AdManager calls.
// startWithAppId reports success on the main looper; nothing goes over the network.
package com.hzhj.openads

import android.app.Application
import android.os.Handler
import android.os.Looper
import com.mobads.vivatb.WindMillAd

class HJAdsSdk private constructor() {
    private var initListener: WindMillAd.WindMillAdInitListener? = null

    fun setAdult(adult: Boolean) = Unit
    fun setPersonalizedAdvertisingOn(on: Boolean) = Unit
    fun setDebugEnable(enable: Boolean) = Unit

    fun setWindMillAdInitListener(listener: WindMillAd.WindMillAdInitListener) {
        initListener = listener
    }

    fun startWithAppId(application: Application, appId: String) {
        val listener = initListener
        Handler(Looper.getMainLooper()).post { listener?.onInitSuccess() }
    }

    companion object {
        private val shared = HJAdsSdk()

        fun sharedAds(): HJAdsSdk = shared
    }
}
