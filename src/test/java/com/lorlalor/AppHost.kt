package com.lorlalor

import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.test.core.app.ApplicationProvider
import com.lorlalor.playback.MusicPlaybackService
import com.lorlalor.playback.PlaybackHost
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/**
 * The host's part before MainActivity starts: an online network, the stand-in server up and the
 * playback service bound for the app's MediaController. Goes outside the activity rule in a RuleChain.
 */
class AppHost : ExternalResource() {
    private var service: MusicPlaybackService? = null

    override fun before() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        online(app)
        StandIn.start()
        service = PlaybackHost.bind(app)
    }

    override fun after() {
        service?.onDestroy()
    }

    companion object {
        /**
         * Reports the active network as a device online does, with internet and validated
         * capabilities (Robolectric's is not validated). Registered network callbacks hear of it.
         */
        fun online(context: Context) {
            val connectivity = context.getSystemService(ConnectivityManager::class.java)!!
            val capabilities = ShadowNetworkCapabilities.newInstance()
            shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
            shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
        }
    }
}
