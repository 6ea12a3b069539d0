// Plain stand-in for the native sing-box libbox bindings, written for this project; not the real
// engine. It moves no packets.
package io.nekohasekai.libbox

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class RoutePrefix(
    private val address: String,
    private val prefix: Int,
) {
    fun address(): String = address
    fun prefix(): Int = prefix
}

class RoutePrefixIterator(prefixes: List<RoutePrefix>) {
    private val iterator = prefixes.iterator()
    fun hasNext(): Boolean = iterator.hasNext()
    fun next(): RoutePrefix = iterator.next()
}

class StringBox(val value: String)

/**
 * The tun settings handed to openTun. Each read of [inet4Address] or [inet6Address] starts a new
 * iterator, as the engine's getters do, so the app can walk the list and still ask hasNext()
 * again afterwards.
 */
class TunOptions(
    val mtu: Int,
    val autoRoute: Boolean,
    private val inet4: List<RoutePrefix>,
    private val inet6: List<RoutePrefix>,
    val dnsServerAddress: StringBox,
) {
    val inet4Address: RoutePrefixIterator?
        get() = RoutePrefixIterator(inet4)
    val inet6Address: RoutePrefixIterator?
        get() = RoutePrefixIterator(inet6)
}

/**
 * Reads the tun inbound of a sing-box JSON config: "address" (one CIDR or a list), "mtu" and
 * "auto_route". The DNS server is the tun's first IPv4 address, falling back to the first IPv6
 * one. Like the engine, it fails on a config it cannot start.
 */
internal fun parseTunOptions(config: String): TunOptions {
    val root = try {
        JSONObject(config)
    } catch (e: JSONException) {
        throw IllegalArgumentException("decode config: ${e.message}", e)
    }
    val inbounds = root.optJSONArray("inbounds")
        ?: throw IllegalArgumentException("config has no inbounds")
    val tun = (0 until inbounds.length())
        .mapNotNull { inbounds.optJSONObject(it) }
        .firstOrNull { it.optString("type") == "tun" }
        ?: throw IllegalArgumentException("config has no tun inbound")
    val addresses = when (val raw = tun.opt("address")) {
        is JSONArray -> (0 until raw.length()).map { raw.getString(it) }
        is String -> listOf(raw)
        else -> emptyList()
    }
    require(addresses.isNotEmpty()) { "tun inbound has no address" }
    val (inet6, inet4) = addresses.map(::parsePrefix).partition { ':' in it.address() }
    val dns = (inet4.firstOrNull() ?: inet6.first()).address()
    return TunOptions(
        mtu = tun.optInt("mtu", 9000),
        autoRoute = tun.optBoolean("auto_route", false),
        inet4 = inet4,
        inet6 = inet6,
        dnsServerAddress = StringBox(dns),
    )
}

private fun parsePrefix(cidr: String): RoutePrefix {
    val slash = cidr.lastIndexOf('/')
    require(slash > 0) { "tun address without prefix: $cidr" }
    val address = cidr.substring(0, slash)
    val prefix = cidr.substring(slash + 1).toIntOrNull()
    val maxPrefix = if (':' in address) 128 else 32
    require(prefix != null && prefix in 0..maxPrefix) { "bad tun address prefix: $cidr" }
    return RoutePrefix(address, prefix)
}
