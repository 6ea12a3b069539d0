/*
 * Stores the auto-switch-region toggle in private shared preferences, with enabled as the default.
 */
package com.jalvevan.android.data

import android.content.Context
import android.content.SharedPreferences

class AutoSwitchRegionSettings(context: Context) {
    private val preferences = context.getSharedPreferences(FILE, Context.MODE_PRIVATE)

    fun load(): Boolean {
        // An unset key reads as enabled, and save uses apply, so the write finishes
        // asynchronously.
        if (!preferences.contains(KEY)) return true
        return preferences.getBoolean(KEY, true)
    }

    fun save(enabled: Boolean) {
        preferences.edit().putBoolean(KEY, enabled).apply()
    }

    private companion object {
        const val FILE = "avpn_settings"
        const val KEY = "auto_switch_region"
    }
}
