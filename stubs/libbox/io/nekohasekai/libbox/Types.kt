// Plain stand-in for the native sing-box libbox bindings, written for this project; not the real
// engine. It moves no packets.
package io.nekohasekai.libbox

/**
 * One platform network as the app describes it in getInterfaces.
 */
class NetworkInterface {
    var name: String? = null
    var index: Int = 0
    var mtu: Int = 0
    // 0 Wi-Fi, 1 cellular, 2 ethernet, 3 other
    var type: Int = 0
    var flags: Int = 0
    var metered: Boolean = false
    var addresses: StringIterator? = null
    var dnsServer: StringIterator? = null
}

interface NetworkInterfaceIterator {
    fun hasNext(): Boolean
    fun next(): NetworkInterface
}

interface StringIterator {
    fun len(): Int
    fun hasNext(): Boolean
    fun next(): String
}

// The types below only appear in signatures the app implements; the app never reads them.

class WIFIState

class ConnectionOwner

class Notification

interface LocalDNSTransport

class SystemProxyStatus
