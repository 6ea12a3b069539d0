/*
 * Checks that this build has no logging section in settings. It then composes LoggingSection
 * directly, in place of the app content, to check its three memory figures and its array-retaining
 * toggle. Last, it calls LoggingSectionDisposable directly to check the cleanup when the section
 * leaves composition.
 */
package com.jalvevan.android.jobs

import android.view.ViewGroup
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.jalvevan.android.BootstrapState
import com.jalvevan.android.BuildConfig
import com.jalvevan.android.DeviceHost
import com.jalvevan.android.MainActivity
import com.jalvevan.android.ui.LoggingSection
import com.jalvevan.android.ui.LoggingSectionDisposable
import kotlinx.coroutines.Job
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** J22: no logging section in this build; the section itself shows memory figures and retains arrays. */
@RunWith(RobolectricTestRunner::class)
class LoggingSectionTest {
    @get:Rule(order = 0)
    val device = DeviceHost()

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Waits up to 10 seconds for the retained-array count to read the given number. waitUntil
     * throws when the time runs out.
     */
    private fun retained(count: Int) = rule.waitUntil(10_000) {
        rule.onAllNodesWithText("Удержано массивов: $count").fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun sectionOnlyInLoggingBuildsShowsFiguresAndRetainsArrays() {
        // This build is not a logging build, so the section must be absent.
        assertFalse(BuildConfig.IS_LOGGING)
        device.runUntil { rule.activity.model.state.value.bootstrap == BootstrapState.NoAccess }
        rule.onNodeWithContentDescription("Настройки").performClick()
        rule.onNodeWithText("Поддержка").assertExists()
        rule.onNodeWithText("Журнал и память").assertDoesNotExist()

        // What a logging build would show, in place of the app's content.
        val content = rule.activity.findViewById<ViewGroup>(android.R.id.content)!!
        (content.getChildAt(0) as ComposeView).setContent { LoggingSection() }
        for (figure in listOf("Куча занято", "Куча выделено", "Куча предел")) {
            val text = rule.onNode(hasText("$figure: ", substring = true)).fetchSemanticsNode()
                .config[SemanticsProperties.Text].single().text
            // Each figure must read as its label, digits, a dot or comma, one digit and МБ, for
            // example 12,3 МБ. Either decimal mark is accepted, so the locale's formatting does
            // not matter.
            assertTrue(text, text.matches(Regex("$figure: \\d+[.,]\\d МБ")))
        }
        // The first click starts allocating, and one array is retained. The second click stops the
        // run, and the count drops back to 0.
        rule.onNodeWithText("Выделять память каждую секунду").performClick()
        retained(1)
        rule.onNodeWithText("Выделять память каждую секунду").performClick()
        retained(0)

        // Leaving the composition drops whatever a run still holds and stops that run.
        val arrays = mutableListOf(IntArray(1))
        val generation = mutableStateOf(0)
        val job = mutableStateOf<Job?>(Job())
        // The holders are built here so their state can be checked after dispose. Dispose must
        // empty the array list, cancel the job and raise the generation from 0 to 1.
        LoggingSectionDisposable(Any(), DisposableEffectScope(), generation, job, arrays).dispose()
        assertTrue(arrays.isEmpty() && job.value!!.isCancelled)
        assertEquals(1, generation.value)
    }
}
