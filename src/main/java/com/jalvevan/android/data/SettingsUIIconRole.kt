/*
 * Pairs each icon role with the lowercase string it uses on the wire and offers the reverse
 * lookup.
 */
package com.jalvevan.android.data

enum class SettingsUIIconRole(val wire: String) {
    SubscriptionStatus("subscription_status"),
    RenewalAdd("renewal_add"),
    PersonalDiscount("personal_discount"),
    PromoGift("promo_gift"),
    PromoUsers("promo_users"),
    PromoTicket("promo_ticket"),
    DownloadQr("download_qr"),
    TelegramChannel("telegram_channel"),
    SubscriptionTariff("subscription_tariff"),
    FamilyJoin("family_join"),
    FamilyCode("family_code"),
    FamilyDevices("family_devices"),
    FamilyLink("family_link"),
    FamilyLeave("family_leave");

    companion object {
        /**
         * Matches exactly, so an unknown or differently cased value such as "Renewal_add" yields
         * null rather than a role.
         */
        fun fromWire(value: String): SettingsUIIconRole? = entries.firstOrNull { it.wire == value }
    }
}
