/*
 * Takes a paid device to Ready, taps the second server card and checks that both the screen state
 * and the operational cache record it. It then connects and taps the third card to check that the
 * running tunnel moves to that server and the screen returns to CONNECTED. VPN consent is granted
 * up front so no consent screen interrupts.
 */
package com.jalvevan.android.jobs

import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.jalvevan.android.AVpnApplication
import com.jalvevan.android.BootstrapState
import com.jalvevan.android.DeviceHost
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

/** J5: a tap in the carousel selects and caches a server; while connected it moves the tunnel there. */
@RunWith(RobolectricTestRunner::class)
class ChooseServerTest {
    @get:Rule(order = 0)
    val device = DeviceHost { BackendStandIn.makePaid(it) }

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun selectsCachesAndReconnects() {
        // Set before any tap, so the connect button starts the service without a consent result to
        // deliver.
        ShadowVpnService.setPrepareResult(null)
        val state = rule.activity.model.state
        device.runUntil { state.value.bootstrap == BootstrapState.Ready }
        val (second, third) = state.value.servers.drop(1)
        rule.onNodeWithText(second.city).performClick()
        assertEquals(second.key, state.value.selectedServerKey)
        // The selection is saved at once, without connecting.
        assertEquals(second.key, AVpnApplication.vpnOperationalCache.load()?.selectedServerKey)

        rule.onNodeWithText("Подключить").performClick()
        assertTrue(device.runUntil { AVpnService.status == VpnStatus.CONNECTED })
        assertEquals(second.key, AVpnService.activeServerKey)
        rule.onNodeWithText(third.city).performClick()
        // Waits for both sides: the service serving the third server and the screen's status back
        // at CONNECTED.
        assertTrue(
            device.runUntil {
                AVpnService.activeServerKey == third.key && state.value.vpnStatus == VpnStatus.CONNECTED
            },
        )
        assertEquals(third.key, state.value.selectedServerKey)
    }
}
