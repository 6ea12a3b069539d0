package com.jalvevan.android.vpn

import com.jalvevan.android.probe.ServerProbeResult

/** What the service's health checks tell the screen while the tunnel is up. */
sealed interface HealthCheckUpdate {
    /** A batch started; these servers show the measuring mark until their result arrives. */
    data class Measuring(val keys: Set<String>) : HealthCheckUpdate
    data class Result(val key: String, val result: ServerProbeResult) : HealthCheckUpdate
    /** True while a failure of the active server is being confirmed. */
    data class RecoveryPresentation(val confirming: Boolean) : HealthCheckUpdate
}
