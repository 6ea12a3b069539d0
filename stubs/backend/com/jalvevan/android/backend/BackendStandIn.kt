// The test-side handle on the plain stand-in for the VPN provider's sign-in and billing backend (not
// the real backend). It answers every device UNPAID (no_access); only test code may make a device
// paid, through this object. The launcher never does.
package com.jalvevan.android.backend

import java.lang.reflect.InvocationTargetException
import java.time.LocalDate
import org.json.JSONObject
import org.junit.Test

/** How a backend port misbehaves until [BackendStandIn.restoreRoutes] or [BackendStandIn.reset]. */
sealed interface RouteFailure {
    /** Every request on the port gets this answer, e.g. 502/503/504 (BackendTransport fails over). */
    data class Status(val code: Int, val body: String = """{"error":"unavailable"}""") : RouteFailure

    /** The connection is closed before any answer, as a dead route would. */
    data object Drop : RouteFailure
}

data class BackendRequest(
    val port: Int,
    val method: String,
    val path: String,
    val body: String,
)

data class BackendServer(
    /** host:port, the app's VpnServer.key. */
    val key: String,
    val host: String,
    val port: Int,
    val country: String,
    val city: String,
    val shadowTls: Boolean,
)

data class BackendDevice(
    val deviceId: String,
    /** "classic", "root" or "child". */
    val role: String,
    /** The device's own payment; null when unpaid. */
    val paidUntil: LocalDate?,
    /** What /api/auth reports: own payment, or the family root's for a child. */
    val accessUntil: LocalDate?,
    val promoCode: String,
    val promoUses: Int,
    val usedPromo: Boolean,
    val email: String?,
    val defaultEmail: String,
    val familyCode: String?,
)

object BackendStandIn {
    /** https://primary.example */
    const val PRIMARY_PORT = BackendCore.PRIMARY_PORT

    /** https://fallback.example:8443, also https://backend.example:8443 (IPv4 discovery). */
    const val FALLBACK_PORT = BackendCore.FALLBACK_PORT

    /** Days a successful promo code adds. */
    const val PROMO_DAYS = DeviceBook.PROMO_DAYS

    /**
     * Robolectric loads test classes once per sandbox, but the ports and the backend state are
     * per JVM: the core is taken from the class loader outside the sandboxes (JUnit is never
     * loaded by a sandbox), so every sandbox talks to the same running instance.
     */
    private val core: Any by lazy {
        val outside = Test::class.java.classLoader ?: ClassLoader.getSystemClassLoader()
        Class.forName(BackendCore::class.java.name, true, outside).getMethod("shared").invoke(null)!!
    }

    private fun call(name: String, vararg args: Any?): Any? {
        val method = core.javaClass.methods.single { it.name == name && it.parameterCount == args.size }
        return try {
            method.invoke(core, *args)
        } catch (e: InvocationTargetException) {
            throw e.targetException
        }
    }

    /** Starts the listeners once per JVM; later calls do nothing. */
    fun start() {
        core
    }

    /** Forgets every device, route failure, build setting and logged request. */
    fun reset() {
        call("reset")
    }

    /** The servers that /api/auth lists, in file order (stubs/backend/backend-servers.json). */
    val servers: List<BackendServer> by lazy {
        val config = JSONObject(call("serverConfig") as String)
        val items = config.getJSONArray("servers")
        (0 until items.length()).map { index ->
            val item = items.getJSONObject(index)
            BackendServer(
                key = "${item.getString("host")}:${item.getInt("port")}",
                host = item.getString("host"),
                port = item.getInt("port"),
                country = item.getString("country"),
                city = item.getString("city"),
                shadowTls = item.optBoolean("use_shadow_tls", false),
            )
        }
    }

    /** The one listed server that nothing listens on: probes see it unavailable. */
    val closedServer: BackendServer by lazy {
        val key = JSONObject(call("serverConfig") as String).getString("closed_server")
        servers.single { it.key == key }
    }

    /** The listed server [key] refuses connects, as one gone down, until [openServer] or [reset]. */
    fun closeServer(key: String) {
        call("closeServer", servers.single { it.key == key }.port)
    }

    fun openServer(key: String) {
        call("openServer", servers.single { it.key == key }.port)
    }

    /** The device gets status "active" with this expiry (a past date gives an expired one). */
    fun makePaid(deviceId: String, expiresAt: LocalDate = LocalDate.now().plusDays(30)) {
        call("makePaid", deviceId, expiresAt)
    }

    fun makeUnpaid(deviceId: String) {
        call("makeUnpaid", deviceId)
    }

    /** The device's own 4-character promo code (the device is registered if new). */
    fun promoCodeOf(deviceId: String): String = call("promoCodeOf", deviceId) as String

    /** Makes the device a paid family root; returns its canonical 8-character family code. */
    fun makeFamilyRoot(deviceId: String, expiresAt: LocalDate = LocalDate.now().plusDays(30)): String =
        call("makeFamilyRoot", deviceId, expiresAt) as String

    /** Puts the device into the family of [rootDeviceId] (made by [makeFamilyRoot]). */
    fun makeFamilyChild(deviceId: String, rootDeviceId: String) {
        call("makeFamilyChild", deviceId, rootDeviceId)
    }

    /**
     * A device starts with its default (placeholder) email, which makes the app ask for an email
     * before payment; a different one, or null, does not.
     */
    fun setEmail(deviceId: String, email: String?) {
        call("setEmail", deviceId, email)
    }

    /** By default latest = the caller's build_number and status "active". */
    fun setAndroidBuild(latestVersionCode: Int, buildStatus: String = "active") {
        call("setAndroidBuild", latestVersionCode, buildStatus)
    }

    fun device(deviceId: String): BackendDevice? {
        @Suppress("UNCHECKED_CAST")
        val map = call("device", deviceId) as Map<String, Any?>? ?: return null
        return BackendDevice(
            deviceId = map["deviceId"] as String,
            role = map["role"] as String,
            paidUntil = map["paidUntil"] as LocalDate?,
            accessUntil = map["accessUntil"] as LocalDate?,
            promoCode = map["promoCode"] as String,
            promoUses = map["promoUses"] as Int,
            usedPromo = map["usedPromo"] as Boolean,
            email = map["email"] as String?,
            defaultEmail = map["defaultEmail"] as String,
            familyCode = map["familyCode"] as String?,
        )
    }

    /** [port] is [PRIMARY_PORT] or [FALLBACK_PORT]. */
    fun failRoute(port: Int, failure: RouteFailure) {
        when (failure) {
            is RouteFailure.Status -> call("failRoute", port, failure.code, failure.body)
            RouteFailure.Drop -> call("dropRoute", port)
        }
    }

    fun restoreRoutes() {
        call("restoreRoute", PRIMARY_PORT)
        call("restoreRoute", FALLBACK_PORT)
    }

    /** Every request received since the last [reset], oldest first (failed routes included). */
    fun requests(): List<BackendRequest> {
        @Suppress("UNCHECKED_CAST")
        val items = call("requests") as List<Map<String, Any>>
        return items.map {
            BackendRequest(it["port"] as Int, it["method"] as String, it["path"] as String, it["body"] as String)
        }
    }
}
