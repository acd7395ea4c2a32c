/*
 * Drives RemoteConfigManager against the StandIn server, whose config is changed per case and
 * reset after each test. load() triggers refresh() and waits on the state flow until a load has
 * begun and then finished. The first test composes ForcedUpdateDialog from the collected state to
 * check that it shows only for a newer version. The second checks that a broken config leaves the
 * earlier config in place with an error.
 */
package com.lorlalor.data.remote

import androidx.compose.runtime.collectAsState
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import com.lorlalor.StandIn
import com.lorlalor.ui.common.ForcedUpdateDialog
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.flow.first
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class RemoteConfigManagerTest {
    @get:Rule
    val rule = createComposeRule()

    @Before
    fun startServer() = StandIn.start()

    @After
    fun reset() = StandIn.resetConfig()

    private fun load(manager: RemoteConfigManager = RemoteConfigManager()) = runBlocking {
        withTimeout(20_000) {
            // A refresh while the last one (or its start-up ping) still runs is a no-op.
            manager.refresh()
            // refresh() is retried every 20 ms until isLoading turns true; only once a load has
            // begun does waiting for it to end mean anything.
            while (!manager.state.value.isLoading) {
                delay(20)
                manager.refresh()
            }
            manager.state.first { !it.isLoading }
        }
    }

    @Test
    fun configLoadsAndOnlyANewerVersionShowsTheForcedUpdate() {
        val manager = RemoteConfigManager()
        rule.setContent {
            val config = manager.state.collectAsState().value.config
            if (config?.hasUpdate == true) ForcedUpdateDialog(config)
        }
        // One manager and one composition run all three versions in turn: 1.01 and 1.0 must not
        // show the dialog and 1.1 must. Because 1.0 follows 1.1, the dialog must also go away
        // again.
        for ((ver, update) in listOf("1.01" to false, "1.1" to true, "1.0" to false)) {
            StandIn.config("ver" to ver)
            val config = load(manager).config!!
            assertEquals(ver, config.remoteVersion)
            assertEquals(update, config.hasUpdate)
            val dialog = rule.onNodeWithText("发现新版本，请更新后继续使用。")
            if (update) dialog.assertExists() else dialog.assertDoesNotExist()
        }
    }

    @Test
    fun aFailedLoadKeepsTheLastConfigWithItsError() {
        val manager = RemoteConfigManager()
        val loaded = load(manager).config
        // An unparseable body makes the next load fail.
        StandIn.configFile.writeText("{")
        val state = load(manager)
        // The failed load keeps the config from the last good load and adds the error text beside
        // it.
        assertEquals(loaded, state.config)
        assertEquals("远程配置请求失败", state.error)
    }
}
