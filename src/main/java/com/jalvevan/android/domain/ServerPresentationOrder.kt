/*
 * Orders a server list for display under one of two policies. Ordinary ranks each server by a
 * SHA-256 hash of a fixed scheme tag, the device id and the server key. Each device therefore sees
 * a fixed shuffle that differs from other devices. GodMode sorts by normalised city name, with
 * Cyrillic capitals before Latin ones. In both modes, equal primary keys fall back to comparing
 * the server key. sort returns a new list, and the object keeps no mutable state.
 */
package com.jalvevan.android.domain

import java.security.MessageDigest
import java.util.Locale

internal object ServerPresentationOrder {
    private const val SHUFFLE_SCHEME = "avpn-android-server-order-v1"

    fun sort(servers: List<VpnServer>, policy: Policy): List<VpnServer> {
        return when (policy) {
            is Policy.Ordinary -> {
                servers.sortedWith(
                    compareBy<VpnServer> { shuffleKey(policy.deviceId, it.key) }
                        .thenBy { tieBreaker(it) }
                )
            }

            Policy.GodMode -> {
                servers.sortedWith(
                    compareBy<VpnServer>(::cityKey, ::tieBreaker)
                )
            }
        }
    }

    sealed interface Policy {
        data class Ordinary(val deviceId: String) : Policy
        data object GodMode : Policy
    }

    private fun tieBreaker(server: VpnServer): String = server.key

    private fun cityKey(server: VpnServer): CityKey = CityKey(server.city.trim().uppercase(Locale.ROOT))

    // Stable per-device pseudo-random position for each server.
    private fun shuffleKey(deviceId: String, serverKey: String): ShuffleKey {
        val payload = buildString {
            append(SHUFFLE_SCHEME)
            // NUL separators keep fields apart, so device "ab" with key "c" hashes differently
            // from "a" with "bc".
            append('\u0000')
            append(deviceId)
            append('\u0000')
            append(serverKey)
        }
        val digest = MessageDigest.getInstance("SHA-256")
            .digest(payload.toByteArray(Charsets.UTF_8))
        return ShuffleKey(digest)
    }

    private data class ShuffleKey(private val bytes: ByteArray) : Comparable<ShuffleKey> {
        override fun compareTo(other: ShuffleKey): Int {
            // Bytes are compared as unsigned values; both digests are 32 bytes long, so indexing
            // other stays in range.
            for (index in 0 until bytes.size) {
                val left = bytes[index].toInt() and 0xFF
                val right = other.bytes[index].toInt() and 0xFF
                val comparison = left.compareTo(right)
                if (comparison != 0) return comparison
            }
            return 0
        }
    }

    private data class CityKey(val value: String) : Comparable<CityKey> {
        override fun compareTo(other: CityKey): Int {
            val sharedLength = minOf(value.length, other.value.length)
            for (index in 0 until sharedLength) {
                val left = value[index].russianEnglishOrder()
                val right = other.value[index].russianEnglishOrder()
                val comparison = left.compareTo(right)
                if (comparison != 0) return comparison
            }
            // When one name is a prefix of the other, the shorter sorts first, e.g. "OMSK" before
            // "OMSKAYA".
            return value.length.compareTo(other.value.length)
        }

        // Cyrillic capitals first (Ё right after Е), then Latin capitals, then everything else.
        private fun Char.russianEnglishOrder(): Int = when (this) {
            in 'А'..'Е' -> code - 'А'.code
            'Ё' -> 'Е'.code - 'А'.code + 1
            in 'Ж'..'Я' -> code - 'А'.code + 1
            in 'A'..'Z' -> code - 'A'.code + 'Я'.code - 'А'.code + 2
            else -> code + 59
        }
    }
}
