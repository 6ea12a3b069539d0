/*
 * Idle, running exactly one SettingsUIAction, or failed with a message; only Running carries the
 * action.
 */
package com.jalvevan.android

import com.jalvevan.android.data.SettingsUIAction

sealed interface FamilyActionState {
    data object Idle : FamilyActionState
    data class Running(val action: SettingsUIAction) : FamilyActionState
    data class Error(val message: String) : FamilyActionState
}
