package com.jalvevan.android.data

internal enum class BackendRoute {
    Primary,
    Fallback
}
