// Part of the plain stand-in for the VPN provider's sign-in and billing backend (test side, not the
// real backend): the server-driven settings descriptor (settings_ui, schema 2) for one device's
// state, in the shape that the app's SettingsUIParser accepts as Valid.
package com.jalvevan.android.backend

import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import org.json.JSONArray
import org.json.JSONObject

internal object SettingsUiJson {
    private const val SHOP = "https://main.vendor.example/buy"
    private const val LANDING_URL = "https://main.vendor.example/download"
    private const val TELEGRAM_URL = "https://t.me/avpn_news"
    private val DATE = DateTimeFormatter.ofPattern("dd.MM.yyyy")

    private class Price(val id: String, val title: String, val detail: String?, val amount: String, val listAmount: String)

    private val classicPrices = listOf(
        Price("renew_12", "12 месяцев", "Выгода 17%", "1990.00", "2388.00"),
        Price("renew_3", "3 месяца", "Выгода 8%", "549.00", "597.00"),
        Price("renew_1", "1 месяц", null, "199.00", "199.00"),
    )
    private val familyPrices = listOf(
        Price("renew_12", "12 месяцев", "Выгода 17%", "3490.00", "4188.00"),
        Price("renew_3", "3 месяца", "Выгода 5%", "990.00", "1047.00"),
        Price("renew_1", "1 месяц", null, "349.00", "349.00"),
    )

    fun build(
        role: FamilyRole,
        ownPayment: Boolean,
        accessUntil: LocalDate?,
        promoCode: String,
        promoUses: Int,
        familyCode: String?,
        familyDevices: Int,
        familyLimit: Int,
    ): JSONObject = JSONObject()
        .put("schema_version", 2)
        .put(
            "sections",
            JSONArray()
                .put(subscription(role, ownPayment, accessUntil))
                .put(family(role, accessUntil, familyCode, familyDevices, familyLimit))
                .put(promo(promoCode, promoUses))
                .put(section("download", "Скачать приложение", item("landing_qr", "q_r_c_v1", "download_qr", "neutral", JSONObject(), openUrl(LANDING_URL))))
                .put(section("telegram", "Telegram", item("telegram_channel", "l_c_v1", "telegram_channel", "neutral", JSONObject().put("title", "Новости AVpn в Telegram"), openUrl(TELEGRAM_URL)))),
        )

    // Shapes the parser allows: [status] for a family member, who does not pay; otherwise status
    // and three renewals, with the tariff selector after status while the device has paid.
    private fun subscription(role: FamilyRole, ownPayment: Boolean, accessUntil: LocalDate?): JSONObject {
        val items = mutableListOf(status(role, accessUntil))
        if (role != FamilyRole.Child) {
            val tariff = if (role == FamilyRole.Root) "family" else "classic"
            if (ownPayment) items += tariffSelector(role)
            val prices = if (role == FamilyRole.Root) familyPrices else classicPrices
            prices.forEach { price ->
                items += item(
                    price.id, "r_p_c_v1", "renewal_add", "neutral",
                    JSONObject().put("title", price.title).put("detail", price.detail)
                        .put("amount", price.amount).put("list_amount", price.listAmount).put("currency", "RUB"),
                    JSONObject().put("type", "execURL").put("url", "$SHOP?plan=${tariff}_${price.id.removePrefix("renew_")}"),
                )
            }
        }
        return section("subscription", "Подписка", *items.toTypedArray())
    }

    private fun status(role: FamilyRole, accessUntil: LocalDate?): JSONObject {
        val today = LocalDate.now()
        val data = JSONObject()
        val tone = when {
            accessUntil == null -> {
                data.put("title", "Нет активной подписки").put("detail", "Оформите подписку, чтобы подключиться")
                "negative"
            }
            !accessUntil.isAfter(today) -> {
                data.put("title", "Подписка истекла").put("detail", "Закончилась ${accessUntil.format(DATE)}")
                "warning"
            }
            else -> {
                val title = if (role == FamilyRole.Child) "Семейная подписка активна" else "Подписка активна"
                data.put("title", title).put("detail", "До ${accessUntil.format(DATE)}")
                    .put("trailing_value", ChronoUnit.DAYS.between(today, accessUntil).toString())
                    .put("trailing_caption", "дн.")
                "positive"
            }
        }
        return item("status", "m_c_v1", "subscription_status", tone, data, JSONObject().put("type", "refresh_auth"))
    }

