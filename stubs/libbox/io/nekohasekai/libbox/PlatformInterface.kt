// Plain stand-in for the native sing-box libbox bindings, written for this project; not the real
// engine. It moves no packets.
package io.nekohasekai.libbox

/**
 * What the engine asks of the platform. Only the members the app implements are declared.
 */
interface PlatformInterface {
    fun openTun(options: TunOptions): Int
    fun usePlatformAutoDetectInterfaceControl(): Boolean
    fun autoDetectInterfaceControl(fd: Int)
    fun useProcFS(): Boolean
    fun startDefaultInterfaceMonitor(listener: InterfaceUpdateListener?)
    fun closeDefaultInterfaceMonitor(listener: InterfaceUpdateListener?)
    fun getInterfaces(): NetworkInterfaceIterator
    fun underNetworkExtension(): Boolean
    fun includeAllNetworks(): Boolean
    fun clearDNSCache()
    fun readWIFIState(): WIFIState?
    fun systemCertificates(): StringIterator
    fun findConnectionOwner(
        ipProtocol: Int,
        sourceAddress: String,
        sourcePort: Int,
        destinationAddress: String,
        destinationPort: Int,
    ): ConnectionOwner
    fun sendNotification(notification: Notification?)
    fun localDNSTransport(): LocalDNSTransport?
}

/**
 * The platform reports the default network's interface here while the monitor runs.
 */
interface InterfaceUpdateListener {
    fun updateDefaultInterface(
        interfaceName: String,
        interfaceIndex: Int,
        isExpensive: Boolean,
        isConstrained: Boolean,
    )
}
