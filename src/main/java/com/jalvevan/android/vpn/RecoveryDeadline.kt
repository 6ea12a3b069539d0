package com.jalvevan.android.vpn

import android.os.SystemClock
import kotlinx.coroutines.delay

/** Waits until the recovery deadline and stops the tunnel if that recovery is still the current one. */
internal suspend fun AVpnService.awaitRecoveryDeadline(recovery: AVpnService.RecoveryState) {
    // Clamped at zero, so a passed deadline means no wait.
    val waitMs = (recovery.deadlineElapsedMs - SystemClock.elapsedRealtime()).coerceAtLeast(0L)
    delay(waitMs)
    // Identity check: a replaced recovery sends no stop.
    if (recoveryState === recovery) {
        commands.trySend(AVpnService.TunnelCommand.HealthStop(recovery.generation))
    }
}
