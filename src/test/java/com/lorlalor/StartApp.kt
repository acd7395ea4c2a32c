/*
 * Launches MainActivity under Robolectric the way the app's host does, then prints the screen's
 * texts and saves a screenshot. The class hook starts the StandIn server, and StandIn.start
 * returns early if it already ran. AppHost's before() then sets the network online and binds the
 * playback service before the compose rule opens the activity. The test waits up to 30 seconds for
 * "音乐馆" to appear. It then walks the unmerged semantics tree depth first, collecting each text and
 * each bracketed content description in tree order. Last, it captures the decor view
 * asynchronously and writes it to target/start.png as a full-quality PNG.
 */
package com.lorlalor

import android.graphics.Bitmap
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onRoot
import androidx.test.core.view.captureToBitmapAsync
import java.io.File
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * The start command of the README (`mvn -B -q test -Dtest=StartApp`): starts the app the way its
 * host does (the stand-in server, the bound playback service, LorlalorApplication and
 * MainActivity under Robolectric), prints the texts on screen and writes a screenshot.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    private val compose = createAndroidComposeRule<MainActivity>()

    /**
     * AppHost is the outer rule, so the network, server and service are ready before MainActivity
     * launches, and the service is destroyed after the activity closes.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(AppHost()).around(compose)

    @Test
    fun start() {
        compose.waitUntil(30_000) { compose.onAllNodesWithText("音乐馆").fetchSemanticsNodes().isNotEmpty() }
        compose.waitForIdle()
        val texts = mutableListOf<String>()
        fun collect(node: androidx.compose.ui.semantics.SemanticsNode) {
            node.config.getOrNull(SemanticsProperties.Text)?.forEach { texts += it.text }
            node.config.getOrNull(SemanticsProperties.ContentDescription)?.forEach { texts += "[$it]" }
            node.children.forEach(::collect)
        }
        // The unmerged tree keeps each child's text on its own node instead of folding it into a
        // clickable parent.
        collect(compose.onRoot(useUnmergedTree = true).fetchSemanticsNode())
        println("Texts on screen:\n" + texts.joinToString("\n"))
        val capture = compose.activity.window.decorView.captureToBitmapAsync()
        compose.waitUntil(20_000) { capture.isDone }
        val file = File("target/start.png").absoluteFile
        file.outputStream().use { capture.get().compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: $file")
    }

    companion object {
        @BeforeClass
        @JvmStatic
        fun server() = StandIn.start()
    }
}
