/*
 * Opens settings once the app has reached NoAccess, taps the row labelled with
 * SupportConfig.EMAIL, and checks the intent MainActivity started, read from Robolectric's shadow.
 */
package com.jalvevan.android.jobs

import android.content.Intent
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.jalvevan.android.BootstrapState
import com.jalvevan.android.DeviceHost
import com.jalvevan.android.MainActivity
import com.jalvevan.android.config.SupportConfig
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** J17: the support row in settings opens a mail intent to the support address. */
@RunWith(RobolectricTestRunner::class)
class SupportContactTest {
    @get:Rule(order = 0)
    val device = DeviceHost()

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun supportRowOpensMail() {
        // NoAccess is enough: the settings screen and its support row are reachable without a
        // subscription.
        assertTrue(device.runUntil { rule.activity.model.state.value.bootstrap == BootstrapState.NoAccess })
        rule.onNodeWithContentDescription("Настройки").performClick()
        rule.onNodeWithText(SupportConfig.EMAIL).performScrollTo().performClick()
        // Robolectric records intents passed to startActivity instead of launching them; if none
        // was started this is null and the next line throws.
        val intent = shadowOf(rule.activity).nextStartedActivity
        assertEquals(Intent.ACTION_SENDTO, intent.action)
        // The literal text pins both the mailto scheme and the address held in
        // SupportConfig.EMAIL.
        assertEquals("mailto:helpdesk@contact.example", intent.dataString)
    }
}
