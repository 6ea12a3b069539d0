/*
 * Covers the connect control for a paid and an unpaid device with one DeviceHost, whose
 * beforeLaunch makes the device paid only for test methods whose name starts with paid. The paid
 * test grants consent, waits for the tunnel, checks the builder log and the foreground
 * notification's stop action, then disconnects and inspects the destroyed instance. The unpaid
 * test grants consent too and checks that no intent with a server extra reaches the service and
 * the builder is never used.
 */
package com.jalvevan.android.jobs

import android.app.Activity
import androidx.compose.ui.test.assertIsDisplayed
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
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TestName
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService

/** J4: the connect control asks for VPN consent, brings the tunnel up and takes it down; no access, no tunnel. */
@RunWith(RobolectricTestRunner::class)
class ConnectTest {
    /**
     * Order 0 so the method name is already set when DeviceHost's beforeLaunch reads it.
     */
    @get:Rule(order = 0)
    val name = TestName()

    @get:Rule(order = 1)
    val device = DeviceHost { if (name.methodName.startsWith("paid")) BackendStandIn.makePaid(it) }

    @get:Rule(order = 2)
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * The tap makes the activity start the consent screen for a result; the test then answers
     * RESULT_OK to that request itself.
     */
    private fun tapConnectAndConsent(bootstrap: BootstrapState) {
        device.runUntil { rule.activity.model.state.value.bootstrap == bootstrap }
        rule.onNodeWithText("Подключить").performClick()
        val activity = shadowOf(rule.activity)
        val consent = activity.nextStartedActivityForResult
        // The user grants the consent: from now on VpnService.prepare asks no more.
        ShadowVpnService.setPrepareResult(null)
        activity.receiveResult(consent.intent, Activity.RESULT_OK, null)
    }

    @Test
    fun paidDeviceConnectsAndDisconnects() {
        tapConnectAndConsent(BootstrapState.Ready)
        assertTrue(device.runUntil { AVpnService.status == VpnStatus.CONNECTED })
        assertTrue(FakeVpnBuilderShadow.log.containsAll(listOf("addAddress 172.19.0.1/30", "establish")))
        rule.onNodeWithText("Подключено").assertIsDisplayed()
        // single() requires exactly one action on the foreground notification, the stop action
        // checked below.
        val stop = shadowOf(device.service).lastForegroundNotification.actions.single()
        assertEquals("Выключить", stop.title)
        assertEquals(AVpnService.ACTION_STOP, shadowOf(stop.actionIntent).savedIntent.action)

        val service = device.service!!
        rule.onNodeWithText("Отключить").performClick()
        // service == null means DeviceHost destroyed the instance after it stopped itself with its
        // latest startId.
        assertTrue(device.runUntil { device.service == null && AVpnService.status == VpnStatus.DISCONNECTED })
        rule.onNodeWithText("Отключено").assertIsDisplayed()
        // The destroyed instance's command consumer ends with it.
        val scope = AVpnService::class.java.getDeclaredField("scope").apply { isAccessible = true }.get(service)
        assertFalse((scope as CoroutineScope).isActive)
    }

    @Test
    fun unpaidDeviceStartsNoTunnel() {
        tapConnectAndConsent(BootstrapState.NoAccess)
        // One second for the app to act on the consent; an empty builder log then shows establish
        // was never reached.
        device.runFor(1_000)
        assertTrue(device.deliveredIntents.none { it.hasExtra("server") })
        assertEquals(VpnStatus.DISCONNECTED, AVpnService.status)
        assertTrue(FakeVpnBuilderShadow.log.isEmpty())
    }
}
