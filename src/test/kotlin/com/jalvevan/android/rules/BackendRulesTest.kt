/*
 * Exercises BackendTransport route failover, and how AuthBootstrapRepository, FamilyRepository and
 * PromoRepository map replies, all against BackendStandIn. Crafted replies come from answer(),
 * which makes the primary route return a fixed status and body. Those statuses never trigger
 * failover, so the healthy fallback is not asked. One transport is shared within a test, so the
 * route it remembers carries from call to call, and restoreRoutes undoes earlier failures.
 */
package com.jalvevan.android.rules

import android.provider.Settings
import com.jalvevan.android.DeviceHost
import com.jalvevan.android.backend.BackendStandIn
import com.jalvevan.android.backend.BackendStandIn.FALLBACK_PORT
import com.jalvevan.android.backend.BackendStandIn.PRIMARY_PORT
import com.jalvevan.android.backend.BackendStandIn.failRoute
import com.jalvevan.android.backend.BackendStandIn.restoreRoutes
import com.jalvevan.android.backend.RouteFailure
import com.jalvevan.android.data.*
import com.jalvevan.android.data.FamilyMutation.*
import com.jalvevan.android.data.FamilyMutationResult.ProtocolError
import com.jalvevan.android.data.PromoSubmitResult.*
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The data classes against the backend stand-in; crafted bodies come from a failed primary route. */
@RunWith(RobolectricTestRunner::class)
class BackendRulesTest {
    @get:Rule
    val device = DeviceHost()

    private val transport = BackendTransport()
    /**
     * Reports no IPv4 address and starts nothing, so bootstrap requests have no address to add.
     */
    private val noIpv4 = object : Ipv4EnrichmentProvider {
        override fun ensureStarted() = Unit
        override fun currentIpv4(): String? = null
    }

    /** A fresh transport starts on the primary route, which answers [body] with [code]. */
    private fun <T> answer(code: Int, body: String, call: suspend () -> T): T {
        // Callers pass only 200, 403, 409 or 500, none of which moves the transport to the
        // fallback.
        failRoute(PRIMARY_PORT, RouteFailure.Status(code, body))
        return runBlocking { call() }
    }

    /**
     * Renders a POST as code, route and failover flag, or NetworkError; a healthy route answers
     * this empty body with 400, which the asserts below treat as a real reply.
     */
    private fun post() = when (val result = runBlocking { transport.post("/api/auth/promo", "{}") }) {
        is BackendTransportResult.Response -> result.value.run { "$code $route failover=$usedFailover" }
        BackendTransportResult.NetworkError -> "NetworkError"
    }

    @Test
    fun transportFailsOverOnlyOnGatewayErrorsAndDrops() {
        var route = BackendRoute.Primary
        // Each failure kind runs twice: first from Primary to Fallback, then, with route flipped,
        // from Fallback back to Primary, so both directions are covered.
        for (failure in listOf(502, 503, 504).map { RouteFailure.Status(it) } + RouteFailure.Drop) {
            repeat(2) {
                val other = BackendRoute.entries.single { it != route }
                failRoute(if (route == BackendRoute.Primary) PRIMARY_PORT else FALLBACK_PORT, failure)
                assertEquals("$failure", "400 $other failover=true", post())
                // Restored before the second post, so that post shows where the transport now
                // starts rather than another failover.
                restoreRoutes()
                // Later calls start from the route that answered.
                assertEquals("400 $other failover=false", post())
                route = other
            }
        }
        // Other codes are the answer: the healthy fallback is not tried.
        for (code in listOf(404, 500)) {
            // After eight flips route is back on Primary, so these codes hit the route the
            // transport starts on.
            failRoute(PRIMARY_PORT, RouteFailure.Status(code))
            assertEquals("$code Primary failover=false", post())
        }
        failRoute(PRIMARY_PORT, RouteFailure.Status(503))
        failRoute(FALLBACK_PORT, RouteFailure.Drop)
        // The 503 moves the call to the fallback, which drops; with both routes failed the caller
        // gets NetworkError.
        assertEquals("NetworkError", post())
        restoreRoutes()
        // The failed call left the starting route on Primary.
        assertEquals("400 Primary failover=false", post())
    }

