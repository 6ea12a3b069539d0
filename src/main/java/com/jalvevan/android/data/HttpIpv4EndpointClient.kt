package com.jalvevan.android.data

import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.CancellationException
import kotlin.text.Charsets
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

class HttpIpv4EndpointClient : Ipv4EndpointClient {
    override suspend fun fetchIpv4(endpointUrl: String): String? = withContext(Dispatchers.IO) {
        var connection: HttpURLConnection? = null
        try {
            val url = URL(endpointUrl)
            connection = (url.openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                // Do not follow redirects away from the configured endpoint.
                instanceFollowRedirects = false
                // Keep responses out of the HTTP cache.
                useCaches = false
                connectTimeout = NETWORK_TIMEOUT_MILLIS
                readTimeout = NETWORK_TIMEOUT_MILLIS
                setRequestProperty("Accept", "application/json")
            }

            // Any non-2xx response preserves the existing "no IP displayed" path.
            val responseCode = connection.responseCode
            // With redirects disabled, 3xx responses also land here and give null.
            if (responseCode !in 200..299) return@withContext null

            // Enforce the bounded 4 KiB response limit by reading 512-byte chunks.
            val body = connection.inputStream.use { readBounded(it) } ?: return@withContext null
            parseIpv4Response(body)
        } catch (exception: CancellationException) {
            // Rethrow so coroutine cancellation propagates instead of being turned into a null
            // result by the catch below.
            throw exception
        } catch (_: Exception) {
            // All network, timeout, I/O, parsing, and bounded-reader errors preserve
            // the "no IP displayed" state. Do not log endpoint URL, response body,
            // or IP-bearing diagnostics.
            null
        } finally {
            // Runs on every path, including the early null returns.
            connection?.disconnect()
        }
    }

    internal fun parseIpv4Response(body: String): String? =
        try {
            val json = JSONObject(body)
            // A missing key, a JSON null, or a non-string value such as a number all yield null.
            json.opt("ipv4") as? String
        } catch (_: Exception) {
            null // malformed JSON → no IP displayed
        }

    private fun readBounded(stream: InputStream): String? {
        val output = ByteArrayOutputStream(MAX_RESPONSE_BYTES)
        val buffer = ByteArray(512)
        var totalBytes = 0
        while (true) {
            val bytesRead = stream.read(buffer)
            if (bytesRead < 0) {
                return output.toString(Charsets.UTF_8.name())
            }
            totalBytes += bytesRead
            // Checked before writing, so output never holds more than the limit. Eight full
            // 512-byte reads (4096 bytes) are accepted; one more byte returns null.
            if (totalBytes > MAX_RESPONSE_BYTES) {
                return null
            }
            output.write(buffer, 0, bytesRead)
        }
    }

    private companion object {
        const val NETWORK_TIMEOUT_MILLIS = 5_000
        const val MAX_RESPONSE_BYTES = 4_096
    }
}
