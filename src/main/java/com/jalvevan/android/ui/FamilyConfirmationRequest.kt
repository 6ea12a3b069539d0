package com.jalvevan.android.ui

import com.jalvevan.android.data.SettingsUIAction

/**
 * What the family confirmation dialog shows and which action it runs once confirmed.
 */
internal data class FamilyConfirmationRequest(
    val action: SettingsUIAction,
    val title: String,
    val body: String,
)
