/*
 * Tone values for the settings UI, with no wire string attached.
 */
package com.jalvevan.android.data

enum class SettingsUITone {
    Neutral,
    Positive,
    Warning,
    Negative,
    Family,
}
