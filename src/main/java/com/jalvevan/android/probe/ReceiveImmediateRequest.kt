package com.jalvevan.android.probe

import kotlinx.coroutines.channels.ReceiveChannel

/** Suspends until the next request for an immediate probe arrives. */
internal suspend fun receiveImmediateRequest(immediateRequests: ReceiveChannel<Unit>) {
    // Consumes exactly one request; throws once the channel is closed and empty.
    immediateRequests.receive()
}
