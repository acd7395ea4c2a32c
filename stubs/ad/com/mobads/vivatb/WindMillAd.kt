// Stand-in for com.mobads.vivatb.WindMillAd of the closed ad SDK (HJ open ads / WindMill), which no
// registry serves: only the init listener that AdManager implements.
package com.mobads.vivatb

class WindMillAd {
    interface WindMillAdInitListener {
        fun onInitSuccess()
        fun onInitFailed(code: Int, msg: String)
    }
}
