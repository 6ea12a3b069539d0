/*
 * Closed set of actions a settings item can trigger; the two URL actions carry their target, the
 * rest carry nothing.
 */
package com.jalvevan.android.data

sealed interface SettingsUIAction {
    data object LeaveFamily : SettingsUIAction
    data class OpenUrl(val url: String) : SettingsUIAction
    /**
     * allowsPaymentUrl accepts a URL only when it equals this field on a RenewalPrice item.
     */
    data class ExecUrl(val url: String) : SettingsUIAction
    data object SubmitPromo : SettingsUIAction
    data object CopyFamilyCode : SettingsUIAction
    data object SubmitFamilyCode : SettingsUIAction
    data object EnableFamily : SettingsUIAction
    data object DisableFamily : SettingsUIAction
    data object CopyPromo : SettingsUIAction
    data object RefreshAuth : SettingsUIAction
}
