package com.lorlalor.data.remote

import com.lorlalor.StandIn
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.flow.first
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class RemoteConfigManagerTest {
    @Before
    fun startServer() = StandIn.start()

    @After
    fun reset() = StandIn.resetConfig()

    private fun load(manager: RemoteConfigManager = RemoteConfigManager()) = runBlocking {
        manager.refresh()
        withTimeout(20_000) { manager.state.first { !it.isLoading } }
    }

    @Test
    fun configLoadsAndANewerVersionMeansAnUpdate() {
        assertFalse(load().config!!.hasUpdate)
        StandIn.config("ver" to "1.1")
        val state = load()
        assertEquals("1.1", state.config!!.remoteVersion)
        assertTrue(state.config!!.hasUpdate)
    }
}