    @Test
    fun bootstrapAndServerMapperRejectMalformedAuthResponses() {
        val repository = AuthBootstrapRepository(transport = transport, ipv4Enrichment = noIpv4)
        // One server of each transport kind with every field set; the malformed cases below are
        // made by string replace, e.g. ":1," to ":0," sets the port to 0.
        val reality = """{"host":"h","port":1,"country":"DE","city":"c","public_key":"k","short_id":"s","sni":"n","fingerprint":"f"}"""
        val shadowTls = """{"host":"h","port":2,"country":"FI","city":"c","use_shadow_tls":true,"shadow_tls_password":"p","shadow_tls_handshake":"e"}"""
        fun servers(vararg items: String) = "servers" to JSONArray(items.joinToString(",", "[", "]"))
        // Starts from a valid active reply with both servers; a null value removes that key and
        // any other value sets it, so load("servers" to null) drops the list.
        fun load(vararg fields: Pair<String, Any?>): BootstrapResult {
            val json = JSONObject().put("status", "active").put("xray_uuid", "u").put("servers", JSONArray("[$reality,$shadowTls]"))
            fields.forEach { (key, value) -> if (value == null) json.remove(key) else json.put(key, value) }
            return answer(200, json.toString()) { repository.load() }
        }
        // A space-separated time is accepted and cut to its date, and a whole Double 15.0 becomes
        // the Int 15; the T form and the string "15" below are errors.
        val ready = load("expires_at" to "2030-01-02 10:00:00", "android_latest_version_code" to 15.0) as BootstrapResult.Ready
        assertEquals(LocalDate.of(2030, 1, 2) to 15, ready.expiresAt to ready.androidLatestVersionCode)
        // NoAccess needs xray_uuid set to JSON null; the same status with the uuid kept is a
        // ProtocolError below.
        assertTrue(load("status" to "no_access", "xray_uuid" to JSONObject.NULL) is BootstrapResult.NoAccess)
        assertEquals(BootstrapResult.NetworkError, answer(500, "{}") { repository.load() })
        // An empty list is its own result, unlike a list holding a malformed entry.
        assertEquals(BootstrapResult.NoSupportedServers, load(servers()))
        // Each case breaks one rule: non-JSON, a bad or padded status, no servers, an empty or
        // duplicate server, ports 0 and 65536, renamed keys, use_shadow_tls false, bad dates,
        // build_status, apk_url or version, a blank uuid, no_access with a uuid.
        val protocolErrors = listOf(
            answer(200, "no json") { repository.load() }, load("status" to "expired"), load("status" to " Active"),
            load("servers" to null), load(servers("{}")), load(servers(reality, reality.replace("c\"", "x\""))),
            load(servers(reality.replace(":1,", ":0,"))), load(servers(reality.replace(":1,", ":65536,"))),
            load(servers(reality.replace("sni", "x"))), load(servers(shadowTls.replace("handshake", "x"))),
            load(servers(shadowTls.replace("true", "false"))),
            load("expires_at" to "2030-01-02T10:00"), load("expires_at" to "2030-13-01"),
            load("build_status" to "beta"), load("apk_url" to "http://x.example/a.apk"),
            load("android_latest_version_code" to 0), load("android_latest_version_code" to "15"),
            load("xray_uuid" to " "), load("status" to "no_access"),
        )
        assertEquals(List(protocolErrors.size) { BootstrapResult.ProtocolError }, protocolErrors)
        // No ANDROID_ID: nothing is sent.
        Settings.Secure.putString(device.application.contentResolver, Settings.Secure.ANDROID_ID, null)
        val noIdentity = AuthBootstrapRepository(DeviceIdentityProvider.create(device.application), transport, noIpv4)
        assertEquals(BootstrapResult.DebugConfigurationError, runBlocking { noIdentity.load() })
    }

    @Test
    fun familyResponsesMustMatchTheMutationExactly() {
        val repository = FamilyRepository(transport = transport)
        // Every mutation submits ABCD2345; ok builds a success body whose family_ref_id is present
        // only when ref is given.
        fun mutate(mutation: FamilyMutation, code: Int, body: String) = answer(code, body) { repository.mutate(mutation, "ABCD2345") }
        fun ok(role: String, ref: String? = null) =
            """{"ok":true,"family_role":"$role",${ref?.let { "\"family_ref_id\":\"$it\"," }.orEmpty()}"refresh_auth":true}"""
        // Enable succeeds only when the reply echoes the submitted code exactly; the lowercase,
        // hyphenated and missing refs below fail.
        assertEquals(FamilyMutationResult.Success, mutate(Enable, 200, ok("root", "ABCD2345")))
        assertEquals(FamilyMutationResult.Success, mutate(Join, 200, ok("child")))
        assertEquals(
            FamilyMutationResult.Rejected(FamilyMutationError.FamilyLimitReached),
            mutate(Join, 409, """{"ok":false,"error":"family_limit_reached"}"""),
        )
        // Each reply breaks one rule: a changed or missing ref, a ref on Disable, role child after
        // Leave, refresh_auth false, an array, an unknown error, ok true with an error, or an
        // extra key.
        for ((mutation, body) in listOf(
            Enable to ok("root", "abcd2345"), Enable to ok("root", "ABCD-2345"), Enable to ok("root"),
            Disable to ok("classic", "ABCD2345"), Leave to ok("child"), Join to ok("child").replace("true}", "false}"),
            Join to "[]", Join to """{"ok":false,"error":"nope"}""", Join to """{"ok":true,"error":"family_inactive"}""",
            Join to """{"ok":false,"error":"family_inactive","x":1}""",
        )) assertEquals(body, ProtocolError, mutate(mutation, if ("error" in body) 403 else 200, body))
        assertEquals(ProtocolError, runBlocking { repository.mutate(Join, null) })
    }

    @Test
    fun promoRepliesMapToTheirResults() {
        val repository = PromoRepository(transport = transport)
        fun submit(code: Int, body: String) = answer(code, body) { repository.submit("AB2C") }
        // Known error codes map to their own results, while an unknown one falls to NetworkError,
        // as does a non-JSON body.
        mapOf(
            "invalid_promo" to InvalidPromo, "already_used" to AlreadyUsed, "self_referral" to SelfReferral,
            "no_active_access" to NoActiveAccess, "other" to NetworkError,
        ).forEach { (error, result) -> assertEquals(error, result, submit(409, """{"error":"$error"}""")) }
        assertEquals(NetworkError, submit(200, "<html>"))
        // A flag under another key is not the one the repository reads.
        assertEquals(NetworkError, submit(200, """{"ok":true,"days_added":7}"""))
        // The stand-in's success reply carries the flag where the repository reads it.
        restoreRoutes()
        // With routes restored, BackendStandIn's own flow runs: this device is made paid and
        // redeems a code belonging to another device id.
        BackendStandIn.makePaid(device.deviceId!!)
        val code = BackendStandIn.promoCodeOf("peer-device")
        assertEquals(Success(BackendStandIn.PROMO_DAYS), runBlocking { repository.submit(code) })
    }
}
