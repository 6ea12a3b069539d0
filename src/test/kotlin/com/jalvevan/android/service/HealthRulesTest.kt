package com.jalvevan.android.service

import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.jalvevan.android.BootstrapState
import com.jalvevan.android.DeviceHost
import com.jalvevan.android.MainActivity
import com.jalvevan.android.backend.BackendStandIn
import com.jalvevan.android.domain.RoutingMode
import com.jalvevan.android.probe.ServerProbeResult.Reachable
import com.jalvevan.android.probe.ServerProbeResult.Unavailable
import com.jalvevan.android.vpn.AVpnService
import com.jalvevan.android.vpn.AVpnService.TunnelCommand.UpdateRouting
import com.jalvevan.android.vpn.VpnStatus
import com.jalvevan.android.vpn.awaitRecoveryDeadline
import io.nekohasekai.libbox.CommandServer
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.ShadowVpnService

/**
 * Taps connect on a paid device whose VPN consent was given, and waits until the tunnel is up
 * and its first health-check batch is in: the next batch is 10 s away.
 */
internal fun AndroidComposeTestRule<*, MainActivity>.connect(device: DeviceHost): AVpnService {
    ShadowVpnService.setPrepareResult(null)
    val state = activity.model.state
    check(device.runUntil(20_000) { state.value.bootstrap == BootstrapState.Ready })
    onNodeWithText("Подключить").performClick()
    check(
        device.runUntil(20_000) {
            AVpnService.status == VpnStatus.CONNECTED &&
                AVpnService.healthCheckSnapshot().keys.containsAll(state.value.servers.map { it.key })
        },
    )
    // The loop decides on the batch's last result just after storing it.
    device.runFor(300)
    return device.service!!
}

/**
 * Rules of the health checks, driven on the connected service. The test holds healthDecisionLock
 * while it plays batches, so the service's own check loop waits instead of deciding in between.
 */
@RunWith(RobolectricTestRunner::class)
class HealthRulesTest {
    @get:Rule(order = 0)
    val device = DeviceHost { BackendStandIn.makePaid(it) }

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    private val model get() = rule.activity.model

    private fun AVpnService.generation() = (1L..99L).first { isCurrentHealthCheckGeneration(it) }

    /** The active server fails in three batches: the first opens the confirmation, the third acts. */
    private fun AVpnService.failActiveServer(generation: Long = generation()) = repeat(3) {
        healthCheckBatch += 1
        handleActiveHealthResult(generation, AVpnService.activeServerKey!!, Unavailable)
    }

    @Test
    fun activeFailureIsConfirmedOncePerBatchAndClearedByAnAnswer() {
        val service = rule.connect(device)
        val key = AVpnService.activeServerKey!!
        val generation = service.generation()
        synchronized(AVpnService.healthDecisionLock) {
            service.handleActiveHealthResult(generation, key, Unavailable)
            assertTrue(AVpnService.healthRecoveryConfirming)
            service.handleActiveHealthResult(generation, key, Reachable(5))
            assertFalse(AVpnService.healthRecoveryConfirming)
            // Opened again from scratch; then twice two failures in one batch count once each.
            repeat(2) {
                repeat(2) { service.handleActiveHealthResult(generation, key, Unavailable) }
                assertTrue(AVpnService.healthRecoveryConfirming)
                assertNull(service.recoveryState)
                service.healthCheckBatch += 1
            }
            service.handleActiveHealthResult(generation, key, Unavailable)
            assertEquals(key, service.recoveryState?.failedServer?.key)
            assertFalse(AVpnService.healthRecoveryConfirming)
            assertEquals(VpnStatus.CONNECTING, AVpnService.status)
        }
    }

