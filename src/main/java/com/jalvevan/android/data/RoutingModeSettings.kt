/*
 * Stores the routing mode as its persistedValue string in the shared avpn_settings preferences
 * file and rebuilds it with RoutingMode.fromPersisted.
 */
package com.jalvevan.android.data

import android.content.Context
import com.jalvevan.android.domain.RoutingMode

class RoutingModeSettings(context: Context) {
    private val preferences = context.getSharedPreferences(FILE, Context.MODE_PRIVATE)

    fun load(): RoutingMode {
        // Before any save, the stored value is null, and fromPersisted alone decides which mode
        // that maps to.
        return RoutingMode.fromPersisted(preferences.getString(KEY, null))
    }

    fun save(mode: RoutingMode) {
        preferences.edit()
            .putString(KEY, mode.persistedValue)
            .apply()
    }

    companion object {
        private const val FILE = "avpn_settings"
        private const val KEY = "routing_mode"
    }
}
