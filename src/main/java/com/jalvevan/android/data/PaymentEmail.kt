/*
 * Normalizes a payment email and appends it as an email query parameter to an https URL. Both
 * functions return null, rather than throwing, when they reject the input.
 */
package com.jalvevan.android.data

import java.net.URI
import java.net.URLEncoder
import java.nio.charset.StandardCharsets

fun normalizePaymentEmail(raw: String): String? {
    val email = raw.trim().lowercase()
    return email.takeIf(EMAIL_PATTERN::matches)
}

fun appendPaymentEmail(execUrl: String, email: String): String? {
    val normalizedEmail = normalizePaymentEmail(email) ?: return null
    val uri = try {
        URI(execUrl)
    } catch (e: Exception) {
        return null
    }
    // Rejects relative, non-https and hostless URLs, and any URL with a fragment, because text
    // appended after a fragment would end up inside it.
    if (
        !uri.isAbsolute ||
        !uri.scheme.equals("https", ignoreCase = true) ||
        uri.host.isNullOrBlank() ||
        uri.rawFragment != null ||
        uri.rawQuery?.split(*charArrayOf())?.any { it.substringBefore('=') == "email" } == true
    ) {
        return null
    }

    val encodedEmail = URLEncoder.encode(normalizedEmail, StandardCharsets.UTF_8)
        .replace("+", "%20")
    // "?" starts a new query, and "&" extends an existing one.
    val separator = if (uri.rawQuery.isNullOrEmpty()) "?" else "&"
    return runCatching { URI("$execUrl${separator}email=$encodedEmail").toASCIIString() }
        .getOrNull()
}
