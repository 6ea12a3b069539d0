/*
 * Sends JSON HTTP requests to one of two backend routes and moves to the other route when the
 * first attempt hits an I/O failure or a gateway status. Both post and get hold a mutex and pass a
 * per-route attempt lambda to request, which calls execute on the remembered route and, if needed,
 * on the other one. The remembered route is shared state: a failover that gets any HTTP response
 * makes that route the starting point for later calls, and the mutex keeps calls from interleaving
 * with that switch.
 */
package com.jalvevan.android.data

import java.io.BufferedReader
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class BackendTransport {
    private val routeMutex = Mutex()
    private var currentRoute: BackendRoute = BackendRoute.Primary

    suspend fun post(path: String, jsonBody: String): BackendTransportResult = routeMutex.withLock {
        request { route -> execute(route, "POST", path, jsonBody) }
    }

    /**
     * The path is built from the route on each attempt, so the failover attempt can use a
     * different path than the first one.
     */
    suspend fun get(path: (BackendRoute) -> String): BackendTransportResult = routeMutex.withLock {
        request { route -> execute(route, "GET", path(route), null) }
    }

    // Retries once on the other route after a network failure or a gateway error.
    private suspend fun request(attempt: suspend (BackendRoute) -> Attempt): BackendTransportResult {
        val first = currentRoute
        val firstAttempt = attempt(first)
        // Any other status, including 4xx and 500, is returned at once without a retry.
        if (firstAttempt is Attempt.Response && firstAttempt.code !in FAILOVER_HTTP_CODES) {
            return BackendTransportResult.Response(firstAttempt.toResponse(first, usedFailover = false))
        }
        val second = other(first)
        val secondAttempt = attempt(second)
        return if (secondAttempt is Attempt.Response) {
            // The route switches on any response, even another gateway status; for example,
            // primary 503 then fallback 504 returns 504 with usedFailover true, and later calls
            // start on the fallback.
            currentRoute = second
            BackendTransportResult.Response(secondAttempt.toResponse(second, usedFailover = true))
        } else {
            // A gateway status from the first attempt is dropped here, and the remembered route
            // stays as it was.
            BackendTransportResult.NetworkError
        }
    }

    private fun Attempt.Response.toResponse(route: BackendRoute, usedFailover: Boolean) =
        BackendResponse(code, body, usedFailover, route)

    private suspend fun execute(route: BackendRoute, method: String, path: String, body: String?): Attempt = withContext(Dispatchers.IO) {
        var connection: HttpURLConnection? = null
        try {
            val url = URL(route.baseUrl() + path)
            connection = (url.openConnection() as HttpURLConnection).apply {
                requestMethod = method
                // The fallback gets longer limits: 6 s to connect and 15 s to read, against 4 s
                // and 10 s.
                connectTimeout = if (route == BackendRoute.Primary) 4_000 else 6_000
                readTimeout = if (route == BackendRoute.Primary) 10_000 else 15_000
                setRequestProperty("Accept", "application/json")
                if (body != null) {
                    doOutput = true
                    setRequestProperty("Content-Type", "application/json")
                }
            }
            if (body != null) {
                connection.outputStream.bufferedWriter(Charsets.UTF_8).use { writer -> writer.write(body) }
            }
            val code = connection.responseCode
            // Non-2xx bodies come from errorStream, which can be null, so the body becomes an
            // empty string.
            val stream = if (code in 200..299) connection.inputStream else connection.errorStream
            val responseBody = stream?.bufferedReader(Charsets.UTF_8)?.use(BufferedReader::readText).orEmpty()
            Attempt.Response(code, responseBody)
        } catch (e: IOException) {
            Attempt.TransientFailure
        } finally {
            // The connection is closed in every case, including after an I/O failure.
            connection?.disconnect()
        }
    }

    private fun other(route: BackendRoute) =
        if (route == BackendRoute.Primary) BackendRoute.Fallback else BackendRoute.Primary

    fun BackendRoute.baseUrl(): String =
        if (this == BackendRoute.Primary) "https://primary.example" else "https://fallback.example:8443"

    private sealed interface Attempt {
        data class Response(val code: Int, val body: String) : Attempt
        data object TransientFailure : Attempt
    }

    companion object {
        private val FAILOVER_HTTP_CODES = setOf(502, 503, 504)
    }
}
