package com.jalvevan.android.vpn

import com.jalvevan.android.config.HealthCheckConfig

/** Timing and parallelism of the health checks that run while the tunnel is up. */
class HealthCheckController(
    val intervalMs: Long = HealthCheckConfig.DEFAULT_INTERVAL_MS,
    val timeoutMs: Int = HealthCheckConfig.DEFAULT_TIMEOUT_MS,
    val maxParallelProbes: Int = HealthCheckConfig.DEFAULT_MAX_PARALLEL_HEALTH_PROBES,
)
