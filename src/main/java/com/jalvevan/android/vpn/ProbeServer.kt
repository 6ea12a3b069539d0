package com.jalvevan.android.vpn

import com.jalvevan.android.domain.VpnServer
import com.jalvevan.android.probe.ServerProbeResult
import com.jalvevan.android.probe.measureTcpConnect
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

/**
 * One health probe: the same TCP connect the disconnected probes use. The app is excluded from
 * its own tunnel, so the connect goes over the underlying network, not through the proxy.
 */
internal suspend fun probeServer(
    semaphore: Semaphore,
    controller: HealthCheckController,
    server: VpnServer,
    onResult: (String, ServerProbeResult) -> Unit,
) {
    val result = semaphore.withPermit { measureTcpConnect(server, controller.timeoutMs) }
    onResult(server.key, result)
}
