package com.jalvevan.android.vpn

import com.jalvevan.android.probe.ServerProbeResult
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withTimeoutOrNull

/**
 * The health-check loop of one connected generation. Each batch is counted before its results
 * arrive, because handleActiveHealthResult counts at most one failure per batch; failover
 * discovery is completed only after the whole batch, because it needs every fallback's result.
 * A result that arrives after the generation was superseded is dropped.
 */
internal suspend fun AVpnService.runHealthChecks(connectedGeneration: Long) {
    val controller = HealthCheckController()
    while (isCurrentHealthCheckGeneration(connectedGeneration)) {
        val servers = currentHealthCheckServers(connectedGeneration)
        val batchKeys = servers.map { it.key }.toSet()
        synchronized(AVpnService.healthDecisionLock) { healthCheckBatch += 1 }
        AVpnService.healthCheckListener?.invoke(HealthCheckUpdate.Measuring(batchKeys))
        coroutineScope {
            probeBatch(controller, servers) { key, result ->
                if (isCurrentHealthCheckGeneration(connectedGeneration)) {
                    storeHealthResult(key, result)
                    AVpnService.healthCheckListener?.invoke(HealthCheckUpdate.Result(key, result))
                    handleActiveHealthResult(connectedGeneration, key, result)
                }
            }
        }
        if (!isCurrentHealthCheckGeneration(connectedGeneration)) return
        completeFailoverDiscovery(connectedGeneration, batchKeys)
        // Failover discovery and a return to the foreground poke the channel, so their batch
        // starts at once instead of after the interval.
        withTimeoutOrNull(controller.intervalMs) { healthCheckImmediateRequests.awaitImmediateRequest() }
    }
}

/** Stored before the decision runs, so reachableFallback already sees this result. */
private fun storeHealthResult(key: String, result: ServerProbeResult) {
    synchronized(AVpnService.healthCheckResultsLock) {
        AVpnService.healthCheckResults = AVpnService.healthCheckResults + (key to result)
    }
}
