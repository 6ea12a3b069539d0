package com.jalvevan.android.data

/**
 * Fields are trimmed and lowercased by parseAuthEmailState; defaultEmail is null when no default
 * was sent.
 */
internal data class AuthEmailState(
    val email: String?,
    val defaultEmail: String?,
    val emailIsDefault: Boolean
)