    @Test
    fun fallbackIsTheFastestReachableServerElseTheTunnelStops() {
        var service = rule.connect(device)
        val keys = model.state.value.servers.map { it.key }
        val failed = AVpnService.activeServerKey!!
        val (slow, fast) = keys.filter { it != failed }
        // The failed server measures fastest, yet the fastest of the others is taken.
        synchronized(AVpnService.healthDecisionLock) {
            service.failActiveServer()
            AVpnService.healthCheckResults =
                mapOf(failed to Reachable(1), slow to Reachable(120), fast to Reachable(45))
            service.completeFailoverDiscovery(service.recoveryState!!.generation, keys.toSet() - failed)
        }
        assertTrue(device.runUntil { AVpnService.status == VpnStatus.CONNECTED && AVpnService.activeServerKey == fast })

        // No reachable fallback and reconnect off: discovery ends with a stop.
        model.setReconnectVpn(false)
        assertTrue(device.runUntil { AVpnService.healthCheckSnapshot().keys.containsAll(keys) })
        device.runFor(300)
        synchronized(AVpnService.healthDecisionLock) {
            val generation = service.generation()
            service.failActiveServer(generation)
            AVpnService.healthCheckResults = keys.associateWith { Unavailable }
            service.completeFailoverDiscovery(generation, keys.toSet() - fast)
        }
        assertTrue(device.runUntil { AVpnService.status == VpnStatus.DISCONNECTED && device.service == null })

        // Neither auto-switch nor reconnect: the confirmed failure stops the tunnel at once.
        model.setAutoSwitchRegion(false)
        service = rule.connect(device)
        synchronized(AVpnService.healthDecisionLock) { service.failActiveServer() }
        assertTrue(device.runUntil { AVpnService.status == VpnStatus.DISCONNECTED && device.service == null })
    }

    @Test
    fun recoveryDeadlineStopsOnlyTheCurrentRecoveryAndAPassedOneDoesNotWait() {
        val service = rule.connect(device)
        model.setAutoSwitchRegion(false)
        BackendStandIn.closeServer(AVpnService.activeServerKey!!)
        synchronized(AVpnService.healthDecisionLock) { service.failActiveServer() }
        val recovery = service.recoveryState!!
        // A recovery that is not the current one sends nothing, though its deadline passed.
        assertTrue(deadlineWaitEnds(service, recovery.copy(deadlineElapsedMs = 0)))
        device.runFor(1_000)
        assertEquals(VpnStatus.CONNECTING, AVpnService.status)
        assertSame(recovery, service.recoveryState)
        // Once the hour passed, even in deep sleep, the current one stops the tunnel without waiting.
        ShadowSystemClock.simulateDeepSleep(Duration.ofMinutes(61))
        assertTrue(deadlineWaitEnds(service, recovery))
        assertTrue(device.runUntil { AVpnService.status == VpnStatus.DISCONNECTED && device.service == null })
    }

    private fun deadlineWaitEnds(service: AVpnService, recovery: AVpnService.RecoveryState): Boolean {
        val wait = CoroutineScope(Dispatchers.IO).launch { service.awaitRecoveryDeadline(recovery) }
        return device.runUntil(2_000) { wait.isCompleted }
    }

    @OptIn(ExperimentalCoroutinesApi::class)
    @Test
    fun routingChangeWhileConnectingIsAppliedOnceConnectedAndAStaleOneIsSkipped() {
        val service = rule.connect(device)
        val key = AVpnService.activeServerKey!!
        assertTrue(service.engineConfig()!!.contains("rule_set"))
        // Reconnect alone: the recovery shows CONNECTING on the running tunnel until the server answers.
        model.setAutoSwitchRegion(false)
        BackendStandIn.closeServer(key)
        synchronized(AVpnService.healthDecisionLock) { service.failActiveServer() }
        assertNotNull(service.recoveryState)
        // FULL is parked; a LOCAL request left from before it is stale.
        model.setRoutingMode(RoutingMode.FULL)
        device.pumpService()
        service.commands.trySend(UpdateRouting(RoutingMode.LOCAL, 0))
        assertTrue(device.runUntil { service.commands.isEmpty })
        BackendStandIn.openServer(key)
        assertTrue(
            device.runUntil {
                AVpnService.onProcessForeground()
                AVpnService.status == VpnStatus.CONNECTED && service.engineConfig()?.contains("rule_set") == false
            },
        )
        assertEquals(key, AVpnService.activeServerKey)
    }

    /** The config the engine stand-in runs now (neither keeps an accessor for it). */
    private fun AVpnService.engineConfig(): String? {
        val server = AVpnService::class.java.getDeclaredField("commandServer").apply { isAccessible = true }.get(this)
        return server?.let {
            CommandServer::class.java.getDeclaredField("config").apply { isAccessible = true }.get(it) as String?
        }
    }
}
