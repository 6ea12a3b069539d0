/*
 * Settings load result: either a valid descriptor or a marker that none is available.
 */
package com.jalvevan.android.data

sealed interface SettingsUIRoot {
    data class Valid(val descriptor: SettingsUIDescriptor) : SettingsUIRoot
    data object Unavailable : SettingsUIRoot
}
