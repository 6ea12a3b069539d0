/*
 * Drives the family section of settings on a paid device: enabling a family as its root, joining
 * another family by typed code, leaving it, and a refused join. Each request is judged by the role
 * the BackendStandIn records for the device and by the model's familyAction state. awaitRole ties
 * the two together, so every step ends with the backend role changed and the action back at Idle.
 */
package com.jalvevan.android.jobs

import android.content.ClipboardManager
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import com.jalvevan.android.BootstrapState
import com.jalvevan.android.DeviceHost
import com.jalvevan.android.FamilyActionState
import com.jalvevan.android.MainActivity
import com.jalvevan.android.backend.BackendStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** J14: enabling a family, joining one by its code, leaving it, and the backend's refusals. */
@RunWith(RobolectricTestRunner::class)
class FamilyTest {
    @get:Rule(order = 0)
    val device = DeviceHost { BackendStandIn.makePaid(it) }

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Settings opens only after bootstrap reaches Ready, which this paid device reaches.
     */
    private fun openSettings() {
        device.runUntil { rule.activity.model.state.value.bootstrap == BootstrapState.Ready }
        rule.onNodeWithContentDescription("Настройки").performClick()
    }

    /** Runs the family request to its end (with its confirming refresh) on the stand-in's [role]. */
    private fun awaitRole(role: String) {
        // The role is checked first, so the following wait cannot pass on an Idle state left over
        // from before the request started. The Idle assertion then fails if the request ended in
        // Error.
        assertTrue(device.runUntil { BackendStandIn.device(device.deviceId!!)?.role == role })
        device.runUntil { rule.activity.model.state.value.familyAction !is FamilyActionState.Running }
        assertEquals(FamilyActionState.Idle, rule.activity.model.state.value.familyAction)
    }

    @Test
    fun enableShowsTheFamilyCodeToCopy() {
        openSettings()
        rule.onNodeWithText("Семейный").performScrollTo().performClick()
        rule.onNodeWithText("Основное устройство семьи").assertExists()
        rule.onNodeWithText("Продолжить").performClick()
        awaitRole("root")
        val code = BackendStandIn.device(device.deviceId!!)!!.familyCode!!
        // The code is shown split after four characters, so a code ABCDEFGH appears as ABCD-EFGH.
        val formatted = "${code.take(4)}-${code.drop(4)}"
        rule.onNodeWithText(formatted).assertExists()
        // The family section comes before the promo section and its own copy button.
        rule.onAllNodesWithText("Скопировать")[0].performScrollTo().performClick()
        val clipboard = rule.activity.getSystemService(ClipboardManager::class.java)!!
        assertEquals(formatted, clipboard.primaryClip!!.getItemAt(0).text)
    }

    @Test
    fun joinByTypedCodeThenLeave() {
        // Creates a separate root device named family-root and returns its family code, which the
        // test device then joins.
        val rootCode = BackendStandIn.makeFamilyRoot("family-root")
        openSettings()
        val field = rule.onNodeWithContentDescription("Поле кода семьи").performScrollTo()
        // The field uppercases the typed text, drops the typed dash and space, and puts a dash
        // after the fourth character, so zzzz-zz zz shows as ZZZZ-ZZZZ.
        field.performTextReplacement("zzzz-zz zz")
        field.assert(hasText("ZZZZ-ZZZZ"))
        rule.onNodeWithText("Присоединиться").performClick()
        // The unknown code ends in the Error state, and its refusal message is shown.
        assertTrue(device.runUntil { rule.activity.model.state.value.familyAction is FamilyActionState.Error })
        rule.onNodeWithText("Код недействителен или семейная подписка отключена").assertExists()

        // The real code is typed in lowercase, but the field shows it in rootCode's own case with
        // the dash after four characters.
        field.performTextReplacement(rootCode.lowercase())
        field.assert(hasText("${rootCode.take(4)}-${rootCode.drop(4)}"))
        rule.onNodeWithText("Присоединиться").performClick()
        awaitRole("child")
        rule.onNodeWithText("Вы в семейной подписке").assertExists()

        // Leaving takes two clicks, the leave row and then the confirmation. Only after both does
        // the role return to classic.
        rule.onNodeWithText("Выйти").performScrollTo().performClick()
        rule.onNodeWithText("Подтвердить").performClick()
        awaitRole("classic")
        rule.onNodeWithText("Присоединиться к семье").assertExists()
    }
}
