/*
 * Connects a paid device and checks the platform calls made for the engine. It checks the
 * addresses, DNS and routes given to the TUN builder, then the default-network report built from a
 * connectivity callback and the interface list. Last, it checks that stopping tears the service
 * down and unregisters the callback. Private engine state is read by reflection, so renaming those
 * fields breaks the test.
 */
package com.jalvevan.android.jobs

import android.net.LinkProperties
import android.net.NetworkCapabilities
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.jalvevan.android.AVpnApplication
import com.jalvevan.android.BootstrapState
import com.jalvevan.android.DeviceHost
import com.jalvevan.android.FakeVpnBuilderShadow
import com.jalvevan.android.MainActivity
import com.jalvevan.android.backend.BackendStandIn
import com.jalvevan.android.vpn.AVpnService
import com.jalvevan.android.vpn.VpnStatus
import java.net.NetworkInterface
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService

/** J20: the engine's platform calls: TUN from the config, the default network, interfaces, stop. */
@RunWith(RobolectricTestRunner::class)
class EnginePlatformTest {
    @get:Rule(order = 0)
    val device = DeviceHost { BackendStandIn.makePaid(it) }

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Reads a private field by reflection. getDeclaredField only sees fields declared on the exact
     * runtime class, not inherited ones, and throws NoSuchFieldException when the name is absent.
     */
    private fun Any.field(name: String): Any? = javaClass.getDeclaredField(name).apply { isAccessible = true }.get(this)

    @Test
    fun servesTheEnginesPlatformCalls() {
        // A null result from VpnService.prepare means consent is already given, so connecting
        // opens no consent screen.
        ShadowVpnService.setPrepareResult(null)
        device.runUntil { rule.activity.model.state.value.bootstrap == BootstrapState.Ready }
        rule.onNodeWithText("Подключить").performClick()
        assertTrue(device.runUntil { AVpnService.status == VpnStatus.CONNECTED })
        // These are an IPv4 /30 and an IPv6 /126 address, DNS on the IPv4 address, default routes
        // for both families, then establish. containsAll checks that each entry is present, not
        // their order.
        val tun = listOf(
            "addAddress 172.19.0.1/30", "addAddress fdfe:dcba:9876::1/126", "addDnsServer 172.19.0.1",
            "addRoute 0.0.0.0/0", "addRoute ::/0", "establish",
        )
        assertTrue(FakeVpnBuilderShadow.log.containsAll(tun))

        // The system reports the default network (loopback stands in for it) to the registered callback.
        val connectivity = shadowOf(AVpnApplication.connectivity)
        val network = AVpnApplication.connectivity.activeNetwork!!
        val link = LinkProperties().apply { interfaceName = "lo" }
        val caps = NetworkCapabilities.Builder().addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED).build()
        connectivity.setLinkProperties(network, link)
        connectivity.setNetworkCapabilities(network, caps)
        // single() fails unless exactly one callback is registered. The test feeds that callback
        // the same network, link and capabilities it has just set on the shadow.
        connectivity.networkCallbacks.single().apply {
            onLinkPropertiesChanged(network, link)
            onCapabilitiesChanged(network, caps)
        }
        val service = device.service!!
        // The path commandServer, then listener, then last reaches the most recent
        // default-interface report the engine listener holds.
        val engineListener = service.field("commandServer")!!.field("listener")!!
        val index = NetworkInterface.getByName("lo").index
        // The index comes from the JVM's own loopback interface, so the expected string matches
        // whatever number the host assigns. Both flags are expected false for the unmetered Wi-Fi
        // capabilities set above.
        assertEquals(
            "DefaultInterface(name=lo, index=$index, isExpensive=false, isConstrained=false)",
            engineListener.field("last").toString(),
        )
        // getInterfaces yields an iterator. Exactly one entry, lo, is expected.
        val interfaces = service.getInterfaces()
        assertEquals("lo", interfaces.next().name)
        assertFalse(interfaces.hasNext())

        // Stopping must clear the host's service reference and end in DISCONNECTED. The empty
        // callback list then shows the network callback was unregistered.
        service.serviceStop()
        assertTrue(device.runUntil { device.service == null && AVpnService.status == VpnStatus.DISCONNECTED })
        assertTrue(connectivity.networkCallbacks.isEmpty())
    }
}
