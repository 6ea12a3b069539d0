/*
 * Turns a JSON array of server entries into VpnServer values, and any bad entry makes the whole
 * list null. Each entry picks a ShadowTls or a Reality transport through use_shadow_tls, and each
 * server is keyed by host and port.
 */
package com.jalvevan.android.data

import com.jalvevan.android.domain.VpnServer
import com.jalvevan.android.domain.VpnTransport

import org.json.JSONArray
import org.json.JSONObject

internal object AuthServerMapper {
    private const val DEFAULT_REALITY_FLOW = "xtls-rprx-vision"

    fun parse(items: JSONArray): List<VpnServer>? {
        val servers = mutableListOf<VpnServer>()
        for (index in 0 until items.length()) {
            val item = items.optJSONObject(index) ?: return null
            val host = item.requiredString("host") ?: return null
            val port = item.optInt("port", -1)
            val country = item.requiredString("country") ?: return null
            val city = item.requiredString("city") ?: return null
            // A missing port reads as -1 and fails here, as do 0 and 65536.
            if (port !in 1..65535) {
                return null
            }
            val transport = if (item.optBoolean("use_shadow_tls", false)) {
                VpnTransport.ShadowTls(
                    password = item.requiredString("shadow_tls_password") ?: return null,
                    handshakeServer = item.requiredString("shadow_tls_handshake") ?: return null
                )
            } else {
                // Reality needs four non-blank fields, and a blank or missing flow falls back to
                // xtls-rprx-vision.
                VpnTransport.Reality(
                    publicKey = item.requiredString("public_key") ?: return null,
                    shortId = item.requiredString("short_id") ?: return null,
                    sni = item.requiredString("sni") ?: return null,
                    fingerprint = item.requiredString("fingerprint") ?: return null,
                    flow = item.optString("flow").trim().ifBlank { DEFAULT_REALITY_FLOW }
                )
            }
            servers += VpnServer(
                key = "$host:$port",
                host = host,
                port = port,
                transport = transport,
                country = country,
                city = city
            )
        }
        val result = servers.toList()
        // Two entries with the same host and port, such as two "h:443", reject the list.
        if (result.map { it.key }.toSet().size != result.size) return null
        return result
    }

    private fun JSONObject.requiredString(name: String): String? {
        // A missing key gives an empty string, so missing and whitespace-only values both yield
        // null, and surrounding whitespace is trimmed.
        return optString(name).trim().takeIf { it.isNotEmpty() }
    }
}
