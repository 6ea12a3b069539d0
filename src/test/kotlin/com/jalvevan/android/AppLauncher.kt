package com.jalvevan.android

import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import com.jalvevan.android.backend.BackendStandIn
import com.jalvevan.android.vpn.AVpnService
import java.util.concurrent.TimeUnit
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Starts the app on the Robolectric "device": the backend stand-in, the real AVpnApplication (with
 * its manifest providers) and MainActivity; keeps the main looper on the wall clock for
 * -Drun.seconds (default 20), taps nothing, and saves screenshots to -Dscreenshots.dir
 * (target/run) every few seconds and at the end. The app reaches the stand-in through its own
 * URLs (the build's hosts file and trust store), which answers this device unpaid.
 * Not a test: `mvn -Prun test` runs only this class.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h760dp-xhdpi")
class AppLauncher {
    @get:Rule(order = 0)
    val device = DeviceHost()

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun run() {
        val seconds = System.getProperty("run.seconds", "20").toLong()
        println("launcher: backend stand-in on 127.0.0.1:${BackendStandIn.PRIMARY_PORT} and :${BackendStandIn.FALLBACK_PORT}, ${BackendStandIn.servers.size} servers listed")
        println("launcher: ${device.application.javaClass.name} + ${rule.activity.javaClass.name}, device ${device.deviceId}, running ${seconds}s")
        // Every clock moves at wall-clock pace from this loop: Compose's frame clock too, so a
        // spinner or a delay loop in a composition cannot make waitForIdle run ahead.
        rule.mainClock.autoAdvance = false
        val start = System.nanoTime()
        var nextShot = 0L
        var lastReported: String? = null
        while (true) {
            val elapsedMillis = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start)
            if (elapsedMillis >= TimeUnit.SECONDS.toMillis(seconds)) break
            device.runFor(STEP_MILLIS)
            rule.mainClock.advanceTimeBy(STEP_MILLIS)
            rule.waitForIdle()
            val seen = describe()
            if (seen != lastReported) {
                println("launcher: %5.1fs %s".format(elapsedMillis / 1000.0, seen))
                lastReported = seen
            }
            if (elapsedMillis >= nextShot) {
                saveScreenshot(rule.activity, "frame-%03ds".format(nextShot / 1000))
                nextShot += SCREENSHOT_EVERY_MILLIS
            }
        }
        rule.waitForIdle()
        saveScreenshot(rule.activity, "last")
        val state = rule.activity.model.state.value
        println("launcher: saw ${describe()}")
        println("launcher: servers ${state.servers.joinToString { "${it.city} (${it.country}) ${it.key}" }}")
        println("launcher: probes ${state.serverProbeResults}")
        println("launcher: settings sections ${state.settingsUI?.sections?.map { it.id }}")
        println("launcher: backend requests ${BackendStandIn.requests().map { "${it.method} ${it.path} :${it.port}" }}")
    }

    private fun describe(): String {
        val state = rule.activity.model.state.value
        return "bootstrap=${state.bootstrap} servers=${state.servers.size} vpn=${state.vpnStatus} " +
            "service=${AVpnService.status} expires=${state.expiresAt} measuring=${state.measuringServerKeys.size} " +
            "probed=${state.serverProbeResults.size}"
    }

    private companion object {
        const val STEP_MILLIS = 250L
        const val SCREENSHOT_EVERY_MILLIS = 4_000L
    }
}
