package com.jalvevan.android.vpn

import com.jalvevan.android.domain.RoutingMode
import com.jalvevan.android.domain.VpnServer
import com.jalvevan.android.domain.VpnTransport
import org.json.JSONArray
import org.json.JSONObject

/** Builds the engine's configuration (sing-box JSON) for one server. */
object SingBoxConfig {
    private const val PROXY_TAG = "proxy"
    private const val DIRECT_TAG = "direct"
    private const val SHADOW_TLS_TAG = "shadowtls"
    private const val GEOIP_RU_TAG = "geoip-ru"

    /**
     * Small private ranges that home and mobile networks rarely use, so the tunnel's own
     * addresses don't collide with the LAN.
     */
    private const val TUN_INET4_ADDRESS = "172.19.0.1/30"
    private const val TUN_INET6_ADDRESS = "fdfe:dcba:9876::1/126"
    private const val TUN_MTU = 9000

    fun build(server: VpnServer, uuid: String, routingMode: RoutingMode, geoIpPath: String?): String {
        val outbounds = JSONArray()
        proxyOutbounds(server, uuid).forEach { outbounds.put(it) }
        outbounds.put(JSONObject().put("type", "direct").put("tag", DIRECT_TAG))
        return JSONObject()
            .put("inbounds", JSONArray().put(tunInbound()))
            .put("outbounds", outbounds)
            .put("route", route(routingMode, geoIpPath))
            .toString()
    }

    /**
     * auto_route makes the engine ask the platform for a tunnel that takes all traffic; strict_route
     * keeps traffic from slipping around it while routes change.
     */
    private fun tunInbound(): JSONObject = JSONObject()
        .put("type", "tun")
        .put("tag", "tun-in")
        .put("address", JSONArray().put(TUN_INET4_ADDRESS).put(TUN_INET6_ADDRESS))
        .put("mtu", TUN_MTU)
        .put("auto_route", true)
        .put("strict_route", true)
        .put("stack", "mixed")

    /** The outbound tagged proxy comes first; ShadowTLS adds the outbound it travels over. */
    private fun proxyOutbounds(server: VpnServer, uuid: String): List<JSONObject> =
        when (val transport = server.transport) {
            is VpnTransport.Reality -> listOf(
                vless(server, uuid)
                    .put("flow", transport.flow)
                    .put(
                        "tls",
                        JSONObject()
                            .put("enabled", true)
                            .put("server_name", transport.sni)
                            .put(
                                "utls",
                                JSONObject().put("enabled", true).put("fingerprint", transport.fingerprint),
                            )
                            .put(
                                "reality",
                                JSONObject()
                                    .put("enabled", true)
                                    .put("public_key", transport.publicKey)
                                    .put("short_id", transport.shortId),
                            ),
                    ),
            )

            // VLESS rides inside the ShadowTLS connection, which is the one that dials the
            // server; the handshake server is the name the TLS handshake shows.
            is VpnTransport.ShadowTls -> listOf(
                vless(server, uuid).put("detour", SHADOW_TLS_TAG),
                JSONObject()
                    .put("type", "shadowtls")
                    .put("tag", SHADOW_TLS_TAG)
                    .put("server", server.host)
                    .put("server_port", server.port)
                    .put("version", 3)
                    .put("password", transport.password)
                    .put(
                        "tls",
                        JSONObject().put("enabled", true).put("server_name", transport.handshakeServer),
                    ),
            )
        }

    private fun vless(server: VpnServer, uuid: String): JSONObject = JSONObject()
        .put("type", "vless")
        .put("tag", PROXY_TAG)
        .put("server", server.host)
        .put("server_port", server.port)
        .put("uuid", uuid)

    /**
     * auto_detect_interface binds the engine's own connections to the default interface that
     * DefaultNetworkMonitor reports, so they don't loop back into the tunnel. DNS sent to the
     * tunnel's DNS address is sniffed and answered by the engine; sent on through the proxy it
     * would reach no server. LOCAL then sends Russian addresses direct and the rest through the
     * proxy. Without a rule-set file LOCAL falls back to FULL, which hides more traffic rather
     * than less.
     */
    private fun route(routingMode: RoutingMode, geoIpPath: String?): JSONObject {
        val rules = JSONArray()
            .put(JSONObject().put("action", "sniff"))
            .put(JSONObject().put("protocol", "dns").put("action", "hijack-dns"))
        val route = JSONObject()
            .put("rules", rules)
            .put("final", PROXY_TAG)
            .put("auto_detect_interface", true)
        if (routingMode == RoutingMode.LOCAL && geoIpPath != null) {
            route.put(
                "rule_set",
                JSONArray().put(
                    JSONObject()
                        .put("type", "local")
                        .put("tag", GEOIP_RU_TAG)
                        .put("format", "binary")
                        .put("path", geoIpPath),
                ),
            )
            rules.put(
                JSONObject()
                    .put("rule_set", GEOIP_RU_TAG)
                    .put("action", "route")
                    .put("outbound", DIRECT_TAG),
            )
        }
        return route
    }
}
