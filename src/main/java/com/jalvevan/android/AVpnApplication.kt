/*
 * Builds the process-wide service objects once in onCreate and publishes them through companion
 * properties, so other code reaches them without a context. Each lateinit property is written only
 * here and throws if read before onCreate runs. A process lifecycle observer keeps
 * isProcessForeground current, calls AVpnService on every start, and signals background and
 * return-to-foreground moves through two shared flows. Last, it creates the storage directories
 * and configures Libbox with their paths.
 */
package com.jalvevan.android

import android.app.Application
import android.net.ConnectivityManager
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import com.jalvevan.android.data.AutoSwitchRegionSettings
import com.jalvevan.android.data.BackendTransport
import com.jalvevan.android.data.DeviceIdentityProvider
import com.jalvevan.android.data.GeoIpRuleSet
import com.jalvevan.android.data.Ipv4Discovery
import com.jalvevan.android.data.Ipv4EnrichmentProvider
import com.jalvevan.android.data.ReconnectVpnSettings
import com.jalvevan.android.data.RoutingModeSettings
import com.jalvevan.android.data.ServerVisibilitySettings
import com.jalvevan.android.data.VpnOperationalCache
import com.jalvevan.android.vpn.AVpnService
import io.nekohasekai.libbox.Libbox
import io.nekohasekai.libbox.SetupOptions
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.asSharedFlow

class AVpnApplication : Application() {

    /**
     * SupervisorJob keeps one failed child from cancelling the rest; the scope is never cancelled
     * here and is handed to Ipv4Discovery.
     */
    private val processScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    override fun onCreate() {
        super.onCreate()
        instance = this
        // The !! makes startup throw if the system returns no ConnectivityManager.
        connectivity = getSystemService(ConnectivityManager::class.java)!!
        deviceIdentity = DeviceIdentityProvider.create(this)
        backendTransport = BackendTransport()
        ipv4Discovery = Ipv4Discovery(IPV4_DISCOVERY_URL, processScope)
        routingModeSettings = RoutingModeSettings(this)
        geoIpRuleSet = GeoIpRuleSet(this)
        serverVisibilitySettings = ServerVisibilitySettings(this)
        autoSwitchRegionSettings = AutoSwitchRegionSettings(this)
        reconnectVpnSettings = ReconnectVpnSettings(this)
        vpnOperationalCache = VpnOperationalCache(this)
        ProcessLifecycleOwner.get().lifecycle.addObserver(object : DefaultLifecycleObserver {
            // Held per observer instance, so only the first onStart after registration is skipped.
            private var firstStart = true

            override fun onStart(owner: LifecycleOwner) {
                isProcessForeground = true
                AVpnService.onProcessForeground()
                // The initial start of the process is not reported as a return to foreground
                if (firstStart) {
                    firstStart = false
                } else {
                    _foregroundEvents.tryEmit(Unit)
                }
            }

            override fun onStop(owner: LifecycleOwner) {
                isProcessForeground = false
                _backgroundEvents.tryEmit(Unit)
            }
        })

        val filesDir = filesDir
        filesDir.mkdirs()
        // When getExternalFilesDir returns null, for example with external storage unavailable,
        // internal storage is used instead.
        val externalFilesDir = getExternalFilesDir(null) ?: filesDir
        externalFilesDir.mkdirs()
        val cacheDir = cacheDir
        cacheDir.mkdirs()
        // The directories are created first so every path handed to Libbox already exists.
        Libbox.setup(
            SetupOptions().also {
                it.basePath = filesDir.path
                it.workingPath = externalFilesDir.path
                it.tempPath = cacheDir.path
                it.logMaxLines = 1000
                it.debug = true
            },
        )

    }

    companion object {
        private const val IPV4_DISCOVERY_URL = "https://backend.example:8443/tg-miniapp/ipv4"
        /**
         * Without replay, collectors see only events emitted after they subscribe. The one-slot
         * buffer lets tryEmit return without suspending, and an event is dropped if a slow
         * collector has not yet taken the previous one.
         */
        private val _foregroundEvents = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
        val foregroundEvents = _foregroundEvents.asSharedFlow()
        private val _backgroundEvents = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
        val backgroundEvents = _backgroundEvents.asSharedFlow()

        lateinit var instance: AVpnApplication
            private set
        lateinit var connectivity: ConnectivityManager
            private set
        lateinit var deviceIdentity: DeviceIdentityProvider
            private set
        lateinit var backendTransport: BackendTransport
            private set
        /**
         * Typed as Ipv4EnrichmentProvider although an Ipv4Discovery is stored, so callers see only
         * that interface.
         */
        lateinit var ipv4Discovery: Ipv4EnrichmentProvider
            private set
        lateinit var routingModeSettings: RoutingModeSettings
            private set
        lateinit var geoIpRuleSet: GeoIpRuleSet
            private set
        lateinit var serverVisibilitySettings: ServerVisibilitySettings
            private set
        lateinit var autoSwitchRegionSettings: AutoSwitchRegionSettings
            private set
        lateinit var reconnectVpnSettings: ReconnectVpnSettings
            private set
        lateinit var vpnOperationalCache: VpnOperationalCache
            private set

        /**
         * Volatile so writes from the lifecycle callbacks are visible to readers on any thread;
         * false until the first onStart.
         */
        @Volatile
        var isProcessForeground: Boolean = false
            private set
    }

}
