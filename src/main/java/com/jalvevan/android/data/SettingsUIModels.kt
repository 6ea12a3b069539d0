/*
 * Guards that let an action through only when the current descriptor offers it, each returning
 * false if the expected section or item is missing.
 */
package com.jalvevan.android.data

const val SETTINGS_UI_SCHEMA_VERSION = 2

/**
 * Needs exactly one "promo" section with exactly one "enter_code" item; a duplicate makes
 * singleOrNull return null, giving false.
 */
fun SettingsUIDescriptor.allowsPromoSubmit(): Boolean =
    sections.singleOrNull { it.id == "promo" }?.items
        ?.singleOrNull { it.id == "enter_code" }
        ?.let { it.template == SettingsUITemplate.PromoEntry && it.action is SettingsUIAction.SubmitPromo } == true

/**
 * A second "subscription" section makes singleOrNull return null, so every URL is refused.
 */
fun SettingsUIDescriptor.allowsPaymentUrl(url: String): Boolean =
    sections.singleOrNull { it.id == "subscription" }?.items
        ?.any { it.template == SettingsUITemplate.RenewalPrice && (it.action as? SettingsUIAction.ExecUrl)?.url == url } == true

fun SettingsUIDescriptor.allowsFamilyMutation(action: SettingsUIAction): Boolean {
    // Only the four family mutations can pass; CopyFamilyCode returns false even when an item
    // offers it.
    if (action !in setOf(
            SettingsUIAction.EnableFamily,
            SettingsUIAction.DisableFamily,
            SettingsUIAction.SubmitFamilyCode,
            SettingsUIAction.LeaveFamily,
        )) return false
    return sections.asSequence().flatMap { it.items.asSequence() }.any { it.action == action }
}
