/*
 * Bundles the settings sections with two separate optional items, either of which may be null.
 */
package com.jalvevan.android.ui

import com.jalvevan.android.data.SettingsUIItem
import com.jalvevan.android.data.SettingsUISection

internal data class SettingsPresentation(
    val sections: List<SettingsUISection>,
    val classicJoinItem: SettingsUIItem?,
    val childLeaveItem: SettingsUIItem?,
)
