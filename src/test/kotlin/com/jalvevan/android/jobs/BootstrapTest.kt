package com.jalvevan.android.jobs

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.jalvevan.android.BootstrapState
import com.jalvevan.android.DeviceHost
import com.jalvevan.android.MainActivity
import com.jalvevan.android.backend.BackendStandIn
import com.jalvevan.android.backend.BackendStandIn.FALLBACK_PORT
import com.jalvevan.android.backend.BackendStandIn.PRIMARY_PORT
import com.jalvevan.android.backend.RouteFailure
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** J2: sign-in at start; NetworkError with its retry loop and button; primary->fallback failover. */
@RunWith(RobolectricTestRunner::class)
class BootstrapTest {
    @get:Rule(order = 0)
    val device = DeviceHost {
        // Two different failures, a dropped connection on primary and HTTP 503 on fallback; both
        // must end in NetworkError.
        BackendStandIn.failRoute(PRIMARY_PORT, RouteFailure.Drop)
        BackendStandIn.failRoute(FALLBACK_PORT, RouteFailure.Status(503))
    }

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    private fun authPorts() = BackendStandIn.requests().filter { it.path == "/api/auth" }.map { it.port }

    @Test
    fun networkErrorRecoversToNoAccessThroughTheFallback() {
        val state = rule.activity.model.state
        assertTrue(device.runUntil { state.value.bootstrap == BootstrapState.NetworkError })
        rule.onNodeWithText("Нет соединения с сервером").assertIsDisplayed()
        // In front, the error screen tries again by itself (every 5 s), both routes each time.
        val tried = authPorts().size
        // Within 8 s at least one more automatic round must arrive, one request per route: with
        // tried = 2, the condition needs 4.
        assertTrue(device.runUntil(8_000) { authPorts().size >= tried + 2 })
        // Extra time after the round so that a late state change would be seen before asserting
        // the state is still NetworkError.
        device.runFor(300)
        assertEquals(BootstrapState.NetworkError, state.value.bootstrap)

        // Only the fallback answers now; the tap must reach it well before the next automatic turn.
        BackendStandIn.restoreRoutes()
        // Primary now fails with 502 while fallback answers, so a single attempt must fail over
        // within itself.
        BackendStandIn.failRoute(PRIMARY_PORT, RouteFailure.Status(502))
        rule.onNodeWithText("Повторить").performClick()
        assertTrue(device.runUntil(4_000) { state.value.bootstrap == BootstrapState.NoAccess })
        // The last attempt went to primary first and then to fallback, in that order.
        assertEquals(listOf(PRIMARY_PORT, FALLBACK_PORT), authPorts().takeLast(2))
        assertEquals(BackendStandIn.servers.map { it.key }.toSet(), state.value.servers.map { it.key }.toSet())
        rule.onNodeWithText("Нет активной подписки").assertIsDisplayed()
    }
}
