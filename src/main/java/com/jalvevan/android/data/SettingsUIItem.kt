/*
 * One settings row: id, layout template, icon role, tone, payload and an optional action, null
 * when the row triggers nothing.
 */
package com.jalvevan.android.data

data class SettingsUIItem(
    val id: String,
    val template: SettingsUITemplate,
    val iconRole: SettingsUIIconRole,
    val tone: SettingsUITone,
    val data: SettingsUIData,
    val action: SettingsUIAction?,
)
