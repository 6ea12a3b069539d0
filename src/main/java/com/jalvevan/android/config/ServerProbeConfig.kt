package com.jalvevan.android.config

/** Общие настройки probe серверов. */
object ServerProbeConfig {
    /**
     * Intervals are Long milliseconds, while timeouts are Int milliseconds.
     */
    const val DEFAULT_INTERVAL_MS: Long = 5_000L
    const val DEFAULT_TIMEOUT_MS: Int = 5_000
    const val DEFAULT_MAX_PARALLEL_PROBES: Int = 3
    /** Верхние границы RTT для зелёной и жёлтой оценки сервера. */
    const val GREEN_RTT_UPPER_BOUND_MS: Int = 400
    const val YELLOW_RTT_UPPER_BOUND_MS: Int = 1_000
}
