package com.jalvevan.android.config

/** Контакты поддержки для сценариев обратной связи. */
object SupportConfig {
    /** Email для приёма обращений с платформы Android. */
    const val EMAIL: String = "helpdesk@contact.example"
}
