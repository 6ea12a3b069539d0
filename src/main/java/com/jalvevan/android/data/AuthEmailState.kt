/*
 * Validates and normalizes the email fields of an auth JSON payload. Both addresses are trimmed
 * and lowercased, and any malformed or inconsistent field makes the whole result null.
 */
package com.jalvevan.android.data

import org.json.JSONObject

internal data class AuthEmailState(
    val email: String?,
    val defaultEmail: String?,
    val emailIsDefault: Boolean
)

internal fun parseAuthEmailState(json: JSONObject): AuthEmailState? {
    /**
     * A present, non-null email that is not a string or is blank after trimming rejects the
     * payload, while an absent or null one gives a null email.
     */
    val email = optionalString(json, "email") ?: if (json.has("email") && !json.isNull("email")) return null else null
    val hasDefault = json.has("default_email") && !json.isNull("default_email")
    val hasDefaultMarker = json.has("email_is_default") && !json.isNull("email_is_default")
    if (!hasDefault && !hasDefaultMarker) {
        return AuthEmailState(email = email, defaultEmail = null, emailIsDefault = false)
    }
    /**
     * default_email and email_is_default must appear together.
     */
    if (!hasDefault || !hasDefaultMarker) return null
    val defaultEmail = optionalString(json, "default_email")?.takeIf { EMAIL_PATTERN.matches(it) } ?: return null
    val emailIsDefault = json.opt("email_is_default") as? Boolean ?: return null
    if (emailIsDefault != (email?.equals(defaultEmail, ignoreCase = true) == true)) return null
    return AuthEmailState(email = email, defaultEmail = defaultEmail, emailIsDefault = emailIsDefault)
}

private fun optionalString(json: JSONObject, name: String): String? {
    if (!json.has(name) || json.isNull(name)) return null
    return (json.opt(name) as? String)?.trim()?.lowercase()?.takeIf { it.isNotEmpty() }
}

internal val EMAIL_PATTERN = Regex("^[^\\s@]+@[^\\s@]+\\.[^\\s@]{2,}$")
