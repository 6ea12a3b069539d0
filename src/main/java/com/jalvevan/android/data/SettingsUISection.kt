/*
 * One settings screen section: its id, title and ordered item list.
 */
package com.jalvevan.android.data

data class SettingsUISection(
    val id: String,
    val title: String,
    val items: List<SettingsUIItem>,
)
