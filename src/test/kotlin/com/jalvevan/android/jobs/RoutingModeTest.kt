/*
 * Connects a paid device and checks that the geoip-ru.srs file appears only once connecting, under
 * the LOCAL routing mode. Choosing a mode in settings saves it, sends UPDATE_ROUTING with the
 * mode's persisted value to the service, and keeps the tunnel CONNECTED.
 */
package com.jalvevan.android.jobs

import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.jalvevan.android.AVpnApplication
import com.jalvevan.android.BootstrapState
import com.jalvevan.android.DeviceHost
import com.jalvevan.android.MainActivity
import com.jalvevan.android.backend.BackendStandIn
import com.jalvevan.android.domain.RoutingMode
import com.jalvevan.android.vpn.AVpnService
import com.jalvevan.android.vpn.VpnStatus
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowVpnService

/** J9: LOCAL brings geoip-ru.srs along; a mode chosen in settings is saved and reloaded live. */
@RunWith(RobolectricTestRunner::class)
class RoutingModeTest {
    @get:Rule(order = 0)
    val device = DeviceHost { BackendStandIn.makePaid(it) }

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * The saved mode is read right after the click. The wait then needs a delivered UPDATE_ROUTING
     * intent carrying this mode's persisted value, so the earlier FULL intent cannot satisfy the
     * LOCAL check.
     */
    private fun choose(text: String, mode: RoutingMode) {
        rule.onNodeWithText(text).performScrollTo().performClick()
        assertEquals(mode, AVpnApplication.routingModeSettings.load())
        assertTrue(
            device.runUntil {
                device.deliveredIntents.any {
                    it.action == "com.jalvevan.android.UPDATE_ROUTING" &&
                        it.getStringExtra("routing_mode") == mode.persistedValue
                } && AVpnService.status == VpnStatus.CONNECTED
            },
        )
    }

    @Test
    fun savesModeAndReloadsLive() {
        ShadowVpnService.setPrepareResult(null)
        // The file is in the app's filesDir. It must be absent at Ready and non-empty once
        // connected.
        val geoIp = File(device.application.filesDir, "geoip-ru.srs")
        device.runUntil { rule.activity.model.state.value.bootstrap == BootstrapState.Ready }
        assertFalse(geoIp.exists())
        rule.onNodeWithText("Подключить").performClick()
        assertTrue(device.runUntil { AVpnService.status == VpnStatus.CONNECTED })
        assertTrue(geoIp.length() > 0)

        rule.onNodeWithContentDescription("Настройки").performClick()
        choose("Весь трафик через VPN", RoutingMode.FULL)
        choose("Российские сайты напрямую", RoutingMode.LOCAL)
        // The operational cache must hold the last mode chosen.
        assertEquals(RoutingMode.LOCAL, AVpnApplication.vpnOperationalCache.load()?.routingMode)
    }
}
