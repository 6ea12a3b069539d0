/*
 * Suspends until one signal arrives; a closed channel makes receive throw.
 */
package com.jalvevan.android.vpn

import kotlinx.coroutines.channels.ReceiveChannel

suspend fun ReceiveChannel<Unit>.awaitImmediateRequest() {
    receive()
}
