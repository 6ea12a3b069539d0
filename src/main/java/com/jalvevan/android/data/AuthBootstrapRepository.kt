/*
 * Gets the startup session from the backend: load posts device id, device type and build info to
 * /api/auth and turns the reply into a BootstrapResult. Transport failures and non-2xx codes
 * become NetworkError, while an unparsable body or any field that is present but invalid becomes
 * ProtocolError. parse checks fields in a fixed order, and its helpers return null both for an
 * absent field and a bad one, so each caller re-checks the raw key to tell them apart. The active
 * and no_access statuses differ mainly in whether a non-blank xray_uuid is required or forbidden.
 */
package com.jalvevan.android.data

import android.os.Build

import com.jalvevan.android.AVpnApplication
import com.jalvevan.android.domain.ServerPresentationOrder

import java.net.URI
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.time.format.DateTimeParseException

import kotlin.math.floor

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

class AuthBootstrapRepository(
    private val deviceIdentity: DeviceIdentityProvider = AVpnApplication.deviceIdentity,
    private val transport: BackendTransport = AVpnApplication.backendTransport,
    private val ipv4Enrichment: Ipv4EnrichmentProvider = AVpnApplication.ipv4Discovery,
) {
    suspend fun load(): BootstrapResult = withContext(Dispatchers.IO) {
        // Инициирует IPv4 enrichment до запроса /api/auth.
        ipv4Enrichment.ensureStarted()
        // An unavailable identity and an available one without a device id both end as
        // DebugConfigurationError, before any network call.
        val identity = deviceIdentity.get() as? DeviceIdentityProvider.Result.Available
            ?: return@withContext BootstrapResult.DebugConfigurationError
        val deviceId = identity.deviceId
            ?: return@withContext BootstrapResult.DebugConfigurationError
        // Build version and number are fixed literals; the IPv4 value is read after ensureStarted
        // and, when null, is left out of the body.
        val requestBody = buildAuthRequestBody(
            deviceId = deviceId,
            deviceType = currentDeviceType(),
            buildVersion = "2.10(15)",
            buildNumber = 15,
            enrichedIpv4 = ipv4Enrichment.currentIpv4(),
        )
        when (val transportResult = transport.post("/api/auth", requestBody)) {
            BackendTransportResult.NetworkError -> BootstrapResult.NetworkError
            is BackendTransportResult.Response -> {
                // A non-2xx reply is reported as NetworkError, the same as a transport failure,
                // not as ProtocolError.
                if (transportResult.value.code in 200..299) {
                    try {
                        // A body that is not a JSON object throws in the JSONObject constructor,
                        // and anything thrown inside parse is caught too, so both become
                        // ProtocolError.
                        parse(JSONObject(transportResult.value.body), deviceId)
                    } catch (_: Exception) {
                        BootstrapResult.ProtocolError
                    }
                } else {
                    BootstrapResult.NetworkError
                }
            }
        }
    }

    private fun currentDeviceType(): String {
        return DeviceModelCatalog.deviceType(
            manufacturer = Build.MANUFACTURER,
            model = Build.MODEL,
            androidRelease = Build.VERSION.RELEASE,
        )
    }

    private fun parse(json: JSONObject, deviceId: String): BootstrapResult {
        val status = json.optString("status").trim()
        // Only the exact trimmed statuses active and no_access pass, and the servers key must be
        // present even before its type is checked.
        if (status !in setOf("active", "no_access") || !json.has("servers")) return BootstrapResult.ProtocolError
        val serversArray = json.optJSONArray("servers") ?: return BootstrapResult.ProtocolError
        // A null mapping means the array was malformed; an empty list means it parsed but yielded
        // no servers.
        val rawServers = AuthServerMapper.parse(serversArray) ?: return BootstrapResult.ProtocolError
        // This check runs before expiry and the optional fields, so an empty list is reported as
        // NoSupportedServers even if later fields are bad.
        if (rawServers.isEmpty()) return BootstrapResult.NoSupportedServers
        val servers = ServerPresentationOrder.sort(
            servers = rawServers,
            policy = ServerPresentationOrder.Policy.Ordinary(deviceId),
        )
        val expiresAt = when (val parsed = parseExpiry(json)) {
            Expiry.Invalid -> return BootstrapResult.ProtocolError
            is Expiry.Valid -> parsed.value
        }
        // For example, a value of 0, 3.5 or "7" makes the helper return null while the key holds a
        // non-null value, so the reply is rejected; a missing key or JSON null yields null and is
        // accepted.
        val androidLatestVersionCode = optionalPositiveInt(json, "android_latest_version_code")
            ?: if (json.has("android_latest_version_code") && !json.isNull("android_latest_version_code")) {
                return BootstrapResult.ProtocolError
            } else {
                null
            }
        val androidBuildStatus = optionalBuildStatus(json, "build_status")
            ?: if (json.has("build_status") && !json.isNull("build_status")) {
                return BootstrapResult.ProtocolError
            } else {
                null
            }
        val androidApkUrl = optionalHttpsUrl(json, "apk_url")
            ?: if (json.has("apk_url") && !json.isNull("apk_url")) {
                return BootstrapResult.ProtocolError
            } else {
                null
            }
        val settingsUi = SettingsUIParser.parseAuthRoot(json)
        val emailState = parseAuthEmailState(json)
            ?: return BootstrapResult.ProtocolError
        // The else branch is unreachable after the status check at the top, but when must be
        // exhaustive over String.
        return when (status) {
            "active" -> {
                // A missing key gives an empty string here, so active without a uuid is a
                // ProtocolError.
                val uuid = json.optString("xray_uuid").trim()
                if (uuid.isBlank()) return BootstrapResult.ProtocolError
                BootstrapResult.Ready(
                    uuid = uuid,
                    servers = servers,
                    expiresAt = expiresAt,
                    email = emailState.email,
                    defaultEmail = emailState.defaultEmail,
                    emailIsDefault = emailState.emailIsDefault,
                    androidLatestVersionCode = androidLatestVersionCode,
                    buildStatus = androidBuildStatus,
                    apkUrl = androidApkUrl,
                    settingsUI = settingsUi,
                )
            }
            "no_access" -> {
                // The isNull check comes first so an explicit JSON null is accepted; any non-blank
                // uuid on a no_access reply is rejected.
                if (!json.isNull("xray_uuid") && json.optString("xray_uuid").trim().isNotEmpty()) {
                    return BootstrapResult.ProtocolError
                }
                BootstrapResult.NoAccess(
                    servers = servers,
                    email = emailState.email,
                    defaultEmail = emailState.defaultEmail,
                    emailIsDefault = emailState.emailIsDefault,
                    androidLatestVersionCode = androidLatestVersionCode,
                    buildStatus = androidBuildStatus,
                    apkUrl = androidApkUrl,
                    settingsUI = settingsUi,
                )
            }
            else -> BootstrapResult.ProtocolError
        }
    }

    private fun optionalPositiveInt(json: JSONObject, name: String): Int? {
        if (!json.has(name) || json.isNull(name)) return null
        val number = json.opt(name) as? Number ?: return null
        val value = number.toDouble()
        // Accepts only finite whole numbers from 1 to Int.MAX_VALUE: 42.0 becomes 42, while 2.5, 0
        // or -3 give null.
        if (!value.isFinite() || value != floor(value) || value < 1.0 || value > Int.MAX_VALUE.toDouble()) return null
        return value.toInt()
    }

    private fun optionalBuildStatus(json: JSONObject, name: String): AndroidBuildStatus? {
        if (!json.has(name) || json.isNull(name)) return null
        // Matching is exact and case-sensitive, so "Active" or a non-string value gives null,
        // which the caller treats as a protocol error.
        return when ((json.opt(name) as? String) ?: return null) {
            "active" -> AndroidBuildStatus.Active
            "inactive" -> AndroidBuildStatus.Inactive
            "expired" -> AndroidBuildStatus.Expired
            else -> null
        }
    }

    private fun optionalHttpsUrl(json: JSONObject, name: String): String? {
        if (!json.has(name) || json.isNull(name)) return null
        val raw = (json.opt(name) as? String)?.takeIf { it.isNotBlank() } ?: return null
        return try {
            val uri = URI(raw)
            // Requires an absolute https URI with a non-blank host and no user info; a malformed
            // string makes URI throw and also gives null.
            if (!uri.isAbsolute || !uri.scheme.equals("https", ignoreCase = true) || uri.host.isNullOrBlank() || uri.userInfo != null) null else uri.toString()
        } catch (_: Exception) {
            null
        }
    }

    private fun parseExpiry(json: JSONObject): Expiry {
        // isNull is true both for a missing key and for JSON null, so either means no expiry.
        if (json.isNull("expires_at")) return Expiry.Valid(null)
        val raw = json.optString("expires_at").trim()
        if (raw.isEmpty() || raw.equals("null", ignoreCase = true)) return Expiry.Valid(null)
        return try {
            // Only two shapes are accepted by length: 10 characters as yyyy-MM-dd, and 19 as
            // yyyy-MM-dd HH:mm:ss with the time dropped; any other length is Invalid without
            // parsing.
            val value = when (raw.length) {
                10 -> LocalDate.parse(raw, DateTimeFormatter.ISO_LOCAL_DATE)
                19 -> LocalDateTime.parse(raw, DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")).toLocalDate()
                else -> return Expiry.Invalid
            }
            Expiry.Valid(value)
        } catch (_: DateTimeParseException) {
            Expiry.Invalid
        }
    }

    /**
     * Keeps "no expiry" (Valid with null) apart from "malformed expiry" (Invalid), which a
     * nullable date alone could not express.
     */
    private sealed interface Expiry {
        data class Valid(val value: LocalDate?) : Expiry
        data object Invalid : Expiry
    }
}

/**
 * Builds the /api/auth JSON body with fixed platform and settings flags plus the given device and
 * build fields.
 */
fun buildAuthRequestBody(
    deviceId: String,
    deviceType: String,
    buildVersion: String,
    buildNumber: Int,
    enrichedIpv4: String?,
): String {
    val body = JSONObject()
        .put("device_id", deviceId)
        .put("device_type", deviceType)
        .put("build_version", buildVersion)
        .put("platform", "android")
        .put("build_number", buildNumber)
        .put("settingsUIAPI", true)
        .put("settings_schema_version", SETTINGS_UI_SCHEMA_VERSION)
    // The key is omitted entirely rather than sent as JSON null when no IPv4 is known.
    if (enrichedIpv4 != null) {
        body.put("enriched_ipv4", enrichedIpv4)
    }
    return body.toString()
}
