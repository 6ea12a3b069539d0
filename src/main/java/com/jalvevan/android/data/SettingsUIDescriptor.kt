/*
 * Parsed settings screen: a schema version plus an ordered list of sections.
 */
package com.jalvevan.android.data

data class SettingsUIDescriptor(
    val schemaVersion: Int,
    val sections: List<SettingsUISection>,
)
