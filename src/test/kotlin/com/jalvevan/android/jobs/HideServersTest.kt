/*
 * Hides servers from the settings list on a paid, connected device and checks three things. The
 * hidden keys are saved, the tunnel moves off a hidden server, and the last visible server cannot
 * be hidden. Server order comes from the list captured once bootstrap is Ready, and all indexes
 * refer to that snapshot.
 */
package com.jalvevan.android.jobs

import androidx.compose.ui.test.assertIsDisplayed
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
import com.jalvevan.android.vpn.AVpnService
import com.jalvevan.android.vpn.VpnStatus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowVpnService

/** J6: server rows in settings hide servers, never the last one; hiding the connected one moves the tunnel. */
@RunWith(RobolectricTestRunner::class)
class HideServersTest {
    @get:Rule(order = 0)
    val device = DeviceHost { BackendStandIn.makePaid(it) }

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    private fun toggle(city: String) = rule.onNodeWithText(city).performScrollTo().performClick()

    @Test
    fun hidesServersAndMovesTheTunnel() {
        // A null prepare result lets Connect start the service without a consent screen.
        ShadowVpnService.setPrepareResult(null)
        val state = rule.activity.model.state
        device.runUntil { state.value.bootstrap == BootstrapState.Ready }
        val servers = state.value.servers
        rule.onNodeWithText("Подключить").performClick()
        // With nothing chosen, Connect uses the first server in the list.
        assertTrue(device.runUntil { AVpnService.activeServerKey == servers[0].key })

        rule.onNodeWithContentDescription("Настройки").performClick()
        toggle(servers[0].city)
        // The hidden set is read right after the click with no waiting, so the toggle saves it
        // synchronously.
        assertEquals(setOf(servers[0].key), AVpnApplication.serverVisibilitySettings.loadHiddenKeys())
        // Hiding the connected server must move the tunnel to servers[1], the next one in the
        // list, and end CONNECTED again.
        assertTrue(
            device.runUntil { AVpnService.activeServerKey == servers[1].key && AVpnService.status == VpnStatus.CONNECTED },
        )
        // All but servers[1] hidden; the last visible one stays.
        servers.drop(2).forEach { toggle(it.city) }
        // servers[1] is now the only visible one, so this toggle must leave it shown.
        toggle(servers[1].city)
        // Every key but servers[1] is expected hidden. With four servers, that is three keys.
        val hidden = servers.map { it.key }.toSet() - servers[1].key
        assertEquals(hidden, AVpnApplication.serverVisibilitySettings.loadHiddenKeys())

        // Back on the main screen, only servers[1] remains listed, and the hidden first server has
        // no node at all.
        rule.onNodeWithText("Назад").performScrollTo().performClick()
        rule.onNodeWithText(servers[1].city).assertIsDisplayed()
        rule.onNodeWithText(servers[0].city).assertDoesNotExist()
    }
}
