package com.jalvevan.android.probe

import com.jalvevan.android.domain.VpnServer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.sync.Semaphore

/**
 * Probes every server of the batch concurrently, with at most
 * [ServerProbeController.maxParallelProbes] probes running at a time,
 * and waits until all of them have finished.
 */
internal suspend fun CoroutineScope.probeBatch(
    controller: ServerProbeController,
    batch: List<VpnServer>,
    onResult: (String, ServerProbeResult) -> Unit,
) {
    // Fresh per call, so the limit counts only this batch; maxParallelProbes below one makes
    // construction throw.
    val semaphore = Semaphore(controller.maxParallelProbes)
    // An empty batch returns at once.
    batch.map { server ->
        async {
            controller.probeServer(
                probeSemaphore = semaphore,
                server = server,
                onResult = onResult,
            )
        }
    }.awaitAll()
}
