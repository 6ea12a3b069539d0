package com.jalvevan.android

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import java.io.File

/**
 * Draws the activity's window (decor view) into a Bitmap and writes it as PNG under
 * -Dscreenshots.dir (target/run for the launcher). Needs
 * @GraphicsMode(NATIVE): the legacy graphics mode draws nothing.
 */
fun saveScreenshot(activity: Activity, name: String): File {
    val view = activity.window.decorView
    val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
    view.draw(Canvas(bitmap))
    val dir = File(System.getProperty("screenshots.dir") ?: "target/screenshots").apply { mkdirs() }
    val file = File(dir, "$name.png")
    file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    println("screenshot: ${file.absolutePath} (${bitmap.width}x${bitmap.height})")
    return file
}
