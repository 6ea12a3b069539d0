package com.jalvevan.android.probe

import com.jalvevan.android.config.ServerProbeConfig
import com.jalvevan.android.domain.VpnServer
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withTimeoutOrNull

/** Measures the visible servers in rounds while no tunnel is up. */
class ServerProbeController(
    val intervalMs: Long = ServerProbeConfig.DEFAULT_INTERVAL_MS,
    val timeoutMs: Int = ServerProbeConfig.DEFAULT_TIMEOUT_MS,
    val maxParallelProbes: Int = ServerProbeConfig.DEFAULT_MAX_PARALLEL_PROBES,
) {
    /**
     * Runs rounds until shouldContinue turns false. servers is read afresh each round, so hiding
     * or showing a server takes effect on the next one. Between rounds it waits the interval or
     * until an immediate request arrives; the caller pokes the channel to end that wait early,
     * also to make the loop notice that it should stop. The callbacks run in the caller's context.
     */
    suspend fun run(
        servers: () -> List<VpnServer>,
        shouldContinue: () -> Boolean,
        immediateRequests: ReceiveChannel<Unit>,
        onMeasuring: (Set<String>) -> Unit,
        onResult: (String, ServerProbeResult) -> Unit,
    ) {
        coroutineScope {
            while (shouldContinue()) {
                val batch = servers()
                if (batch.isNotEmpty()) {
                    onMeasuring(batch.map { it.key }.toSet())
                    probeBatch(this@ServerProbeController, batch, onResult)
                }
                if (!shouldContinue()) break
                withTimeoutOrNull(intervalMs) { receiveImmediateRequest(immediateRequests) }
            }
        }
    }

    /**
     * The permit covers only the measurement, so a slow result callback doesn't hold back the
     * next probe.
     */
    internal suspend fun probeServer(
        probeSemaphore: Semaphore,
        server: VpnServer,
        onResult: (String, ServerProbeResult) -> Unit,
    ) {
        val result = probeSemaphore.withPermit { measureTcpConnect(server, timeoutMs) }
        onResult(server.key, result)
    }
}
