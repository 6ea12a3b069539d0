/*
 * Checks the link rows in settings. The Telegram row opens its URL, and the landing row draws a QR
 * code that decodes to the download URL and opens it when clicked. NATIVE graphics mode makes
 * Robolectric draw real pixels, which the QR decoding needs.
 */
package com.jalvevan.android.jobs

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import com.jalvevan.android.BootstrapState
import com.jalvevan.android.DeviceHost
import com.jalvevan.android.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** J15: the Telegram and landing rows open their URLs; the landing row draws a readable QR code. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LinksAndQrTest {
    @get:Rule(order = 0)
    val device = DeviceHost()

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * nextStartedActivity removes the intent it returns, so each call sees the next start only
     * once. It gives null when nothing started or the intent is not ACTION_VIEW.
     */
    private fun opened(): String? =
        shadowOf(rule.activity).nextStartedActivity?.takeIf { it.action == Intent.ACTION_VIEW }?.dataString

    @Test
    fun linkRowsOpenTheirUrlsAndTheQrCodeIsDrawn() {
        device.runUntil { rule.activity.model.state.value.bootstrap == BootstrapState.NoAccess }
        rule.onNodeWithContentDescription("Настройки").performClick()
        rule.onNodeWithText("Новости AVpn в Telegram").performScrollTo().performClick()
        assertEquals("https://t.me/avpn_news", opened())

        val qr = rule.onNodeWithContentDescription("QR-код для скачивания приложения").performScrollTo()
        // The window as drawn: the QR code is the only one on it.
        val view = rule.activity.window.decorView
        // ARGB_8888 pixels come out as one int per pixel, the layout that RGBLuminanceSource
        // takes.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val pixels = IntArray(bitmap.width * bitmap.height)
        // The stride equals the bitmap width, so the rows are packed with no gaps.
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        val source = RGBLuminanceSource(bitmap.width, bitmap.height, pixels)
        // QRCodeReader throws NotFoundException when no code is found in the binarized image,
        // which fails the test.
        assertEquals("https://main.vendor.example/download", QRCodeReader().decode(BinaryBitmap(HybridBinarizer(source))).text)
        qr.performClick()
        assertEquals("https://main.vendor.example/download", opened())
    }
}
