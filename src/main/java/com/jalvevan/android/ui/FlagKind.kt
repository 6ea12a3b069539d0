/*
 * Lists flag kinds as plain constants with no attached data; combined names such as
 * MOSCOW_TO_GERMANY are their own values, not pairs of other entries.
 */
package com.jalvevan.android.ui

enum class FlagKind {
    GERMANY,
    FRANCE,
    NETHERLANDS,
    FINLAND,
    UNITED_STATES,
    RUSSIA,
    POLAND,
    ITALY,
    BELGIUM,
    ARMENIA,
    SPAIN,
    CZECHIA,
    SWITZERLAND,
    GREECE,
    GEORGIA,
    UNITED_KINGDOM,
    SINGAPORE,
    KAZAKHSTAN,
    BELARUS,
    TURKEY,
    MOSCOW_TO_GERMANY,
    MOSCOW_TO_FRANCE,
    MOSCOW_TO_NETHERLANDS,
    ARKAD,
    MOSCOW_TO_ARKAD,
    EUROPE,
}
