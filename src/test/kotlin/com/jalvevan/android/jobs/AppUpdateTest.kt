package com.jalvevan.android.jobs

import android.content.Intent
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.jalvevan.android.BuildConfig
import com.jalvevan.android.DeviceHost
import com.jalvevan.android.MainActivity
import com.jalvevan.android.backend.BackendStandIn
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** J16: the expired-build notice and the newer-version prompt both open the APK URL. */
@RunWith(RobolectricTestRunner::class)
class AppUpdateTest {
    /**
     * beforeLaunch sets the build info before the activity launches, so the app's first bootstrap
     * already sees the newer, expired build.
     */
    @get:Rule(order = 0)
    val device = DeviceHost { BackendStandIn.setAndroidBuild(BuildConfig.VERSION_CODE + 1, "expired") }

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Returns the data URL of the next activity started within 3 s, or null if none started or it
     * is not ACTION_VIEW. Robolectric's nextStartedActivity removes the intent it returns, so each
     * call sees only activities started after the previous call.
     */
    private fun openedUrl(): String? {
        var opened: Intent? = null
        device.runUntil(3_000) { shadowOf(rule.activity).nextStartedActivity?.also { opened = it } != null }
        return opened?.takeIf { it.action == Intent.ACTION_VIEW }?.dataString
    }

    @Test
    fun expiredNoticeAndUpdatePromptOpenTheApk() {
        device.runUntil { rule.activity.model.state.value.expiredBuildNotice != null }
        rule.onNodeWithText("Версия устарела").assertIsDisplayed()
        rule.onNodeWithText("Скачать").performClick()
        assertEquals(APK_URL, openedUrl())
        // The notice must close once its download button is tapped, leaving the prompt reachable.
        rule.onNodeWithText("Версия устарела").assertDoesNotExist()

        // performScrollTo because the prompt may lie outside the visible area of its scrolling
        // container.
        rule.onNodeWithText("Доступна новая версия").performScrollTo().assertIsDisplayed()
        rule.onNodeWithText("Обновить").performScrollTo().performClick()
        assertEquals(APK_URL, openedUrl())
    }

    private companion object {
        /** The stand-in's apk_url. */
        const val APK_URL = "https://main.vendor.example/download/avpn.apk"
    }
}
