/*
 * Background health-probe limits in milliseconds; the recovery deadline is 60 × 60 × 1000 ms, one
 * hour, and confirming an active failure takes two attempts.
 */
package com.jalvevan.android.config

/** Предельные окна и параметры health-probe фонового проверяющего. */
object HealthCheckConfig {
    const val RECOVERY_DEADLINE_MS: Long = 60L * 60L * 1_000L
    const val DEFAULT_INTERVAL_MS: Long = 10_000L
    const val DEFAULT_TIMEOUT_MS: Int = 5_000
    const val DEFAULT_MAX_PARALLEL_HEALTH_PROBES: Int = 3
    const val DEFAULT_ACTIVE_FAILURE_CONFIRMATION_ATTEMPTS: Int = 2
}
