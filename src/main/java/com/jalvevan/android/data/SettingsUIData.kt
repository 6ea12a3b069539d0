/*
 * Declares a closed set of immutable value types, each holding only display text, or one tariff
 * choice, for a single kind of entry, with no logic of its own.
 */
package com.jalvevan.android.data

/**
 * Because the interface is sealed, a when over it can be exhaustive without an else branch, so
 * adding a variant breaks such expressions until they handle it.
 */
sealed interface SettingsUIData {
    data class Metric(
        val title: String,
        val detail: String?,
        val trailingValue: String?,
        val trailingCaption: String?,
    ) : SettingsUIData

    data class PromoEntry(
        val title: String,
        val placeholder: String,
        val buttonTitle: String,
    ) : SettingsUIData

    data class PromoShare(
        val title: String,
        val code: String,
        val body: String,
        val buttonTitle: String,
    ) : SettingsUIData

    /**
     * Same fields as Metric, but data class equality also compares the type, so a FamilyMetric
     * never equals a Metric with identical values.
     */
    data class FamilyMetric(
        val title: String,
        val detail: String?,
        val trailingValue: String?,
        val trailingCaption: String?,
    ) : SettingsUIData

    data class FamilyEntry(
        val title: String,
        val placeholder: String,
        val buttonTitle: String,
    ) : SettingsUIData

    data class FamilyShare(
        val title: String,
        val code: String,
        val body: String,
        val buttonTitle: String,
    ) : SettingsUIData

    data class RenewalPrice(
        val title: String,
        val detail: String?,
        val amount: String,
        val listAmount: String,
        val currency: String,
    ) : SettingsUIData

    data class Link(
        val title: String,
    ) : SettingsUIData

    data class FamilyAction(
        val title: String,
        val body: String,
        val buttonTitle: String,
    ) : SettingsUIData

    /**
     * Both amounts share one currency string.
     */
    data class TariffSelector(
        val title: String,
        val selected: SettingsUITariff,
        val classicTitle: String,
        val familyTitle: String,
        val classicAmount: String,
        val familyAmount: String,
        val currency: String,
        val confirmationTitle: String,
        val confirmationBody: String,
    ) : SettingsUIData

    /**
     * Carries no data, so one shared instance stands for every use.
     */
    data object QrCode : SettingsUIData
}
