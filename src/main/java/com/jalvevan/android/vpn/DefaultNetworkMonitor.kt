package com.jalvevan.android.vpn

import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import com.jalvevan.android.AVpnApplication
import io.nekohasekai.libbox.InterfaceUpdateListener
import java.net.NetworkInterface
import java.net.SocketException

/**
 * Tells the engine which interface carries the default network, so its own connections leave
 * through that interface rather than the tunnel. Connectivity callbacks and the engine's calls
 * arrive on different threads, so the state is kept under one lock; the listener is called
 * outside it, so an engine that calls back in can't deadlock.
 */
object DefaultNetworkMonitor {
    private val lock = Any()
    private var callback: ConnectivityManager.NetworkCallback? = null
    private var listener: InterfaceUpdateListener? = null
    private var network: Network? = null
    private var interfaceName: String? = null
    /** A network counts as metered until its capabilities say otherwise. */
    private var metered = true

    /** Starting twice keeps the one registration, since each tunnel start calls this. */
    fun start() {
        val networkCallback = synchronized(lock) {
            if (callback != null) return
            newCallback().also { callback = it }
        }
        AVpnApplication.connectivity.registerDefaultNetworkCallback(networkCallback)
    }

    fun stop() {
        val networkCallback = synchronized(lock) {
            network = null
            interfaceName = null
            metered = true
            callback.also { callback = null }
        } ?: return
        AVpnApplication.connectivity.unregisterNetworkCallback(networkCallback)
    }

    /** A listener set after the default network is known hears about it at once. */
    fun setListener(listener: InterfaceUpdateListener?) {
        synchronized(lock) { this.listener = listener }
        report()
    }

    private fun report() {
        val (target, name, expensive) = synchronized(lock) {
            Triple(listener ?: return, interfaceName ?: return, metered)
        }
        // An interface java.net can't see (yet) is reported with index -1, as the engine expects
        // for an unknown index.
        val index = try {
            NetworkInterface.getByName(name)?.index ?: -1
        } catch (e: SocketException) {
            -1
        }
        // Android has no notion of a constrained (low-data) interface.
        target.updateDefaultInterface(name, index, expensive, false)
    }

    private fun newCallback() = object : ConnectivityManager.NetworkCallback() {
        override fun onCapabilitiesChanged(network: Network, capabilities: NetworkCapabilities) {
            val changed = synchronized(lock) {
                val nowMetered = !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
                // A new default network drops the old name until its own link properties arrive,
                // so the old interface is never reported with the new network's metering.
                if (DefaultNetworkMonitor.network != network) interfaceName = null
                val differs = DefaultNetworkMonitor.network != network || metered != nowMetered
                DefaultNetworkMonitor.network = network
                metered = nowMetered
                differs
            }
            if (changed) report()
        }

        override fun onLinkPropertiesChanged(network: Network, linkProperties: LinkProperties) {
            val changed = synchronized(lock) {
                val name = linkProperties.interfaceName
                val differs = DefaultNetworkMonitor.network != network || interfaceName != name
                DefaultNetworkMonitor.network = network
                interfaceName = name
                differs
            }
            if (changed) report()
        }

        /**
         * Only the loss of the network being tracked clears it; the next default network arrives
         * through the callbacks above.
         */
        override fun onLost(network: Network) {
            synchronized(lock) {
                if (DefaultNetworkMonitor.network != network) return
                DefaultNetworkMonitor.network = null
                interfaceName = null
                metered = true
            }
        }
    }
}
