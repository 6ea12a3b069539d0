/*
 * Launches the process through DeviceHost and the Compose rule, then checks what
 * AVpnApplication.onCreate wired up and that an unpaid device settles on the main screen.
 * DeviceHost must be rule order 0 so that ANDROID_ID exists before the Application is created.
 */
package com.jalvevan.android.jobs

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import com.jalvevan.android.AVpnApplication
import com.jalvevan.android.BootstrapState
import com.jalvevan.android.DeviceHost
import com.jalvevan.android.MainActivity
import io.nekohasekai.libbox.Libbox
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** J1: the application's onCreate wires the process, and MainActivity shows AppContent. */
@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @get:Rule(order = 0)
    val device = DeviceHost()

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun startsTheProcessAndShowsTheMainScreen() {
        // Non-null only because DeviceHost set ANDROID_ID before AVpnApplication read it.
        assertNotNull(device.deviceId)
        assertEquals(device.application.filesDir.path, Libbox.options?.basePath)
        assertEquals(AVpnApplication.routingModeSettings.load(), rule.activity.model.state.value.routingMode)
        device.runUntil { rule.activity.model.state.value.bootstrap == BootstrapState.NoAccess }
        rule.onNodeWithText("Отключено").assertIsDisplayed()
        rule.onNodeWithText("Подключить").assertIsDisplayed()
    }
}
