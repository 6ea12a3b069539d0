package com.jalvevan.android.data

import java.util.Locale

private const val MAX_FAMILY_INPUT_LENGTH = 9

// Omits 0, 1, I and O.
private val FAMILY_CODE_REGEX = Regex("^[ABCDEFGHJKLMNPQRSTUVWXYZ23456789]{8}$")
private val FORMATTED_FAMILY_CODE_REGEX = Regex("^[ABCDEFGHJKLMNPQRSTUVWXYZ23456789]{4}-[ABCDEFGHJKLMNPQRSTUVWXYZ23456789]{4}$")

/**
 * " abcd-2345 " and "ABCD2345" both give "ABCD2345"; any other shape gives null.
 */
fun normalizeFamilyCode(raw: String): String? {
    var normalized = raw.trim().uppercase()
    when {
        FAMILY_CODE_REGEX.matches(normalized) -> Unit
        // Drops the dash at index 4.
        FORMATTED_FAMILY_CODE_REGEX.matches(normalized) -> normalized = normalized.removeRange(4, 5)
        else -> return null
    }
    return normalized.takeIf { FAMILY_CODE_REGEX.matches(it) }
}

/**
 * Input that is not canonical is returned unchanged.
 */
fun formatFamilyCode(canonical: String): String {
    return if (FAMILY_CODE_REGEX.matches(canonical)) {
        "${canonical.take(4)}-${canonical.drop(4)}"
    } else {
        canonical
    }
}

/**
 * Formats text as it is typed, e.g. "abcd23" becomes "ABCD-23". Input is cut to 9 characters, the
 * length of a formatted code.
 */
fun formatFamilyCodeInput(raw: String): String {
    val bounded = raw.uppercase().take(MAX_FAMILY_INPUT_LENGTH)
    return when {
        Regex("^[ABCDEFGHJKLMNPQRSTUVWXYZ23456789]{0,8}$").matches(bounded) ->
            if (bounded.length > 4) "${bounded.take(4)}-${bounded.drop(4)}" else bounded
        Regex("^[ABCDEFGHJKLMNPQRSTUVWXYZ23456789]{0,4}-[ABCDEFGHJKLMNPQRSTUVWXYZ23456789]{0,4}$").matches(bounded) -> bounded
        else -> bounded
    }
}
