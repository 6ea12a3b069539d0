package com.jalvevan.android.jobs

import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.lifecycle.Lifecycle
import com.jalvevan.android.AppViewModel
import com.jalvevan.android.BootstrapState
import com.jalvevan.android.DeviceHost
import com.jalvevan.android.MainActivity
import com.jalvevan.android.backend.BackendStandIn
import kotlinx.coroutines.Job
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** J18: going to the background pauses the probes; coming back refreshes sign-in and probes again. */
@RunWith(RobolectricTestRunner::class)
class ForegroundBackgroundTest {
    @get:Rule(order = 0)
    val device = DeviceHost()

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    private fun authCount() = BackendStandIn.requests().count { it.path == "/api/auth" }

    // The probe loop leaves no trace in AppState once its results stand, so its job is read.
    private fun probing(): Boolean {
        val field = AppViewModel::class.java.getDeclaredField("probeJob").apply { isAccessible = true }
        return (field.get(rule.activity.model) as Job?)?.isActive == true
    }

    // MainActivity collects the process events in LaunchedEffects, which run on the rule's clock.
    private fun runUntil(condition: () -> Boolean) = device.runUntil { rule.waitForIdle(); condition() }

    @Test
    fun backgroundPausesProbesAndReturnRefreshes() {
        assertTrue(runUntil { rule.activity.model.state.value.bootstrap == BootstrapState.NoAccess && probing() })
        val scenario = rule.activityRule.scenario
        scenario.moveToState(Lifecycle.State.CREATED)
        assertTrue(runUntil { !probing() })
        val before = authCount()
        scenario.moveToState(Lifecycle.State.RESUMED)
        assertTrue(runUntil { authCount() > before && probing() })
    }
}
