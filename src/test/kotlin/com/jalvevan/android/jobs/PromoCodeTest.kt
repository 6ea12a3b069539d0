/*
 * Enters promo codes in settings on a paid device and checks each answer shown: a malformed code,
 * an unknown one, and a friend's code that adds PROMO_DAYS to the expiry. It then checks that the
 * device's own promo code is shown and copied. Each submission waits until the model's promoEntry
 * leaves Submitting before its answer is checked.
 */
package com.jalvevan.android.jobs

import android.content.ClipboardManager
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import com.jalvevan.android.BootstrapState
import com.jalvevan.android.DeviceHost
import com.jalvevan.android.MainActivity
import com.jalvevan.android.PromoEntryState
import com.jalvevan.android.backend.BackendStandIn
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** J13: each promo answer is shown, a friend's code adds days; the share row copies the own code. */
@RunWith(RobolectricTestRunner::class)
class PromoCodeTest {
    @get:Rule(order = 0)
    val device = DeviceHost { BackendStandIn.makePaid(it) }

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    private fun submit(code: String) {
        rule.onNodeWithContentDescription("Поле промо-кода").performScrollTo().performTextReplacement(code)
        rule.onNodeWithText("Применить").performClick()
        device.runUntil { rule.activity.model.state.value.promoEntry !is PromoEntryState.Submitting }
    }

    @Test
    fun promoAnswersAreShownAndTheOwnCodeCopied() {
        val model = rule.activity.model
        device.runUntil { model.state.value.bootstrap == BootstrapState.Ready }
        rule.onNodeWithContentDescription("Настройки").performClick()
        // AB-1 is refused with the four-character prompt, not looked up.
        submit("AB-1")
        rule.onNodeWithText("Введите промо-код из 4 символов").assertExists()
        // 0 is outside the stand-in's code alphabet: no device owns this code.
        submit("zz00")
        rule.onNodeWithText("Промо-код не найден").assertExists()

        // Spaces around the code and lowercase letters are accepted, since the padded, lowercased
        // friend's code succeeds.
        submit(" ${BackendStandIn.promoCodeOf("friend-device").lowercase()} ")
        rule.onNodeWithText("Добавлено дней: ${BackendStandIn.PROMO_DAYS}").assertExists()
        // The expected expiry is today plus 30 days plus PROMO_DAYS. The 30 assumes the paid
        // device starts 30 days out.
        val extended = LocalDate.now().plusDays(30L + BackendStandIn.PROMO_DAYS)
        assertTrue(device.runUntil { model.state.value.expiresAt == extended })

        val own = BackendStandIn.promoCodeOf(device.deviceId!!)
        rule.onNodeWithText(own).assertExists()
        // Only one copy button is present here, so the single-node lookup works.
        rule.onNodeWithText("Скопировать").performScrollTo().performClick()
        val clipboard = rule.activity.getSystemService(ClipboardManager::class.java)!!
        assertEquals(own, clipboard.primaryClip!!.getItemAt(0).text)
    }
}
