/*
 * Copies a bundled rule-set asset into app-private storage so it can be used as a file. Each call
 * reads the whole asset and skips the copy when the existing file has the same byte length.
 * Otherwise it writes and syncs a temporary file and renames it into place.
 */
package com.jalvevan.android.data

import android.content.Context
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

class GeoIpRuleSet(private val context: Context) {
    @Throws(IOException::class)
    fun ensureInstalled(): File {
        val destination = File(context.filesDir, FILE_NAME)
        val asset = context.assets.open(FILE_NAME).use { it.readBytes() }
        if (destination.isFile && destination.length() == asset.size.toLong()) {
            return destination
        }

        val temporary = File(context.filesDir, "$FILE_NAME.tmp")
        FileOutputStream(temporary).use { output ->
            output.write(asset)
            output.fd.sync()
        }
        // If the rename fails, the temporary file is deleted and the failure surfaces as
        // IllegalStateException.
        if (!temporary.renameTo(destination)) {
            temporary.delete()
            throw IllegalStateException("Unable to install $FILE_NAME")
        }
        return destination
    }

    private companion object {
        const val FILE_NAME = "geoip-ru.srs"
    }
}
