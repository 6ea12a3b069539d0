package com.jalvevan.android.data

internal enum class SettingsUITone {
    Neutral,
    Positive,
    Warning,
    Negative,
    Family,
}
