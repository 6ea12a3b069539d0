/*
 * Picks a price row in settings on a device with the default email. It checks that an invalid
 * email is refused without opening anything, and that a valid one opens the payment URL in a
 * browser intent and closes the email prompt.
 */
package com.jalvevan.android.jobs

import android.content.Intent
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.jalvevan.android.BootstrapState
import com.jalvevan.android.DeviceHost
import com.jalvevan.android.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** J12: a price row asks for a real email in place of the default one, then opens the payment URL with it. */
@RunWith(RobolectricTestRunner::class)
class RenewalPaymentTest {
    @get:Rule(order = 0)
    val device = DeviceHost()

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun priceRowOpensThePaymentWithTheEmail() {
        device.runUntil { rule.activity.model.state.value.bootstrap == BootstrapState.NoAccess }
        // The flow asks for an email only because the current one is the default.
        assertTrue(rule.activity.model.state.value.emailIsDefault)
        rule.onNodeWithContentDescription("Настройки").performClick()
        rule.onNodeWithText("1 месяц").performScrollTo().performClick()
        // user@example has no dot in its domain and is refused, so no activity starts.
        rule.onNodeWithText("Email").performTextInput("user@example")
        rule.onNodeWithText("Продолжить").performClick()
        rule.onNodeWithText("Введите корректный email").assertExists()
        assertNull(shadowOf(rule.activity).nextStartedActivity)

        // The surrounding spaces are dropped and the address lowercased. The @ is percent-encoded
        // as %40 in the URL query.
        rule.onNodeWithText("Email").performTextReplacement(" User@Example.com ")
        rule.onNodeWithText("Продолжить").performClick()
        rule.waitForIdle()
        val intent = shadowOf(rule.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("https://main.vendor.example/buy?plan=classic_1&email=user%40example.com", intent.dataString)
        // The email prompt closes once the payment URL has opened.
        rule.onNodeWithText("Email для чека").assertDoesNotExist()
    }
}
