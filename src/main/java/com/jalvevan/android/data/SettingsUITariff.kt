/*
 * Tariff kinds keyed by wire string; fromWire returns null for any unmatched string.
 */
package com.jalvevan.android.data

enum class SettingsUITariff(val wire: String) {
    Classic("classic"),
    Family("family");

    companion object {
        fun fromWire(value: String): SettingsUITariff? = entries.firstOrNull { it.wire == value }
    }
}
