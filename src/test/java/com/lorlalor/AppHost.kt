package com.lorlalor

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.lorlalor.playback.MusicPlaybackService
import com.lorlalor.playback.PlaybackHost
import org.junit.rules.ExternalResource

/**
 * The host's part before MainActivity starts: the stand-in server up and the playback service
 * bound for the app's MediaController. Goes outside the activity rule in a RuleChain.
 */
class AppHost : ExternalResource() {
    private var service: MusicPlaybackService? = null

    override fun before() {
        StandIn.start()
        service = PlaybackHost.bind(ApplicationProvider.getApplicationContext<Application>())
    }

    override fun after() {
        service?.onDestroy()
    }
}
