package com.jalvevan.android.data

/**
 * Declares a provider that is started and then reports its current IPv4 address, which may be
 * null.
 */
interface Ipv4EnrichmentProvider {
    fun ensureStarted()
    fun currentIpv4(): String?
}
