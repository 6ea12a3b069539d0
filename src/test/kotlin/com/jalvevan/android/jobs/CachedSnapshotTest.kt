package com.jalvevan.android.jobs

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import com.jalvevan.android.AVpnApplication
import com.jalvevan.android.BootstrapState
import com.jalvevan.android.DeviceHost
import com.jalvevan.android.MainActivity
import com.jalvevan.android.backend.BackendStandIn
import com.jalvevan.android.backend.RouteFailure
import com.jalvevan.android.data.AuthBootstrapRepository
import com.jalvevan.android.data.BootstrapResult
import com.jalvevan.android.domain.RoutingMode
import com.jalvevan.android.vpn.AVpnService
import com.jalvevan.android.vpn.VpnStatus
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowVpnService

/** J3: the last result is shown from the cache while the backend is down, and the wanted tunnel restarts. */
@RunWith(RobolectricTestRunner::class)
class CachedSnapshotTest {
    /**
     * Thirty days ahead so the cached subscription is still valid; the screen shows it in
     * dd.MM.yyyy form.
     */
    private val expiresAt = LocalDate.now().plusDays(30)
    private lateinit var wantedKey: String

    @get:Rule(order = 0)
    val device = DeviceHost { deviceId ->
        // A paid result from the previous run, with the tunnel left on.
        BackendStandIn.makePaid(deviceId, expiresAt)
        // Loaded while the routes still answer, so the cache holds a result the app itself could
        // have produced; the cast fails if the paid device does not get Ready.
        val ready = runBlocking { AuthBootstrapRepository().load() } as BootstrapResult.Ready
        wantedKey = ready.servers.first { it.key != BackendStandIn.closedServer.key }.key
        AVpnApplication.vpnOperationalCache.run {
            save(ready, emptySet(), wantedKey, RoutingMode.FULL, false, false)
            markWantedConnected(wantedKey)
        }
        // Both routes are dropped only after the cache is written, so every bootstrap request of
        // the app fails and only the cache can feed the screen.
        BackendStandIn.failRoute(BackendStandIn.PRIMARY_PORT, RouteFailure.Drop)
        BackendStandIn.failRoute(BackendStandIn.FALLBACK_PORT, RouteFailure.Drop)
        // A null prepare result means VPN consent is already granted, so the restart shows no
        // consent screen.
        ShadowVpnService.setPrepareResult(null)
    }

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun showsTheCachedResultAndRestartsTheTunnel() {
        // Checked right after launch, before any device step, so Ready here can only come from the
        // cache.
        assertEquals(BootstrapState.Ready, rule.activity.model.state.value.bootstrap)
        rule.onNodeWithText("Подписка до ${expiresAt.format(DateTimeFormatter.ofPattern("dd.MM.yyyy"))}")
            .assertIsDisplayed()
        assertTrue(device.runUntil { AVpnService.status == VpnStatus.CONNECTED })
        assertEquals(wantedKey, AVpnService.activeServerKey)
        rule.onNodeWithText("Подключено").assertIsDisplayed()
    }
}
