package com.lorlalor

import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import org.json.JSONObject

/**
 * Starts the stand-in server of stubs/ (python3 stubs/server.py on 127.0.0.1:443) once per test JVM
 * and stops it when the JVM exits. The JVM's hosts file and trust store (surefire's argLine) point
 * the app's hosts at it. Robolectric loads this object once per sandbox, so a system property marks
 * the server as started for all of them.
 */
object StandIn {
    private val stubs = File(System.getProperty("stubs.dir") ?: "target/stubs")

    /** The remote-config file the server reads on every request (a copy of stubs/app.json). */
    val configFile = File(stubs, "app.json")

    fun start(): Unit = synchronized(System::class.java) {
        if (System.getProperty("standin.started") != null) return
        File("stubs/app.json").copyTo(configFile, overwrite = true)
        val process = ProcessBuilder(
            "python3", "stubs/server.py", "--port", "443",
            "--cert", File(stubs, "server.crt").path, "--key", File(stubs, "server.key").path,
            "--config", configFile.path,
        ).redirectErrorStream(true).start()
        Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
        val line = process.inputStream.bufferedReader().readLine()
        check(line == "ready") { "stand-in server did not start: $line" }
        Thread { process.inputStream.copyTo(System.err) }.apply { isDaemon = true }.start()
        System.setProperty("standin.started", "1")
    }

    /** Sets [values] in the served remote config; [resetConfig] puts stubs/app.json back. */
    fun config(vararg values: Pair<String, Any>) {
        val json = JSONObject(configFile.readText())
        values.forEach { (key, value) -> json.put(key, value) }
        replaceConfig(json.toString())
    }

    fun resetConfig() = replaceConfig(File("stubs/app.json").readText())

    // Written beside it and moved in whole, so the server never reads a half-written file.
    private fun replaceConfig(text: String) {
        val next = File(stubs, "app.json.next").apply { writeText(text) }
        Files.move(next.toPath(), configFile.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
    }
}
