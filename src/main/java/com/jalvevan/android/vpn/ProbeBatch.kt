/*
 * Launches one async probe per server in the caller's scope, with all of them sharing one
 * semaphore, and waits for every probe to finish.
 */
package com.jalvevan.android.vpn

import com.jalvevan.android.domain.VpnServer
import com.jalvevan.android.probe.ServerProbeResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.sync.Semaphore

// Probes all servers of the batch concurrently, at most maxParallelProbes at a time.
suspend fun CoroutineScope.probeBatch(
    controller: HealthCheckController,
    batch: List<VpnServer>,
    onResult: (String, ServerProbeResult) -> Unit,
): List<Unit> {
    // The permit count must be positive, or the Semaphore constructor throws.
    val semaphore = Semaphore(controller.maxParallelProbes)
    // If any probe fails, awaitAll throws; an empty batch returns an empty list.
    return batch
        .map { server -> async { probeServer(semaphore, controller, server, onResult) } }
        .awaitAll()
}
