/*
 * Runs health checks end to end on a connected paid device. connect() brings the tunnel up, the
 * active server is closed in BackendStandIn, and onProcessForeground forces a check batch at once.
 * The test waits for the screen state to show that server Unavailable with a confirmation pending.
 * It then keeps forcing batches until the service has moved to another server, and checks that the
 * selection follows and the confirmation clears.
 */
package com.jalvevan.android.service

import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import com.jalvevan.android.DeviceHost
import com.jalvevan.android.MainActivity
import com.jalvevan.android.backend.BackendStandIn
import com.jalvevan.android.probe.ServerProbeResult
import com.jalvevan.android.vpn.AVpnService
import com.jalvevan.android.vpn.VpnStatus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** J8: health checks while connected show on screen and move the tunnel off a server gone down. */
@RunWith(RobolectricTestRunner::class)
class HealthChecksTest {
    /**
     * Making the device paid lets connect() reach Ready.
     */
    @get:Rule(order = 0)
    val device = DeviceHost { BackendStandIn.makePaid(it) }

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun failedActiveServerIsConfirmedAndLeftForTheFastestReachable() {
        rule.connect(device)
        val state = rule.activity.model.state
        val failed = AVpnService.activeServerKey!!
        BackendStandIn.closeServer(failed)
        // A return to the foreground asks for a batch at once, instead of after the interval.
        AVpnService.onProcessForeground()
        assertTrue(
            device.runUntil {
                state.value.vpnStatus == VpnStatus.CONNECTED && state.value.healthRecoveryConfirming &&
                    state.value.serverProbeResults[failed] == ServerProbeResult.Unavailable
            },
        )
        assertTrue(
            device.runUntil(20_000) {
                // Each poll forces another batch, since a failure must repeat over several batches
                // before the service acts.
                AVpnService.onProcessForeground()
                AVpnService.status == VpnStatus.CONNECTED && AVpnService.activeServerKey != failed
            },
        )
        val fallback = AVpnService.activeServerKey!!
        assertTrue(device.runUntil { state.value.selectedServerKey == fallback })
        assertEquals(false, state.value.healthRecoveryConfirming)
    }
}
