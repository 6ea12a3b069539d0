package com.jalvevan.android.probe

/** Latest measurement of one server, shared by the disconnected probes and the health checks. */
sealed interface ServerProbeResult {
    /** A TCP connect succeeded; rttMs is the time the connect took. */
    data class Reachable(val rttMs: Int) : ServerProbeResult
    /** The connect failed or timed out. */
    data object Unavailable : ServerProbeResult
    data object Measuring : ServerProbeResult
}
