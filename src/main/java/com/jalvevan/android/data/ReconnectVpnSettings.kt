/*
 * Persists the reconnect-VPN toggle as a boolean in the shared avpn_settings preferences file,
 * reading as enabled until a value is saved.
 */
package com.jalvevan.android.data

import android.content.Context

class ReconnectVpnSettings(context: Context) {
    private val preferences = context.getSharedPreferences(FILE, Context.MODE_PRIVATE)

    fun load(): Boolean {
        return if (preferences.contains(KEY)) {
            // Both the contains branch and the getBoolean fallback give true, so an absent key
            // always reads as enabled.
            preferences.getBoolean(KEY, true)
        } else {
            true
        }
    }

    fun save(enabled: Boolean) {
        // apply updates the in-memory preferences at once and writes to disk in the background.
        preferences.edit()
            .putBoolean(KEY, enabled)
            .apply()
    }

    companion object {
        private const val FILE = "avpn_settings"
        private const val KEY = "reconnect_vpn"
    }
}
