/*
 * Simulates the system restarting the VPN service without an intent and checks both cases. With a
 * tunnel wanted, the restart rebuilds it to the same server from the cache. With none wanted, the
 * service stops and builds nothing. The builder log is cleared before each restart, so any entries
 * after it come from that restart.
 */
package com.jalvevan.android.jobs

import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.jalvevan.android.BootstrapState
import com.jalvevan.android.DeviceHost
import com.jalvevan.android.FakeVpnBuilderShadow
import com.jalvevan.android.MainActivity
import com.jalvevan.android.backend.BackendStandIn
import com.jalvevan.android.vpn.AVpnService
import com.jalvevan.android.vpn.VpnStatus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowVpnService

/** J19: a sticky restart brings back the wanted tunnel from the cache, or stops when none is wanted. */
@RunWith(RobolectricTestRunner::class)
class StickyRestartTest {
    @get:Rule(order = 0)
    val device = DeviceHost { BackendStandIn.makePaid(it) }

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun restoresWantedTunnelOrStops() {
        ShadowVpnService.setPrepareResult(null)
        val state = rule.activity.model.state
        device.runUntil { state.value.bootstrap == BootstrapState.Ready }
        // The second server is chosen before connecting, so the restart must restore a server
        // other than the default first one.
        val wanted = state.value.servers[1]
        rule.onNodeWithText(wanted.city).performClick()
        rule.onNodeWithText("Подключить").performClick()
        assertTrue(device.runUntil { AVpnService.status == VpnStatus.CONNECTED })

        // The process dies with the tunnel up; the system restarts the service without an intent.
        FakeVpnBuilderShadow.log.clear()
        device.restartStickyService()
        assertTrue(
            device.runUntil { "establish" in FakeVpnBuilderShadow.log && AVpnService.status == VpnStatus.CONNECTED },
        )
        // The restored tunnel uses the server chosen before the restart.
        assertEquals(wanted.key, AVpnService.activeServerKey)

        // Disconnecting makes no tunnel wanted, the case the second restart covers.
        rule.onNodeWithText("Отключить").performClick()
        assertTrue(device.runUntil { device.service == null })
        FakeVpnBuilderShadow.log.clear()
        device.restartStickyService()
        // With nothing wanted, the restarted service must go away again, leave the status
        // DISCONNECTED and never touch the TUN builder.
        assertTrue(device.runUntil { device.service == null })
        assertEquals(VpnStatus.DISCONNECTED, AVpnService.status)
        assertTrue(FakeVpnBuilderShadow.log.isEmpty())
    }
}
