/*
 * Checks that while disconnected every server in the list gets a probe result, that the closed
 * server is Unavailable and all others are Reachable, and that its row is marked and disabled. A
 * collector on the model's state records every server key ever reported as measuring.
 */
package com.jalvevan.android.jobs

import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performScrollToNode
import com.jalvevan.android.DeviceHost
import com.jalvevan.android.MainActivity
import com.jalvevan.android.backend.BackendStandIn
import com.jalvevan.android.probe.ServerProbeResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** J7: while disconnected every visible server gets a TCP-connect probe; the closed one is marked. */
@RunWith(RobolectricTestRunner::class)
class ProbesTest {
    @get:Rule(order = 0)
    val device = DeviceHost()

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun probesVisibleServers() {
        val state = rule.activity.model.state
        // Every state the model publishes, so a short-lived measuring state is not missed.
        val measured = mutableSetOf<String>()
        // Dispatchers.Unconfined runs the collector at once in the emitting thread, so each
        // published state is added to the set as it arrives.
        val watch = CoroutineScope(Dispatchers.Unconfined).launch { state.collect { measured += it.measuringServerKeys } }
        val closed = BackendStandIn.closedServer
        assertTrue(
            device.runUntil {
                // The wait needs some measuring to have been seen, the servers loaded, and a
                // result for every one of them.
                measured.isNotEmpty() && state.value.servers.isNotEmpty() &&
                    state.value.servers.all { it.key in state.value.serverProbeResults }
            },
        )
        // Cancelling stops the collector before the checks, so later states cannot change the set.
        watch.cancel()
        for (server in state.value.servers) {
            val result = state.value.serverProbeResults.getValue(server.key)
            if (server.key == closed.key) assertEquals(ServerProbeResult.Unavailable, result)
            else assertTrue(result is ServerProbeResult.Reachable)
        }
        // The list is lazy, so its row is scrolled into composition before it is looked up. It
        // must show the marker and be disabled.
        rule.onNode(hasScrollToIndexAction()).performScrollToNode(hasText(closed.city))
        rule.onNodeWithText(closed.city).assert(hasText("!")).assertIsNotEnabled()
    }
}
