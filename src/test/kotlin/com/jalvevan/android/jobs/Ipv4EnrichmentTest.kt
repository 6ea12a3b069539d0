/*
 * Checks that signing in starts IPv4 discovery, which runs until Exhausted after a GET to
 * /tg-miniapp/ipv4, and that no auth body carries an address.
 */
package com.jalvevan.android.jobs

import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import com.jalvevan.android.AVpnApplication
import com.jalvevan.android.DeviceHost
import com.jalvevan.android.MainActivity
import com.jalvevan.android.backend.BackendStandIn
import com.jalvevan.android.data.Ipv4Discovery
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** J21: sign-in starts IPv4 discovery; normalizePublicIpv4 accepts nothing, so no auth body carries an address. */
@RunWith(RobolectricTestRunner::class)
class Ipv4EnrichmentTest {
    @get:Rule(order = 0)
    val device = DeviceHost()

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun discoveryRunsAndNothingIsSent() {
        // The cast reaches stateForTest, which the interface type does not expose.
        val discovery = AVpnApplication.ipv4Discovery as Ipv4Discovery
        assertTrue(device.runUntil { discovery.stateForTest() == Ipv4Discovery.State.Exhausted })
        assertTrue(BackendStandIn.requests().any { it.method == "GET" && it.path == "/tg-miniapp/ipv4" })
        // A sign-in after discovery ended would carry whatever it accepted.
        rule.activity.model.refreshSubscriptionStatus()
        val auth = { BackendStandIn.requests().filter { it.path == "/api/auth" } }
        // The first sign-in plus this refresh give two auth requests.
        assertTrue(device.runUntil { auth().size == 2 })
        assertEquals(null, discovery.currentIpv4())
        assertFalse(auth().any { "enriched_ipv4" in it.body })
    }
}