    // The action switches away from the selected tariff, as the parser demands.
    private fun tariffSelector(role: FamilyRole): JSONObject {
        val family = role == FamilyRole.Root
        return item(
            "tariff", "t_s_c_v1", "subscription_tariff", if (family) "family" else "neutral",
            JSONObject()
                .put("title", "Тариф")
                .put("selected", if (family) "family" else "classic")
                .put("classic_title", "Личный")
                .put("family_title", "Семейный")
                .put("classic_amount", "199.00")
                .put("family_amount", "349.00")
                .put("currency", "RUB")
                .put("confirmation_title", if (family) "Вернуться к личному тарифу?" else "Перейти на семейный тариф?")
                .put(
                    "confirmation_body",
                    if (family) "Участники семьи потеряют доступ к подписке." else "Вы сможете подключить до ${DeviceBook.FAMILY_CHILD_LIMIT} устройств близких по коду семьи.",
                ),
            JSONObject().put("type", if (family) "disable_family" else "enable_family"),
        )
    }

    private fun family(role: FamilyRole, accessUntil: LocalDate?, familyCode: String?, devices: Int, limit: Int): JSONObject = when (role) {
        FamilyRole.Classic -> section(
            "family", "Семья",
            item(
                "join_family", "f_e_c_v1", "family_join", "family",
                JSONObject().put("title", "Присоединиться к семье").put("placeholder", "XXXXXXXX").put("button_title", "Присоединиться"),
                JSONObject().put("type", "submit_family_code"),
            ),
        )
        FamilyRole.Root -> section(
            "family", "Семья",
            item(
                "family_code", "f_s_c_v1", "family_code", "family",
                JSONObject().put("title", "Код семьи").put("code", checkNotNull(familyCode))
                    .put("body", "Отправьте код близким: он подключит их устройства к вашей подписке")
                    .put("button_title", "Скопировать"),
                JSONObject().put("type", "copy_family_code"),
            ),
            item(
                "family_devices", "f_m_c_v1", "family_devices", "family",
                JSONObject().put("title", "Устройства в семье").put("trailing_value", "$devices из $limit"),
                null,
            ),
        )
        FamilyRole.Child -> section(
            "family", "Семья",
            item(
                "family_status", "f_m_c_v1", "family_link", "family",
                JSONObject().put("title", "Вы в семейной подписке")
                    .put("detail", accessUntil?.let { "Доступ до ${it.format(DATE)}" } ?: "Подписка семьи не активна"),
                null,
            ),
            item(
                "leave_family", "f_a_c_v1", "family_leave", "negative",
                JSONObject().put("title", "Выйти из семьи").put("body", "Устройство вернётся к личному тарифу").put("button_title", "Выйти"),
                JSONObject().put("type", "leave_family"),
            ),
        )
    }

    private fun promo(code: String, uses: Int): JSONObject = section(
        "promo", "Промо-код",
        item(
            "share_code", "p_s_c_v1", "promo_gift", "positive",
            JSONObject().put("title", "Ваш промо-код").put("code", code)
                .put("body", "Друг получит ${DeviceBook.PROMO_DAYS} дней подписки по вашему коду")
                .put("button_title", "Скопировать"),
            JSONObject().put("type", "copy_promo"),
        ),
        item(
            "uses_count", "m_c_v1", "promo_users", "neutral",
            JSONObject().put("title", "Использовали ваш код").put("trailing_value", uses.toString()),
            null,
        ),
        item(
            "enter_code", "p_e_c_v1", "promo_ticket", "neutral",
            JSONObject().put("title", "Ввести промо-код").put("placeholder", "XXXX").put("button_title", "Применить"),
            JSONObject().put("type", "submit_promo"),
        ),
    )

    private fun section(id: String, title: String, vararg items: JSONObject): JSONObject =
        JSONObject().put("id", id).put("title", title).put("items", JSONArray().apply { items.forEach { put(it) } })

    // "action" must be present even when there is none: JSON null, never a missing key.
    private fun item(id: String, template: String, icon: String, tone: String, data: JSONObject, action: JSONObject?): JSONObject =
        JSONObject()
            .put("id", id)
            .put("id_template", template)
            .put("icon_role", icon)
            .put("tone", tone)
            .put("data", data)
            .put("action", action ?: JSONObject.NULL)

    private fun openUrl(url: String): JSONObject = JSONObject().put("type", "openURL").put("url", url)
}
