/*
 * Checks that tapping the subscription status row in settings re-runs the auth request, and that a
 * failed refresh is reported without losing the loaded state. DeviceHost (order 0) wraps the
 * activity rule (order 1), so the device exists before MainActivity launches. The flow waits for
 * NoAccess, marks the device paid in BackendStandIn and taps the row. It then expects one extra
 * /api/auth call, a Ready bootstrap and an Idle action. Finally it drops both backend routes, taps
 * again, and expects an Error action while bootstrap stays Ready.
 */
package com.jalvevan.android.jobs

import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.jalvevan.android.BootstrapState
import com.jalvevan.android.DeviceHost
import com.jalvevan.android.MainActivity
import com.jalvevan.android.SubscriptionActionState
import com.jalvevan.android.backend.BackendStandIn
import com.jalvevan.android.backend.RouteFailure
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** J11: the status row (RefreshAuth) asks the backend again, or says the refresh failed. */
@RunWith(RobolectricTestRunner::class)
class SubscriptionRefreshTest {
    @get:Rule(order = 0)
    val device = DeviceHost()

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * The count is taken before and after a tap, so requests sent during launch do not matter.
     */
    private fun authCalls() = BackendStandIn.requests().count { it.path == "/api/auth" }

    @Test
    fun statusRowRefreshesTheSubscription() {
        val model = rule.activity.model
        device.runUntil { model.state.value.bootstrap == BootstrapState.NoAccess }
        rule.onNodeWithContentDescription("Настройки").performClick()
        val before = authCalls()
        // Paid on the backend after the app signed in: only a new /api/auth shows it.
        BackendStandIn.makePaid(device.deviceId!!)
        rule.onNodeWithText("Нет активной подписки").performScrollTo().performClick()
        assertTrue(device.runUntil { model.state.value.bootstrap == BootstrapState.Ready })
        // Exactly one: a single tap sends one auth request.
        assertEquals(before + 1, authCalls())
        assertEquals(SubscriptionActionState.Idle, model.state.value.subscriptionAction)
        rule.onNodeWithText("Подписка активна").assertExists()

        // Both routes are dropped, because a dropped primary alone would fail over to the
        // fallback, which would still answer.
        BackendStandIn.failRoute(BackendStandIn.PRIMARY_PORT, RouteFailure.Drop)
        BackendStandIn.failRoute(BackendStandIn.FALLBACK_PORT, RouteFailure.Drop)
        rule.onNodeWithText("Подписка активна").performScrollTo().performClick()
        assertTrue(device.runUntil { model.state.value.subscriptionAction is SubscriptionActionState.Error })
        rule.onNodeWithText("Не удалось обновить статус").assertExists()
        assertEquals(BootstrapState.Ready, model.state.value.bootstrap)
    }
}
