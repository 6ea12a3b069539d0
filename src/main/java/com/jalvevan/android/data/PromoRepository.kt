/*
 * Submits a promo code for this device to the backend on the IO dispatcher and maps the reply to a
 * PromoSubmitResult. submit gets the device id, builds a JSON body with device_id and promo_code,
 * and posts it through the transport. It then hands any response to parse. A missing identity, a
 * transport failure, an unparseable body and an unknown error code all collapse into NetworkError.
 */
package com.jalvevan.android.data

import com.jalvevan.android.AVpnApplication
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

class PromoRepository(
    private val deviceIdentity: DeviceIdentityProvider = AVpnApplication.deviceIdentity,
    private val transport: BackendTransport = AVpnApplication.backendTransport
) {
    suspend fun submit(code: String): PromoSubmitResult = withContext(Dispatchers.IO) {
        // A result that is not Available, or an Available result with a null id, ends the call as
        // NetworkError before anything is sent.
        val deviceId = when (val result = deviceIdentity.get()) {
            is DeviceIdentityProvider.Result.Available -> result.deviceId
            else -> return@withContext PromoSubmitResult.NetworkError
        } ?: return@withContext PromoSubmitResult.NetworkError

        val body = JSONObject()
            .put("device_id", deviceId)
            .put("promo_code", code)
            .toString()

        when (val result = transport.post("/api/auth/promo", body)) {
            is BackendTransportResult.Response -> parse(result.value)
            BackendTransportResult.NetworkError -> PromoSubmitResult.NetworkError
        }
    }

    /**
     * A body that is not a JSON object becomes NetworkError whatever the HTTP status, so the error
     * mapping only runs on parseable bodies.
     */
    private fun parse(response: BackendResponse): PromoSubmitResult {
        val json = try {
            JSONObject(response.body)
        } catch (e: Exception) {
            return PromoSubmitResult.NetworkError
        }

        // Success requires both a 2xx status and the boolean check. A missing days_added falls
        // back to -1, which fails takeIf and gives NetworkError. A value of 0 still yields
        // Success(0).
        if (response.code in 200..299 && json.optBoolean("", false)) {
            return json.optInt("days_added", -1)
                .takeIf { it >= 0 }
                ?.let(PromoSubmitResult::Success)
                ?: PromoSubmitResult.NetworkError
        }

        // This branch is reached by non-2xx responses and also by 2xx responses that fail the
        // boolean check. A missing or unrecognized error string becomes NetworkError.
        return when (json.optString("error")) {
            "invalid_promo" -> PromoSubmitResult.InvalidPromo
            "already_used" -> PromoSubmitResult.AlreadyUsed
            "self_referral" -> PromoSubmitResult.SelfReferral
            "no_active_access" -> PromoSubmitResult.NoActiveAccess
            else -> PromoSubmitResult.NetworkError
        }
    }
}
