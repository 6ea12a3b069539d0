package com.jalvevan.android

import kotlinx.coroutines.delay

/**
 * Retries refreshAuth every 5 s while recovery is needed. Without immediate, it waits 5 s first.
 */
internal suspend fun AppViewModel.updateBootstrapRecovery(immediate: Boolean) {
    if (!immediate) delay(5_000)
    while (shouldRecoverBootstrap()) {
        refreshAuth(AppViewModel.RefreshReason.Recovery)
        // Waits for the refresh to finish so the next check sees its result.
        authJob?.join()
        if (!shouldRecoverBootstrap()) return
        delay(5_000)
    }
}
