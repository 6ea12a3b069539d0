// Plain stand-in for the native sing-box libbox bindings, written for this project; not the real
// engine. It moves no packets.
package io.nekohasekai.libbox

/**
 * What the engine asks of the app's service. Only the members the app implements are declared.
 */
interface CommandServerHandler {
    fun serviceReload()
    fun serviceStop()
    fun getSystemProxyStatus(): SystemProxyStatus
    fun setSystemProxyEnabled(enabled: Boolean)
    fun writeDebugMessage(message: String?)
}

class OverrideOptions

/**
 * Runs one "service" per config: the first start opens the tun through the platform and starts
 * the default-interface monitor, a reload while running only swaps the config. Calls are
 * serialized so that a close cannot slip between openTun and the monitor start.
 */
class CommandServer(
    // Kept like the engine keeps it; the stand-in never asks the app to reload or stop.
    private val handler: CommandServerHandler,
    private val platform: PlatformInterface,
) {
    private val lock = Any()
    private val listener = DefaultInterfaceListener()
    private var started = false
    private var closed = false
    private var running = false
    private var config: String? = null

    fun start() {
        synchronized(lock) {
            check(!closed) { "command server closed" }
            started = true
        }
    }

    // The stand-in has nothing to override, so the options are not read.
    @Suppress("UNUSED_PARAMETER")
    fun startOrReloadService(config: String, options: OverrideOptions) {
        synchronized(lock) {
            check(started && !closed) { "command server not started" }
            // A config that does not parse fails a reload too, leaving the running one in place.
            val tunOptions = parseTunOptions(config)
            if (!running) {
                platform.openTun(tunOptions)
                platform.startDefaultInterfaceMonitor(listener)
                running = true
            }
            this.config = config
        }
    }

    fun closeService() {
        synchronized(lock) {
            if (!running) return
            running = false
            config = null
            platform.closeDefaultInterfaceMonitor(listener)
        }
    }

    fun close() {
        synchronized(lock) {
            if (closed) return
            if (running) closeService()
            started = false
            closed = true
        }
    }

    /**
     * Keeps the last default interface the platform reported; the stand-in routes nothing by it.
     */
    private class DefaultInterfaceListener : InterfaceUpdateListener {
        @Volatile
        var last: DefaultInterface? = null

        override fun updateDefaultInterface(
            interfaceName: String,
            interfaceIndex: Int,
            isExpensive: Boolean,
            isConstrained: Boolean,
        ) {
            last = DefaultInterface(interfaceName, interfaceIndex, isExpensive, isConstrained)
        }
    }

    private data class DefaultInterface(
        val name: String,
        val index: Int,
        val isExpensive: Boolean,
        val isConstrained: Boolean,
    )
}
