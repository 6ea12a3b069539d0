/*
 * Checks that turning off the auto-switch and reconnect switches in settings writes each one to
 * its own settings store and to the operational cache held by AVpnApplication. The test waits for
 * bootstrap to reach NoAccess, opens settings and flips auto-switch first, then reconnect.
 */
package com.jalvevan.android.jobs

import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.jalvevan.android.AVpnApplication
import com.jalvevan.android.BootstrapState
import com.jalvevan.android.DeviceHost
import com.jalvevan.android.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** J10: the auto-switch and reconnect switches are saved and cached for the service. */
@RunWith(RobolectricTestRunner::class)
class ConnectionSwitchesTest {
    /**
     * Order 0 makes DeviceHost the outer rule, so it is set up before the activity launches and
     * torn down after it.
     */
    @get:Rule(order = 0)
    val device = DeviceHost()

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun savesAndCachesBothSwitches() {
        device.runUntil { rule.activity.model.state.value.bootstrap == BootstrapState.NoAccess }
        rule.onNodeWithContentDescription("Настройки").performClick()
        // Both switches start on, so one click must leave the row off.
        rule.onNodeWithText("Автовыбор региона").performScrollTo().performClick().assertIsOff()
        assertEquals(false, AVpnApplication.autoSwitchRegionSettings.load())
        assertEquals(false, AVpnApplication.vpnOperationalCache.load()?.autoSwitchRegion)
        // Turning off auto-switch leaves the cached reconnect flag at true, so each switch writes
        // only its own field.
        assertEquals(true, AVpnApplication.vpnOperationalCache.load()?.reconnectVpn)

        rule.onNodeWithText("Переподключать VPN").performScrollTo().performClick().assertIsOff()
        assertEquals(false, AVpnApplication.reconnectVpnSettings.load())
        assertEquals(false, AVpnApplication.vpnOperationalCache.load()?.reconnectVpn)
    }
}
