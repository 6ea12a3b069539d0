/*
 * Declares a suspending call that fetches an IPv4 address string from an endpoint URL, with null
 * as a possible result.
 */
package com.jalvevan.android.data

interface Ipv4EndpointClient {
    suspend fun fetchIpv4(endpointUrl: String): String?
}
