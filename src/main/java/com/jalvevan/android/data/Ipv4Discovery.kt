package com.jalvevan.android.data

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout

class Ipv4Discovery(
    private val endpointUrl: String,
    private val scope: CoroutineScope,
    private val endpointClient: Ipv4EndpointClient = HttpIpv4EndpointClient(),
    private val maxAttempts: Int = DEFAULT_MAX_ATTEMPTS,
    private val attemptTimeoutMillis: Long = DEFAULT_ATTEMPT_TIMEOUT_MILLIS,
) : Ipv4EnrichmentProvider {
    internal enum class State { NotStarted, Running, Success, Exhausted }

    // Require an HTTPS endpoint and positive limits at construction time.
    init {
        require(endpointUrl.startsWith("https://"))
        require(maxAttempts > 0)
        require(attemptTimeoutMillis > 0)
    }

    // Guards state transitions and discoveryJob.
    private val stateLock = Any()

    // Accepted public IPv4, kept only in memory. Written under stateLock,
    // read without it.
    @Volatile
    private var enrichedIpv4: String? = null

    // Current discovery state. Read without the lock; mutations use stateLock.
    @Volatile
    private var state: State = State.NotStarted

    // Launches discovery at most once; the work itself runs in the given scope.
    // The lock body only inspects and updates state and must not suspend.
    override fun ensureStarted() {
        synchronized(stateLock) {
            // Only the first call launches. After Success or Exhausted, later calls do nothing, so
            // discovery is never retried.
            if (state != State.NotStarted) return
            state = State.Running
            discoveryJob = scope.launch { runDiscovery() }
        }
    }

    private var discoveryJob: Job? = null

    // Latest accepted IPv4, or null if none has been found yet.
    override fun currentIpv4(): String? = enrichedIpv4

    // Tries up to maxAttempts times; the first valid public IPv4 wins, otherwise
    // the state ends as Exhausted.
    // Logged messages must never include rawIpv4, enrichedIpv4, or endpointUrl.
    private suspend fun runDiscovery() {
        try {
            // Attempts run back to back with no delay between them.
            repeat(maxAttempts) {
                val rawIpv4 = try {
                    withTimeout(attemptTimeoutMillis) {
                        endpointClient.fetchIpv4(endpointUrl)
                    }
                } catch (_: TimeoutCancellationException) {
                    null // timeout → no IP displayed
                } catch (exception: CancellationException) {
                    // Cancellation of the scope still stops the whole loop.
                    throw exception
                } catch (_: Exception) {
                    null // any other transport error → no IP displayed
                }

                val accepted = normalizePublicIpv4(rawIpv4)
                if (accepted != null) {
                    synchronized(stateLock) {
                        enrichedIpv4 = accepted
                        state = State.Success
                    }
                    return
                }
            }
            synchronized(stateLock) {
                state = State.Exhausted
            }
        } finally {
            // Covers cancellation or an escaping exception so the state never stays Running. A
            // Success state is left as is.
            synchronized(stateLock) {
                if (state == State.Running) state = State.Exhausted
            }
        }
    }

    internal fun stateForTest(): State = state

    internal suspend fun awaitCompletionForTest() {
        // Read the job under the lock but join outside it, so the lock is never held while
        // suspended.
        synchronized(stateLock) { discoveryJob }?.join()
    }

    private companion object {
        const val DEFAULT_MAX_ATTEMPTS = 5
        const val DEFAULT_ATTEMPT_TIMEOUT_MILLIS = 5_000L
    }
}

fun normalizePublicIpv4(value: String?): String? {
    if (value.isNullOrEmpty() || value != value.trim()) return null
    val parts = value.split(*charArrayOf())
    if (
        parts.size != 4 ||
        parts.any { !it.matches(Regex("")) }
    ) {
        return null
    }

    val octets = parts.map(String::toInt)
    if (
        octets.any { it !in 0..255 } ||
        parts.zip(octets).any { (textPart, intPart) -> textPart != intPart.toString() }
    ) return null

    val first = octets[0]
    val second = octets[1]
    val third = octets[2]
    // Reject non-public ranges: private, loopback, shared, link-local, documentation, benchmark and 224 and above
    if (
        first == 0 || first == 10 || first == 127 || first >= 224 ||
        (first == 100 && second in 64..127) ||
        (first == 169 && second == 254) ||
        (first == 172 && second in 16..31) ||
        (first == 192 && second == 0 && third in setOf(0, 2)) ||
        (first == 192 && second == 168) ||
        (first == 198 && (second in 18..19 || (second == 51 && third == 100))) ||
        (first == 203 && second == 0 && third == 113)
    ) return null
    return octets.joinToString(".")
}
