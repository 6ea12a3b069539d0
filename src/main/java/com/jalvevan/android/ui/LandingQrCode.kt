package com.jalvevan.android.ui

import android.graphics.Bitmap
import android.graphics.Color

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap

import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter

/**
 * Draws the URL as a black-on-white QR code of sizePx square. zxing throws on input it can't
 * encode; LandingQrCodeLoader turns that into no image.
 */
internal fun createLandingQrCode(url: String, sizePx: Int): ImageBitmap {
    val matrix = QRCodeWriter().encode(
        url,
        BarcodeFormat.QR_CODE,
        sizePx,
        sizePx,
        mapOf(EncodeHintType.MARGIN to 1),
    )
    val width = matrix.width
    val pixels = IntArray(width * matrix.height) { index ->
        if (matrix.get(index % width, index / width)) Color.BLACK else Color.WHITE
    }
    return Bitmap.createBitmap(pixels, width, matrix.height, Bitmap.Config.ARGB_8888).asImageBitmap()
}
