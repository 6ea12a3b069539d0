/*
 * Card templates for settings items, each tied to a versioned wire string.
 */
package com.jalvevan.android.data

enum class SettingsUITemplate(val wire: String) {
    Metric("m_c_v1"),
    RenewalPrice("r_p_c_v1"),
    PromoShare("p_s_c_v1"),
    PromoEntry("p_e_c_v1"),
    QrCode("q_r_c_v1"),
    Link("l_c_v1"),
    TariffSelector("t_s_c_v1"),
    FamilyEntry("f_e_c_v1"),
    FamilyShare("f_s_c_v1"),
    FamilyMetric("f_m_c_v1"),
    FamilyAction("f_a_c_v1");

    companion object {
        /**
         * Exact, case-sensitive match on the wire value; unknown templates come back as null.
         */
        fun fromWire(value: String): SettingsUITemplate? = entries.firstOrNull { it.wire == value }
    }
}
