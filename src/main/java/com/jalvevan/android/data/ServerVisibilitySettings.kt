/*
 * Keeps the set of hidden server keys in the shared avpn_settings preferences file.
 * initialHiddenKeys seeds that set once from a server list and records an initialized flag. After
 * that, it returns the stored set, just as loadHiddenKeys does, and saveHiddenKeys replaces that
 * set.
 */
package com.jalvevan.android.data

import android.content.Context
import com.jalvevan.android.domain.VpnServer

class ServerVisibilitySettings(context: Context) {
    private val preferences = context.getSharedPreferences(FILE, Context.MODE_PRIVATE)

    fun loadHiddenKeys(): Set<String> {
        // toSet hands callers a separate set instead of the instance held by the preferences.
        return preferences.getStringSet(KEY, emptySet())?.toSet().orEmpty()
    }

    fun saveHiddenKeys(keys: Set<String>) {
        preferences.edit()
            .putStringSet(KEY, keys)
            .apply()
    }

    fun initialHiddenKeys(servers: List<VpnServer>): Set<String> {
        // The flag, not the presence of stored keys, marks seeding as done. A user who unhides
        // every server therefore keeps an empty set and is not reseeded.
        if (preferences.getBoolean(INITIALIZED_KEY, false)) return loadHiddenKeys()
        val hiddenKeys = servers
            .filter { it.country.equals("", ignoreCase = true) }
            .map { it.key }
            .toSet()
        // The set and the flag are written in one edit, so they are applied together.
        preferences.edit()
            .putStringSet(KEY, hiddenKeys)
            .putBoolean(INITIALIZED_KEY, true)
            .apply()
        return hiddenKeys
    }

    companion object {
        private const val FILE = "avpn_settings"
        private const val KEY = "hidden_server_keys"
        private const val INITIALIZED_KEY = "hidden_server_keys_initialized"
    }
}
