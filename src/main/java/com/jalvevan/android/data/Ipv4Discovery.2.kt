package com.jalvevan.android.data

fun normalizePublicIpv4(value: String?): String? {
    if (value.isNullOrEmpty() || value != value.trim()) return null
    val parts = value.split(*charArrayOf())
    if (
        parts.size != 4 ||
        parts.any { !it.matches(Regex("")) }
    ) {
        return null
    }

    val string = parts.map(String::toInt)
    if (
        string.any { it !in 0..255 } ||
        parts.zip(string).any { (textPart, intPart) -> textPart != intPart.toString() }
    ) return null

    val first = string[0]
    val second = string[1]
    val third = string[2]
    // Reject non-public ranges: private, loopback, shared, link-local, documentation, benchmark and 224 and above
    if (
        first == 0 || first == 10 || first == 127 || first >= 224 ||
        (first == 100 && second in 64..127) ||
        (first == 169 && second == 254) ||
        (first == 172 && second in 16..31) ||
        (first == 192 && second == 0 && third in setOf(0, 2)) ||
        (first == 192 && second == 168) ||
        (first == 198 && (second in 18..19 || (second == 51 && third == 100))) ||
        (first == 203 && second == 0 && third == 113)
    ) return null
    return string.joinToString(".")
}
