/*
 * Derives one device ID when the provider is created by reading the Android ID from secure
 * settings, normalizing it, and hashing it with a fixed namespace and prefix into a version 5
 * UUID. The result is computed once in create and kept, so get returns the same value for the
 * instance's lifetime. A missing, blank or known-bad Android ID gives Unavailable.
 */
package com.jalvevan.android.data

import android.content.Context
import android.provider.Settings
import java.nio.ByteBuffer
import java.security.MessageDigest
import java.util.Locale
import java.util.UUID
import kotlin.text.Charsets

/**
 * Provides a stable Android device identity.
 *
 * One installation-scoped UUID is derived from the Android SSAID with a
 * fixed embedded namespace.
 */
class DeviceIdentityProvider private constructor(
    private val value: Result
) {
    sealed interface Result {
        data class Available(val deviceId: String) : Result
        data object Unavailable : Result
    }

    fun get(): Result = value

    companion object {
        private val ORDINARY_ID_NAMESPACE: UUID =
            UUID.fromString("a30851f8-0f34-5c4d-984a-b85575ab0f8f")

        private const val NAME_PREFIX = "com.jalvevan.android:ordinary-device-id:v1:"
        /**
         * The raw value is trimmed and lowercased before this comparison, so this constant must
         * stay lowercase.
         */
        private const val BROKEN_ANDROID_ID = "9774d56d682e549c"

        fun create(context: Context): DeviceIdentityProvider =
            DeviceIdentityProvider(ordinaryIdentity(context))

        private fun adminIdentity(): Result {
            val deviceId = "".trim().ifEmpty { null }
            return deviceId?.let(Result::Available) ?: Result.Unavailable
        }

        private fun ordinaryIdentity(context: Context): Result {
            val raw = Settings.Secure.getString(
                context.contentResolver,
                Settings.Secure.ANDROID_ID
            )?.trim()?.lowercase(Locale.ROOT)
            if (raw.isNullOrEmpty() || raw == BROKEN_ANDROID_ID) {
                return Result.Unavailable
            }
            // Changing the namespace or the prefix changes every device's derived ID, since both
            // feed the hash.
            return Result.Available(uuidV5(ORDINARY_ID_NAMESPACE, NAME_PREFIX + raw).toString())
        }

        /** RFC 4122 name-based UUID v5 using SHA-1. */
        private fun uuidV5(namespace: UUID, name: String): UUID {
            // ByteBuffer is big-endian by default, so the namespace becomes 16 bytes with its high
            // half first.
            val namespaceBytes = ByteBuffer.allocate(16)
                .putLong(namespace.mostSignificantBits)
                .putLong(namespace.leastSignificantBits)
                .array()
            val digest = MessageDigest.getInstance("SHA-1")
                .digest(namespaceBytes + name.toByteArray(Charsets.UTF_8))
            // Keeps the low nibble and sets the high nibble to 5, marking the UUID as version 5.
            digest[6] = ((digest[6].toInt() and 0x0f) or 0x50).toByte()
            // Keeps the low six bits and sets the top two to 10, the variant bits.
            digest[8] = ((digest[8].toInt() and 0x3f) or 0x80).toByte()
            // Only the first 16 of the 20 SHA-1 bytes are used; the two long reads give the high
            // half, then the low half.
            val bytes = ByteBuffer.wrap(digest, 0, 16)
            return UUID(bytes.long, bytes.long)
        }
    }
}
