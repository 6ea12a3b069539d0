/*
 * Routing modes saved as their persisted string.
 */
package com.jalvevan.android.domain

enum class RoutingMode(val persistedValue: String) {
    LOCAL("local"),
    FULL("full");

    companion object {
        fun fromPersisted(value: String?): RoutingMode {
            // Null or unknown stored values fall back to LOCAL.
            return entries.firstOrNull { it.persistedValue == value } ?: LOCAL
        }
    }
}
