/*
 * Holds one settings action and one settings item together as a single immutable data-class value.
 */
package com.jalvevan.android.ui

import com.jalvevan.android.data.SettingsUIAction
import com.jalvevan.android.data.SettingsUIItem

data class FamilyRoleChoiceRequest(
    val enableAction: SettingsUIAction,
    val joinItem: SettingsUIItem,
)
