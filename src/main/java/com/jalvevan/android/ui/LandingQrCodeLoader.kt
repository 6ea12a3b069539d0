/*
 * Builds the landing QR code bitmap, turning any failure while creating it into a null result.
 */
package com.jalvevan.android.ui

import androidx.compose.ui.graphics.ImageBitmap

internal class LandingQrCodeLoader(
    private val url: String,
    private val qrSizePx: Int,
) {
    fun load(): ImageBitmap? =
        runCatching {
            createLandingQrCode(url, qrSizePx)
        }.getOrNull()
}
