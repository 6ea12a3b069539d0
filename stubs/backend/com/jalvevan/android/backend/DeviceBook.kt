// Part of the plain stand-in for the VPN provider's sign-in and billing backend (test side, not the
// real backend): per-device state in memory, keyed by device_id, and the replies of the protocol
// that the app's data classes read.
package com.jalvevan.android.backend

import java.security.MessageDigest
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

internal enum class FamilyRole(val wire: String) {
    Classic("classic"),
    Root("root"),
    Child("child"),
}

internal class DeviceRecord(
    val id: String,
    val promoCode: String,
) {
    /** Null means unpaid. Only test code sets it (BackendStandIn), never a request. */
    var paidUntil: LocalDate? = null
    var role: FamilyRole = FamilyRole.Classic
    var familyCode: String? = null
    var familyRootId: String? = null
    var promoUses: Int = 0
    var usedPromo: Boolean = false
    val defaultEmail: String = "${id.filter(Char::isLetterOrDigit).take(12).lowercase()}@users.vendor.example"
    var email: String? = defaultEmail
}

internal class DeviceBook(
    private val servers: JSONArray,
) {
    private val devices = linkedMapOf<String, DeviceRecord>()
    private var latestVersionCode: Int? = null
    private var buildStatus: String = "active"

    @Synchronized
    fun reset() {
        devices.clear()
        latestVersionCode = null
        buildStatus = "active"
    }

    // --- /api/auth ---

    @Synchronized
    fun auth(request: JSONObject): Reply {
        val device = deviceOf(request) ?: return Reply(400, errorBody("invalid_device_id"))
        val expiry = accessExpiry(device)
        val json = JSONObject()
            .put("status", if (expiry != null) "active" else "no_access")
            .put("xray_uuid", if (expiry != null) xrayUuid(device.id) else JSONObject.NULL)
            .put("expires_at", expiry?.format(DateTimeFormatter.ISO_LOCAL_DATE) ?: JSONObject.NULL)
            .put("servers", JSONArray(servers.toString()))
            .put("email", device.email ?: JSONObject.NULL)
            .put("default_email", device.defaultEmail)
            // The app rejects a marker that disagrees with a case-insensitive comparison.
            .put("email_is_default", device.email.equals(device.defaultEmail, ignoreCase = true))
            // No newer build than the caller's unless a test says otherwise.
            .put("android_latest_version_code", latestVersionCode ?: request.optInt("build_number", 1).coerceAtLeast(1))
            .put("build_status", buildStatus)
            .put("apk_url", APK_URL)
            .put("settings_ui", settingsUi(device, expiry))
        return Reply(200, json)
    }

    // --- /api/auth/promo ---

    @Synchronized
    fun promo(request: JSONObject): Reply {
        val device = deviceOf(request) ?: return Reply(400, errorBody("invalid_device_id"))
        val code = (request.opt("promo_code") as? String)?.trim()?.uppercase().orEmpty()
        val owner = devices.values.firstOrNull { it.promoCode == code }
            ?: return Reply(404, errorBody("invalid_promo"))
        if (owner === device) return Reply(400, errorBody("self_referral"))
        if (device.usedPromo) return Reply(409, errorBody("already_used"))
        val paidUntil = device.paidUntil ?: return Reply(403, errorBody("no_active_access"))
        device.usedPromo = true
        device.paidUntil = maxOf(paidUntil, LocalDate.now()).plusDays(PROMO_DAYS.toLong())
        owner.promoUses += 1
        // PromoRepository reads its success flag under the key it names; the reply carries it
        // under that same key.
        return Reply(200, JSONObject().put("", true).put("days_added", PROMO_DAYS))
    }

    // --- /api/family/{enable,disable,join,leave} ---

    @Synchronized
    fun familyEnable(request: JSONObject): Reply {
        val device = deviceOf(request) ?: return familyRejected(400, "invalid_device_id")
        when (device.role) {
            FamilyRole.Root -> return familyRejected(409, "already_family_root")
            FamilyRole.Child -> return familyRejected(409, "already_family_child")
            FamilyRole.Classic -> Unit
        }
        if (device.paidUntil == null) return familyRejected(403, "family_access_not_convertible")
        val code = becomeRoot(device)
        return Reply(
            200,
            JSONObject().put("ok", true).put("family_role", FamilyRole.Root.wire)
                .put("family_ref_id", code).put("refresh_auth", true),
        )
    }

    @Synchronized
    fun familyDisable(request: JSONObject): Reply {
        val device = deviceOf(request) ?: return familyRejected(400, "invalid_device_id")
        if (device.role != FamilyRole.Root) return familyRejected(409, "not_family_root")
        // The children lose the shared access together with the family.
        childrenOf(device).forEach(::becomeClassic)
        becomeClassic(device)
        return familySuccess(FamilyRole.Classic)
    }

    @Synchronized
    fun familyJoin(request: JSONObject): Reply {
        val device = deviceOf(request) ?: return familyRejected(400, "invalid_device_id")
        val code = request.opt("family_code") as? String ?: return familyRejected(400, "invalid_json")
        when (device.role) {
            FamilyRole.Child -> return familyRejected(409, "already_family_child")
            FamilyRole.Root -> return if (code == device.familyCode) {
                familyRejected(409, "family_self_join_forbidden")
            } else {
                familyRejected(409, "already_family_root")
            }
            FamilyRole.Classic -> Unit
        }
        val root = devices.values.firstOrNull { it.role == FamilyRole.Root && it.familyCode == code }
            ?: return familyRejected(404, "family_code_invalid")
        if (root.paidUntil == null) return familyRejected(403, "family_inactive")
        if (childrenOf(root).size >= FAMILY_CHILD_LIMIT) return familyRejected(409, "family_limit_reached")
        device.role = FamilyRole.Child
        device.familyRootId = root.id
        return familySuccess(FamilyRole.Child)
    }

    @Synchronized
    fun familyLeave(request: JSONObject): Reply {
        val device = deviceOf(request) ?: return familyRejected(400, "invalid_device_id")
        if (device.role != FamilyRole.Child) return familyRejected(409, "not_family_child")
        becomeClassic(device)
        return familySuccess(FamilyRole.Classic)
    }

    // --- Test controls (through BackendCore) ---

    @Synchronized
    fun makePaid(deviceId: String, expiresAt: LocalDate) {
        device(deviceId).paidUntil = expiresAt
    }

    @Synchronized
    fun makeUnpaid(deviceId: String) {
        device(deviceId).paidUntil = null
    }

    @Synchronized
    fun promoCodeOf(deviceId: String): String = device(deviceId).promoCode

    @Synchronized
    fun makeFamilyRoot(deviceId: String, expiresAt: LocalDate): String {
        val device = device(deviceId)
        if (device.role == FamilyRole.Child) becomeClassic(device)
        device.paidUntil = expiresAt
        return device.familyCode ?: becomeRoot(device)
    }

    @Synchronized
    fun makeFamilyChild(deviceId: String, rootDeviceId: String) {
        val root = devices[rootDeviceId]
        require(root != null && root.role == FamilyRole.Root) { "$rootDeviceId is not a family root" }
        val device = device(deviceId)
        require(device.role != FamilyRole.Root) { "$deviceId is a family root" }
        device.role = FamilyRole.Child
        device.familyRootId = root.id
    }

    @Synchronized
    fun setEmail(deviceId: String, email: String?) {
        device(deviceId).email = email?.trim()?.lowercase()
    }

    @Synchronized
    fun setAndroidBuild(latestVersionCode: Int, buildStatus: String) {
        this.latestVersionCode = latestVersionCode
        this.buildStatus = buildStatus
    }

    @Synchronized
    fun snapshot(deviceId: String): Map<String, Any?>? = devices[deviceId]?.let { device ->
        mapOf(
            "deviceId" to device.id,
            "role" to device.role.wire,
            "paidUntil" to device.paidUntil,
            "accessUntil" to accessExpiry(device),
            "promoCode" to device.promoCode,
            "promoUses" to device.promoUses,
            "usedPromo" to device.usedPromo,
            "email" to device.email,
            "defaultEmail" to device.defaultEmail,
            "familyCode" to device.familyCode,
            "familyRootId" to device.familyRootId,
        )
    }

    // --- State helpers ---

    private fun deviceOf(request: JSONObject): DeviceRecord? =
        (request.opt("device_id") as? String)?.trim()?.takeIf { it.isNotEmpty() }?.let(::device)

    /** Devices appear on first sight, unpaid and classic, as a new install would. */
    private fun device(deviceId: String): DeviceRecord = devices.getOrPut(deviceId) {
        DeviceRecord(deviceId, uniqueCode("promo", deviceId, PROMO_CODE_LENGTH) { code -> devices.values.none { it.promoCode == code } })
    }

    /** A child's access is its root's; everyone else's is their own payment. */
    private fun accessExpiry(device: DeviceRecord): LocalDate? = when (device.role) {
        FamilyRole.Child -> devices[device.familyRootId]?.takeIf { it.role == FamilyRole.Root }?.paidUntil
        FamilyRole.Classic, FamilyRole.Root -> device.paidUntil
    }

    private fun childrenOf(root: DeviceRecord): List<DeviceRecord> =
        devices.values.filter { it.role == FamilyRole.Child && it.familyRootId == root.id }

    private fun becomeRoot(device: DeviceRecord): String {
        val code = uniqueCode("family", device.id, FAMILY_CODE_LENGTH) { code -> devices.values.none { it.familyCode == code } }
        device.role = FamilyRole.Root
        device.familyCode = code
        device.familyRootId = null
        return code
    }

    private fun becomeClassic(device: DeviceRecord) {
        device.role = FamilyRole.Classic
        device.familyCode = null
        device.familyRootId = null
    }

    private fun familySuccess(role: FamilyRole): Reply =
        Reply(200, JSONObject().put("ok", true).put("family_role", role.wire).put("refresh_auth", true))

    private fun familyRejected(status: Int, error: String): Reply = Reply(status, familyError(error))

    private fun settingsUi(device: DeviceRecord, expiry: LocalDate?): JSONObject = SettingsUiJson.build(
        role = device.role,
        ownPayment = device.paidUntil != null,
        accessUntil = expiry,
        promoCode = device.promoCode,
        promoUses = device.promoUses,
        familyCode = device.familyCode,
        familyDevices = if (device.role == FamilyRole.Root) childrenOf(device).size + 1 else 0,
        familyLimit = FAMILY_CHILD_LIMIT + 1,
    )

    private fun xrayUuid(deviceId: String): String =
        UUID.nameUUIDFromBytes("stand-in-xray:$deviceId".toByteArray(Charsets.UTF_8)).toString()

    companion object {
        const val PROMO_DAYS = 7
        const val FAMILY_CHILD_LIMIT = 4
        private const val PROMO_CODE_LENGTH = 4
        private const val FAMILY_CODE_LENGTH = 8
        private const val APK_URL = "https://main.vendor.example/download/avpn.apk"

        // The family alphabet (no 0, 1, I, O) suits promo codes too: a subset of [A-Z0-9].
        private const val CODE_ALPHABET = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"

        /** Deterministic per device, so a test run reads the same codes every time. */
        private fun uniqueCode(kind: String, deviceId: String, length: Int, isFree: (String) -> Boolean): String =
            generateSequence(0) { it + 1 }
                .map { attempt ->
                    val digest = MessageDigest.getInstance("SHA-256")
                        .digest("$kind:$deviceId:$attempt".toByteArray(Charsets.UTF_8))
                    buildString {
                        repeat(length) { i -> append(CODE_ALPHABET[(digest[i].toInt() and 0xFF) % CODE_ALPHABET.length]) }
                    }
                }
                .first(isFree)
    }
}
