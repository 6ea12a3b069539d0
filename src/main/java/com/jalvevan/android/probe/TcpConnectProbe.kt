package com.jalvevan.android.probe

import com.jalvevan.android.domain.VpnServer
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The one measurement behind both the disconnected probes and the service's health checks: a
 * plain TCP connect to the server's host:port. The socket is closed at once; only reaching the
 * port counts, no protocol is spoken.
 */
internal suspend fun measureTcpConnect(server: VpnServer, timeoutMs: Int): ServerProbeResult =
    withContext(Dispatchers.IO) {
        // The name is resolved before the clock starts, so the RTT covers the connect alone; an
        // unresolved name makes connect throw UnknownHostException.
        val address = InetSocketAddress(server.host, server.port)
        try {
            Socket().use { socket ->
                val startedNs = System.nanoTime()
                socket.connect(address, timeoutMs)
                val rttMs = (System.nanoTime() - startedNs) / 1_000_000L
                ServerProbeResult.Reachable(rttMs.toInt())
            }
        } catch (e: IOException) {
            // Refused, unreachable and timed out (SocketTimeoutException) all read the same.
            ServerProbeResult.Unavailable
        }
    }
