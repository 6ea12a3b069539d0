/*
 * Sends this device's family mutations to the backend and strictly checks each reply. It also
 * provides helpers for eight-character family codes. mutate resolves the device id, builds a JSON
 * body and posts it to the mutation's endpoint on the IO dispatcher. It then passes any response
 * to parse, which maps it to a FamilyMutationResult. A reply of the wrong shape becomes
 * ProtocolError rather than an exception. The code helpers share one alphabet: normalizeFamilyCode
 * yields the undashed canonical form, formatFamilyCode adds the display dash, and
 * formatFamilyCodeInput reshapes partial typing.
 */
package com.jalvevan.android.data

import com.jalvevan.android.AVpnApplication
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

class FamilyRepository(
    private val deviceIdentity: DeviceIdentityProvider = AVpnApplication.deviceIdentity,
    private val transport: BackendTransport = AVpnApplication.backendTransport,
) {
    suspend fun mutate(mutation: FamilyMutation, familyCode: String? = null): FamilyMutationResult = withContext(Dispatchers.IO) {
        // Without an available device id, no request is sent and the result is ProtocolError.
        val identity = (deviceIdentity.get() as? DeviceIdentityProvider.Result.Available)?.deviceId
            ?: return@withContext FamilyMutationResult.ProtocolError
        // Only Join carries a code, and the code is sent exactly as the caller passed it. Other
        // mutations send only device_id.
        if (mutation == FamilyMutation.Join && familyCode == null) {
            return@withContext FamilyMutationResult.ProtocolError
        }
        val payload = JSONObject().apply {
            put("device_id", identity)
            if (mutation == FamilyMutation.Join) {
                put("family_code", familyCode)
            }
        }.toString()
        when (val response = transport.post(mutation.endpoint, payload)) {
            BackendTransportResult.NetworkError -> FamilyMutationResult.NetworkError
            is BackendTransportResult.Response -> parse(mutation, response.value)
        }
    }

    private fun parse(mutation: FamilyMutation, response: BackendResponse): FamilyMutationResult {
        // The length cap is checked before JSON parsing, so an oversized body is never parsed.
        if (response.body.length > MAX_RESPONSE_LENGTH) {
            return FamilyMutationResult.ProtocolError
        }
        val json = try {
            JSONObject(response.body)
        } catch (_: Exception) {
            return FamilyMutationResult.ProtocolError
        }
        // Responses must carry exactly the expected set of keys.
        val keys = json.keys().asSequence().toSet()

        // A 2xx reply needs exactly the expected keys. For example, an Enable reply that lacks
        // family_ref_id, or a Join reply that adds one, is a ProtocolError.
        if (response.code in 200..299) {
            val expectedKeys = if (mutation == FamilyMutation.Enable) {
                setOf("ok", "family_role", "family_ref_id", "refresh_auth")
            } else {
                setOf("ok", "family_role", "refresh_auth")
            }
            if (keys != expectedKeys || json.opt("ok") != true || json.opt("refresh_auth") != true) {
                return FamilyMutationResult.ProtocolError
            }
            val role = json.opt("family_role") as? String ?: return FamilyMutationResult.ProtocolError
            // The server must report the role that mutation.expectedRole defines for this
            // operation.
            if (role != mutation.expectedRole) {
                return FamilyMutationResult.ProtocolError
            }
            if (mutation == FamilyMutation.Enable) {
                val reference = json.opt("family_ref_id") as? String
                    ?: return FamilyMutationResult.ProtocolError
                // family_ref_id must already be canonical. For example, "ABCD-EFGH" normalizes to
                // "ABCDEFGH" and so fails, and an invalid value normalizes to null and fails too.
                if (normalizeFamilyCode(reference) != reference) {
                    return FamilyMutationResult.ProtocolError
                }
            }
            return FamilyMutationResult.Success
        }

        // Any non-2xx reply must be exactly {ok: false, error: "<string>"}. If fromWire yields
        // null for the string, the result is ProtocolError.
        if (keys != setOf("ok", "error") || json.opt("ok") != false) {
            return FamilyMutationResult.ProtocolError
        }
        return json.opt("error")
            ?.let { it as? String }
            ?.let(FamilyMutationError::fromWire)
            ?.let { FamilyMutationResult.Rejected(it) }
            ?: FamilyMutationResult.ProtocolError
    }

    private companion object {
        const val MAX_RESPONSE_LENGTH = 4096
    }
}

/**
 * Nine allows four characters, a dash and four more.
 */
private const val MAX_FAMILY_INPUT_LENGTH = 9

// Omits 0, 1, I and O.
private val FAMILY_CODE_REGEX = Regex("^[ABCDEFGHJKLMNPQRSTUVWXYZ23456789]{8}$")
private val FORMATTED_FAMILY_CODE_REGEX = Regex("^[ABCDEFGHJKLMNPQRSTUVWXYZ23456789]{4}-[ABCDEFGHJKLMNPQRSTUVWXYZ23456789]{4}$")

fun normalizeFamilyCode(raw: String): String? {
    var normalized = raw.trim().uppercase()
    when {
        FAMILY_CODE_REGEX.matches(normalized) -> Unit
        // Drops the dash at index 4 to reach the undashed form.
        FORMATTED_FAMILY_CODE_REGEX.matches(normalized) -> normalized = normalized.removeRange(4, 5)
        else -> return null
    }
    return normalized.takeIf { FAMILY_CODE_REGEX.matches(it) }
}

fun formatFamilyCode(canonical: String): String {
    // For example, "ABCDEFGH" becomes "ABCD-EFGH", while a non-canonical value is returned
    // unchanged.
    return if (FAMILY_CODE_REGEX.matches(canonical)) {
        "${canonical.take(4)}-${canonical.drop(4)}"
    } else {
        canonical
    }
}

fun formatFamilyCodeInput(raw: String): String {
    // Uppercases the input and keeps at most nine characters. Undashed input longer than four gets
    // a dash, so "abcde" becomes "ABCD-E". Any other input is returned uppercased and truncated.
    val bounded = raw.uppercase().take(MAX_FAMILY_INPUT_LENGTH)
    return when {
        Regex("^[ABCDEFGHJKLMNPQRSTUVWXYZ23456789]{0,8}$").matches(bounded) ->
            if (bounded.length > 4) "${bounded.take(4)}-${bounded.drop(4)}" else bounded
        Regex("^[ABCDEFGHJKLMNPQRSTUVWXYZ23456789]{0,4}-[ABCDEFGHJKLMNPQRSTUVWXYZ23456789]{0,4}$").matches(bounded) -> bounded
        else -> bounded
    }
}
