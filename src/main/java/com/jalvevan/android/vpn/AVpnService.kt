/*
 * Runs the Android VPN service that hosts a libbox command server and serves as its platform
 * interface, opening the TUN device, protecting outbound sockets and describing the device's
 * networks. Intents sent by the companion helpers arrive in onStartCommand, are reconciled with
 * the operational cache, and become TunnelCommand values on an unlimited channel. A single
 * coroutine started in onCreate drains that channel, so start, reconnect, routing reload, health
 * recovery and health stop run one after another. A generation counter, bumped under lifecycleLock
 * by every start and close, lets late work see that it has been superseded, and stopRequested lets
 * a priority stop overtake queued commands. Probe results come back through
 * handleActiveHealthResult, which after repeated failures of the active server keeps reconnecting
 * until a deadline, switches to the fastest reachable server, or stops the tunnel.
 */
package com.jalvevan.android.vpn

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ComponentName
import android.content.Intent
import android.net.NetworkCapabilities
import android.net.VpnService
import android.os.Build
import android.os.IBinder
import android.os.ParcelFileDescriptor
import android.os.SystemClock
import android.system.OsConstants
import android.util.Log
import androidx.core.app.NotificationCompat
import com.jalvevan.android.AVpnApplication
import com.jalvevan.android.config.HealthCheckConfig
import com.jalvevan.android.data.BootstrapResult
import com.jalvevan.android.domain.RoutingMode
import com.jalvevan.android.domain.VpnServer
import com.jalvevan.android.probe.ServerProbeResult
import io.nekohasekai.libbox.CommandServer
import io.nekohasekai.libbox.TunOptions
import java.net.Inet6Address
import java.net.InterfaceAddress
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch

/**
 * VpnService + PlatformInterface для AVpn.
 * Передаёт TUN fd в libbox, защищает сокеты через protect().
 */
class AVpnService : VpnService(),
    io.nekohasekai.libbox.PlatformInterface,
    io.nekohasekai.libbox.CommandServerHandler {

    /**
     * SupervisorJob keeps one failing child, such as a health-check or stop job, from cancelling
     * the command consumer. All of it is cancelled in onDestroy.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * The owned TUN descriptor. openTun sets it and closeActiveTunnel detaches and closes it, both
     * under lifecycleLock.
     */
    private var tunFd: ParcelFileDescriptor? = null
    /**
     * Set only after startTunnel commits under lifecycleLock. closeActiveTunnel nulls it, so a
     * non-null value means a tunnel is being built or is up.
     */
    private var commandServer: CommandServer? = null
    /**
     * Written only on a successful startTunnel commit and cleared on close. The routing reload and
     * the health decisions read it as the server that is actually in use.
     */
    private var currentServer: VpnServer? = null
    private var currentUuid: String? = null
    /**
     * Unlimited capacity, so trySend from onStartCommand and from the health-decision code never
     * fails for lack of room. The consumer in onCreate handles the commands strictly in order.
     */
    internal val commands = Channel<TunnelCommand>(Channel.UNLIMITED)
    /**
     * Guards stopRequested, changes to generation, the commit of commandServer and tunFd, and
     * priorityStopJob. This makes a stop and a start commit exclude each other.
     */
    private val lifecycleLock = Any()
    /**
     * Conflated, so any number of immediate-check requests made before the health loop reads them
     * collapse into one pending signal.
     */
    internal val healthCheckImmediateRequests = Channel<Unit>(Channel.CONFLATED)

    /**
     * Incremented by startTunnel and by closeActiveTunnel. For example, a start captures 5, a
     * stop's close bumps the value to 6, and the start's commit check then fails, so it closes its
     * own server instead of publishing it.
     */
    @Volatile
    private var generation: Long = 0
    /**
     * Set by requestPriorityStop. While it is true, process drops every command. It is cleared
     * only when a new start intent or a sticky restart is accepted.
     */
    @Volatile
    private var stopRequested = false
    /**
     * Active while a stop is closing the tunnel. onStartCommand ignores start intents for that
     * whole time.
     */
    private var priorityStopJob: Job? = null
    /**
     * A routing mode that arrived while the tunnel was CONNECTING. It is replayed after the
     * connection commits, or when a recovery ends on the kept tunnel.
     */
    private var pendingRoutingMode: RoutingMode? = null
    /**
     * The latest mode requested on any intent path. An UpdateRouting command that no longer
     * matches it is stale and is dropped, and fallback starts use it.
     */
    @Volatile
    private var desiredRoutingMode: RoutingMode = RoutingMode.LOCAL

    /**
     * The units of work for the consumer coroutine. Each carries what it needs, so a command can
     * be judged stale against the state current when it finally runs.
     */
    internal sealed class TunnelCommand {
        data class Start(
            val server: VpnServer,
            val uuid: String,
            val routingMode: RoutingMode,
            val startId: Int,
        ) : TunnelCommand()

        /**
         * Unlike Start, this command ends the service with ERROR when closing the old tunnel
         * fails, instead of starting over it.
         */
        data class Reconnect(
            val server: VpnServer,
            val uuid: String,
            val routingMode: RoutingMode,
            val startId: Int,
        ) : TunnelCommand()

        /**
         * recoveryGeneration is matched against recoveryState in process, so a fallback enqueued
         * for an earlier recovery is ignored.
         */
        data class HealthRecovery(
            val server: VpnServer,
            val uuid: String,
            val routingMode: RoutingMode,
            val recoveryGeneration: Long,
        ) : TunnelCommand()

        /**
         * Carries the failed tunnel's generation. process honours it only while that failure is
         * still the current one.
         */
        data class HealthStop(val generation: Long) : TunnelCommand()

        data object CancelRecovery : TunnelCommand()

        /**
         * startId is passed to finishStopped if the reload fails.
         */
        data class UpdateRouting(
            val routingMode: RoutingMode,
            val startId: Int,
        ) : TunnelCommand()
    }

    /**
     * A snapshot taken under lifecycleLock, so the slow closing calls can run outside the lock.
     */
    private data class TunnelResources(
        val commandServer: CommandServer?,
        val tunFd: ParcelFileDescriptor?,
    )

    /**
     * generation is that of the failed tunnel and deadlineElapsedMs is on the elapsedRealtime
     * clock. fallbackAttemptInFlight keeps at most one HealthRecovery queued per recovery.
     */
    internal data class RecoveryState(
        val generation: Long,
        val failedServer: VpnServer,
        val uuid: String,
        val deadlineElapsedMs: Long,
        var fallbackAttemptInFlight: Boolean = false,
    )

    /**
     * Created by the first Unavailable result for the active server with additionalFailures at 0.
     * Each later failing batch adds one, and the record is dropped as soon as the server is
     * Reachable.
     */
    private data class ActiveFailureConfirmation(
        val generation: Long,
        val serverKey: String,
        var lastCountedFailedBatch: Long,
        var additionalFailures: Int = 0,
    )

    /**
     * While present, currentHealthCheckServers probes every visible server except the failed one.
     * reconnectEnabled decides whether a discovery that finds no fallback ends in HealthStop.
     */
    private data class FailoverDiscovery(
        val generation: Long,
        val failedServer: VpnServer,
        val uuid: String,
        val reconnectEnabled: Boolean,
    )

    /**
     * State that is shared across the process: connection status, health results and listeners
     * read by the UI, plus the intent helpers that drive the service.
     */
    companion object {
        private const val TAG = "AVpnService"
        const val ACTION_STOP = "com.jalvevan.android.STOP"
        private const val ACTION_RECONNECT = "com.jalvevan.android.RECONNECT"
        private const val ACTION_CANCEL_RECOVERY = "com.jalvevan.android.CANCEL_RECOVERY"
        private const val ACTION_UPDATE_ROUTING = "com.jalvevan.android.UPDATE_ROUTING"
        private const val EXTRA_SERVER = "server"
        private const val EXTRA_XRAY_UUID = "xray_uuid"
        private const val EXTRA_ROUTING_MODE = "routing_mode"
        private const val NOTIFICATION_CHANNEL_ID = "avpn_vpn"
        private const val NOTIFICATION_ID = 1

        /**
         * Published together with the listener callback by updateStatus.
         */
        @Volatile var status: VpnStatus = VpnStatus.DISCONNECTED
            private set
        /**
         * Lets onProcessForeground reach the running service. onDestroy clears it only if it still
         * points at the same instance, so a newer instance is not unregistered.
         */
        @Volatile private var activeServiceInstance: AVpnService? = null
        /**
         * Set when startTunnel commits and nulled by closeActiveTunnel. It is also the fallback
         * key currentHealthCheckServers uses in the background.
         */
        @Volatile private var activeServerKeyField: String? = null
        val activeServerKey: String? get() = activeServerKeyField

        /**
         * Does nothing when no service instance exists or when its health-check job is not active.
         */
        internal fun onProcessForeground() {
            activeServiceInstance?.requestImmediateFullCatalogHealthCheck()
        }
        var listener: ((VpnStatus) -> Unit)? = null

        /**
         * Keyed by server key and replaced as a whole map under healthCheckResultsLock. Readers
         * therefore take a consistent snapshot rather than a map that is being changed.
         */
        @Volatile internal var healthCheckResults: Map<String, ServerProbeResult> = emptyMap()
        internal val healthCheckResultsLock = Any()
        /**
         * Used as the server list only when the operational cache has nothing loaded.
         */
        @Volatile private var healthCheckCatalog: List<VpnServer> = emptyList()
        /**
         * Guards recoveryState, failoverDiscovery, activeFailureConfirmation, healthCheckBatch and
         * the parking of routing modes.
         */
        internal val healthDecisionLock = Any()
        /**
         * True from the first counted failure of the active server until the confirmation is
         * cleared. Each change is mirrored to healthCheckListener as RecoveryPresentation.
         */
        @Volatile var healthRecoveryConfirming: Boolean = false
            private set
        var healthCheckListener: ((HealthCheckUpdate) -> Unit)? = null

        fun healthCheckSnapshot(): Map<String, ServerProbeResult> =
            synchronized(healthCheckResultsLock) { healthCheckResults }
        /**
         * Copies the list, then drops results for servers that left it. For example, with results
         * for A, B and C and a new catalog of A and C, B's result disappears.
         */
        fun updateHealthCheckCatalog(servers: List<VpnServer>) {
            healthCheckCatalog = servers.toList()
            synchronized(healthCheckResultsLock) {
                healthCheckResults = healthCheckResults.filterKeys { key ->
                    servers.any { it.key == key }
                }
            }
        }

        fun start(server: VpnServer, xrayUuid: String, routingMode: RoutingMode) {
            // Marking the cache as wanting this server before the intent is sent lets a sticky
            // restart with a null intent reconnect to it.
            AVpnApplication.vpnOperationalCache.markWantedConnected(server.key)
            sendTunnelIntent(action = null, server = server, xrayUuid = xrayUuid, routingMode = routingMode)
        }

        /**
         * The Reconnect command closes the current tunnel first and ends in ERROR if that close
         * fails.
         */
        fun reconnect(server: VpnServer, xrayUuid: String, routingMode: RoutingMode) {
            AVpnApplication.vpnOperationalCache.markWantedConnected(server.key)
            sendTunnelIntent(
                action = ACTION_RECONNECT,
                server = server,
                xrayUuid = xrayUuid,
                routingMode = routingMode,
            )
        }

        /**
         * Sets no wanted state in the cache. The service only records the mode, and applies it to
         * a live or connecting tunnel.
         */
        fun updateRoutingMode(routingMode: RoutingMode): ComponentName? =
            AVpnApplication.instance.startService(
                Intent(AVpnApplication.instance, AVpnService::class.java)
                    .setAction(ACTION_UPDATE_ROUTING)
                    .putExtra(EXTRA_ROUTING_MODE, routingMode.persistedValue)
            )

        /**
         * The service acts on this only if a health recovery is in progress.
         */
        fun cancelRecoveryForAccessLoss(): ComponentName? =
            AVpnApplication.instance.startService(
                Intent(AVpnApplication.instance, AVpnService::class.java)
                    .setAction(ACTION_CANCEL_RECOVERY)
            )

        /**
         * A null action means a plain start, which onStartCommand turns into a Start command.
         */
        private fun sendTunnelIntent(
            action: String?,
            server: VpnServer,
            xrayUuid: String,
            routingMode: RoutingMode,
        ) {
            val intent = Intent(AVpnApplication.instance, AVpnService::class.java)
                .putExtra(EXTRA_SERVER, server)
                .putExtra(EXTRA_XRAY_UUID, xrayUuid)
                .putExtra(EXTRA_ROUTING_MODE, routingMode.persistedValue)
                .apply { action?.let { setAction(it) } }
            AVpnApplication.instance.startService(intent)
        }

        fun stop() {
            // The cache is marked disconnected first, so a later sticky restart does not bring the
            // tunnel back.
            AVpnApplication.vpnOperationalCache.markDisconnected()
            AVpnApplication.instance.startService(
                Intent(AVpnApplication.instance, AVpnService::class.java)
                    .setAction(ACTION_STOP)
            )
        }

        /**
         * Runs the listener on the caller's thread, which may be holding lifecycleLock or
         * healthDecisionLock.
         */
        private fun updateStatus(value: VpnStatus) {
            status = value
            listener?.invoke(value)
        }
    }

    override fun onCreate() {
        super.onCreate()
        Log.d(TAG, "onCreate")
        activeServiceInstance = this
        ensureNotificationChannel()
        // The one consumer. Commands are processed sequentially, and one that suspends delays all
        // the commands behind it.
        scope.launch {
            for (command in commands) {
                process(command)
            }
        }
    }

    /**
     * Cancel, routing and stop are handled before the priority-stop guard, so they are never
     * blocked by it. Start intents that arrive during a stop are ignored.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent?.action == ACTION_CANCEL_RECOVERY) {
            commands.trySend(TunnelCommand.CancelRecovery)
            return START_STICKY
        }
        if (intent?.action == ACTION_UPDATE_ROUTING) {
            val routingMode = RoutingMode.fromPersisted(intent.getStringExtra(EXTRA_ROUTING_MODE))
            desiredRoutingMode = routingMode
            commands.trySend(TunnelCommand.UpdateRouting(routingMode, startId))
            return START_STICKY
        }

        if (intent?.action == ACTION_STOP) {
            requestPriorityStop(startId)
            return START_STICKY
        }
        if (synchronized(lifecycleLock) { priorityStopJob?.isActive == true }) {
            return START_STICKY
        }

        // Cached state counts only when it is eligible. Its uuid, routing mode and server list
        // then override what the intent carries.
        val cachedSnapshot = AVpnApplication.vpnOperationalCache.load()
        val snapshot = cachedSnapshot?.takeIf { it.isEligible() }

        // A null intent is the system restarting the sticky service. stickyRecoveryEnqueued, never
        // reset in this class, allows one such restart per instance.
        if (intent == null) {
            if (stickyRecoveryEnqueued) return START_STICKY
            stickyRecoveryEnqueued = true
            val wanted = snapshot?.takeIf { it.wantedConnected }
            // The server is chosen by the active key, then the target key, then the selected key,
            // skipping hidden servers. For example, if the active server is now hidden, the target
            // server is used.
            val server = wanted?.let { cache ->
                cache.servers.firstOrNull { candidate ->
                    candidate.key == cache.activeServerKey && candidate.key !in cache.hiddenServerKeys
                } ?: cache.servers.firstOrNull { candidate ->
                    candidate.key == cache.targetServerKey && candidate.key !in cache.hiddenServerKeys
                } ?: cache.servers.firstOrNull { candidate ->
                    candidate.key == cache.selectedServerKey && candidate.key !in cache.hiddenServerKeys
                }
            }
            val uuid = (wanted?.result as? BootstrapResult.Ready)?.uuid
            // With nothing to reconnect to, a stale cache is marked disconnected so later restarts
            // do not try again.
            if (wanted == null || server == null || uuid.isNullOrBlank()) {
                if (cachedSnapshot != null) AVpnApplication.vpnOperationalCache.markDisconnected()
                finishStopped(VpnStatus.DISCONNECTED, startId)
                return START_STICKY
            }
            desiredRoutingMode = wanted.routingMode
            synchronized(lifecycleLock) { stopRequested = false }
            // The service enters the foreground before the command is queued, because the
            // connection work runs later on the consumer.
            startForeground(NOTIFICATION_ID, buildNotification("Переподключение к VPN…"))
            commands.trySend(TunnelCommand.Start(server, uuid, wanted.routingMode, startId))
            return START_STICKY
        }

        @Suppress("DEPRECATION")
        val intentServer: VpnServer? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent.getParcelableExtra(EXTRA_SERVER, VpnServer::class.java)
        } else {
            intent.getParcelableExtra(EXTRA_SERVER)
        }
        var server = intentServer
        var uuid = intent.getStringExtra(EXTRA_XRAY_UUID)
        var routingMode = RoutingMode.fromPersisted(intent.getStringExtra(EXTRA_ROUTING_MODE))
        // With a snapshot, the server from the intent is replaced by the cached entry that has the
        // same key. If the key is missing or hidden, the server becomes null and the start fails
        // below.
        if (snapshot != null) {
            server = server?.let { intentServer ->
                snapshot.servers.find { it.key == intentServer.key && it.key !in snapshot.hiddenServerKeys }
            }
        }
        (snapshot?.result as? BootstrapResult.Ready)?.uuid?.let { uuid = it }
        snapshot?.routingMode?.let { routingMode = it }
        desiredRoutingMode = routingMode

        // A tunnel still up from an earlier start is closed on the scope, outside the command
        // queue, and then this start id is stopped.
        if (server == null || uuid.isNullOrBlank()) {
            updateStatus(VpnStatus.ERROR)
            stopForeground(STOP_FOREGROUND_REMOVE)
            // A tunnel still up from an earlier start is closed before the service stops.
            scope.launch {
                closeActiveTunnel()
                stopSelf(startId)
            }
            return START_STICKY
        }

        // Clearing the flag lets the consumer run queued commands again after an earlier stop.
        synchronized(lifecycleLock) { stopRequested = false }
        startForeground(NOTIFICATION_ID, buildNotification("Подключение к VPN…"))
        commands.trySend(
            if (intent.action == ACTION_RECONNECT) {
                TunnelCommand.Reconnect(server, uuid, routingMode, startId)
            } else {
                TunnelCommand.Start(server, uuid, routingMode, startId)
            },
        )
        return START_STICKY
    }

    /**
     * Runs on the consumer coroutine. Any command that is reached after a stop request is dropped.
     */
    private suspend fun process(command: TunnelCommand) {
        if (stopRequested) return
        when (command) {
            is TunnelCommand.Start -> {
                // The close result is ignored here, unlike in Reconnect.
                if (commandServer != null || tunFd != null) closeActiveTunnel()
                startTunnel(command.server, command.uuid, command.routingMode, command.startId)
            }

            is TunnelCommand.Reconnect -> {
                // CONNECTING is published under the lock, so a stop racing this either wins first
                // or overwrites the status afterwards.
                synchronized(lifecycleLock) {
                    if (stopRequested) return
                    updateStatus(VpnStatus.CONNECTING)
                }
                val closed = closeActiveTunnel()
                if (stopRequested) return
                if (!closed) {
                    finishStopped(VpnStatus.ERROR, command.startId)
                    return
                }
                startTunnel(command.server, command.uuid, command.routingMode, command.startId)
            }

            is TunnelCommand.HealthRecovery -> {
                // With a recovery in progress, the command must match its generation and must be
                // the attempt marked in flight. Without one, the start comes from a failover
                // discovery and goes ahead.
                val recovery = recoveryState
                if (recovery != null &&
                    (recovery.generation != command.recoveryGeneration || !recovery.fallbackAttemptInFlight)
                ) return
                // keepRecovery keeps the recovery state alive across the close, so a failing
                // fallback can still go back to recovery checks.
                if (commandServer != null || tunFd != null) closeActiveTunnel(keepRecovery = recovery != null)
                startTunnel(
                    command.server,
                    command.uuid,
                    command.routingMode,
                    startId = 0,
                    recoveryGeneration = recovery?.generation,
                )
            }

            is TunnelCommand.HealthStop -> {
                val recovery = recoveryState
                // The command is honoured if it matches the recovery's generation. With no
                // recovery, it must match the current generation while a health action is
                // enqueued. For example, with generation 7 and an enqueued action, HealthStop(7)
                // proceeds, but after a new start bumps the value to 8 it is dropped.
                if (recovery?.generation != command.generation &&
                    (recovery != null || command.generation != generation || !healthRecoveryEnqueued)
                ) return
                updateStatus(VpnStatus.DISCONNECTING)
                val closed = closeActiveTunnel()
                if (stopRequested) return
                finishStopped(if (closed) VpnStatus.DISCONNECTED else VpnStatus.ERROR, 0)
            }

            TunnelCommand.CancelRecovery -> {
                // Acts only while a recovery is in progress. Otherwise the command does nothing.
                if (recoveryState != null) {
                    AVpnApplication.vpnOperationalCache.markDisconnected()
                    updateStatus(VpnStatus.DISCONNECTING)
                    val closed = closeActiveTunnel()
                    if (stopRequested) return
                    finishStopped(if (closed) VpnStatus.DISCONNECTED else VpnStatus.ERROR, 0)
                }
            }

            is TunnelCommand.UpdateRouting -> {
                // Drops the command when a newer mode has been requested since it was sent.
                if (command.routingMode != desiredRoutingMode) return
                // While a tunnel is still coming up, the mode is parked and applied by startTunnel
                // once it connects. Parked under the decision lock, so that a recovery that ends on
                // the kept tunnel meanwhile sees it.
                val parked = synchronized(healthDecisionLock) {
                    (status == VpnStatus.CONNECTING).also { if (it) pendingRoutingMode = command.routingMode }
                }
                if (parked) return
                // Without a live connected tunnel there is nothing to reload.
                if (commandServer == null || status != VpnStatus.CONNECTED) return
                // Health checks are paused so that the reload is not counted as a server failure.
                stopHealthChecks()
                // The generation is captured without being bumped. Any close or new start during
                // the reload changes it, and the results below are then discarded.
                val reloadGeneration = synchronized(lifecycleLock) {
                    if (stopRequested) return
                    updateStatus(VpnStatus.CONNECTING)
                    generation
                }
                try {
                    val activeServer = currentServer ?: error("No active server")
                    val activeUuid = currentUuid ?: error("No active UUID")
                    // The geoIP rule set is installed only for LOCAL routing. Other modes pass a
                    // null path.
                    val geoIpPath = if (command.routingMode == RoutingMode.LOCAL) {
                        AVpnApplication.geoIpRuleSet.ensureInstalled().absolutePath
                    } else null
                    // Reloads the configuration on the existing command server, keeping the same
                    // TUN and server.
                    commandServer?.startOrReloadService(
                        SingBoxConfig.build(activeServer, activeUuid, command.routingMode, geoIpPath),
                        io.nekohasekai.libbox.OverrideOptions(),
                    )
                    // A stop or a newer start took over during the reload, so this result is not
                    // published.
                    if (stopRequested || reloadGeneration != generation) return
                    updateStatus(VpnStatus.CONNECTED)
                    startHealthChecks(reloadGeneration)
                } catch (e: Throwable) {
                    if (stopRequested || reloadGeneration != generation) return
                    Log.e(TAG, "routing reload failed", e)
                    closeActiveTunnel()
                    finishStopped(VpnStatus.ERROR, command.startId)
                }
            }
        }
    }

    /**
     * Bumps the generation, creates the command server and commits it, starts the service, and
     * then commits the connection. Both commits recheck the stop flag and the generation, so a
     * stop arriving at any point wins.
     */
    private suspend fun startTunnel(
        serverConfig: VpnServer,
        xrayUuid: String,
        routingMode: RoutingMode,
        startId: Int,
        recoveryGeneration: Long? = null,
    ) {
        val startGeneration = synchronized(lifecycleLock) {
            if (stopRequested) return
            updateStatus(VpnStatus.CONNECTING)
            ++generation
        }
        try {
            // The network monitor is started before the command server exists. Every failure path
            // below stops it again.
            DefaultNetworkMonitor.start()
            val server = CommandServer(this@AVpnService, this@AVpnService)
            val committed = synchronized(lifecycleLock) {
                if (stopRequested || startGeneration != generation) {
                    false
                } else {
                    commandServer = server
                    true
                }
            }
            if (!committed) {
                runCatching { server.close() }
                // The stop's close may have run before the monitor start above.
                runCatching { DefaultNetworkMonitor.stop() }
                return
            }
            // The server is started only after it is committed, so a racing close can always find
            // and close it.
            server.start()

            val geoIpPath = if (routingMode == RoutingMode.LOCAL) {
                AVpnApplication.geoIpRuleSet.ensureInstalled().absolutePath
            } else null
            val config = SingBoxConfig.build(serverConfig, xrayUuid, routingMode, geoIpPath)
            server.startOrReloadService(config, io.nekohasekai.libbox.OverrideOptions())
            // The connection is committed only if the same server is still current. A successful
            // connect, including one to a fallback, also ends any recovery.
            val serviceCommitted = synchronized(lifecycleLock) {
                if (stopRequested || startGeneration != generation || commandServer !== server) {
                    false
                } else {
                    currentServer = serverConfig
                    activeServerKeyField = serverConfig.key
                    currentUuid = xrayUuid
                    recoveryState = null
                    healthRecoveryEnqueued = false
                    AVpnApplication.vpnOperationalCache.markActiveServer(serverConfig.key)
                    updateStatus(VpnStatus.CONNECTED)
                    true
                }
            }
            // Superseded after the service started, so the service and server are shut down here,
            // because no close will pick them up.
            if (!serviceCommitted) {
                runCatching { server.closeService() }
                runCatching { server.close() }
                return
            }
            // Health checks are tied to this tunnel's generation. Any routing mode parked while
            // connecting is then replayed.
            startHealthChecks(startGeneration)
            replayPendingRoutingMode(startId)
        } catch (e: Throwable) {
            // A newer start or a stop owns the state now, so this failure changes nothing.
            if (stopRequested || startGeneration != generation) return
            Log.e(TAG, "startTunnel failed: ${e.javaClass.simpleName}", e)
            closeActiveTunnel(keepRecovery = recoveryGeneration != null)
            // A failed fallback during recovery does not stop the service. Clearing the in-flight
            // flag allows another fallback, and the recovery checks resume.
            if (recoveryGeneration != null && recoveryState?.generation == recoveryGeneration) {
                recoveryState?.fallbackAttemptInFlight = false
                updateStatus(VpnStatus.CONNECTING)
                startRecoveryHealthChecks(recoveryGeneration)
            } else {
                finishStopped(VpnStatus.ERROR, startId)
            }
        }
    }

    /**
     * Bumps the generation first, so any start or reload in flight sees that it is stale. The
     * resources are then detached under the lock and closed outside it. Every close step is
     * attempted even after an earlier one fails, and the result is false if any of them failed.
     */
    private suspend fun closeActiveTunnel(keepRecovery: Boolean = false): Boolean {
        stopHealthChecks(keepRecovery = keepRecovery)
        val resources = synchronized(lifecycleLock) {
            ++generation
            TunnelResources(commandServer, tunFd).also {
                commandServer = null
                tunFd = null
                currentServer = null
                activeServerKeyField = null
                currentUuid = null
            }
        }
        var success = true
        // Closed in order: the TUN descriptor, the libbox service, the command server, then the
        // network monitor.
        runCatching { resources.tunFd?.close() }
            .onFailure {
                success = false
                Log.w(TAG, "close TUN failed", it)
            }
        runCatching { resources.commandServer?.closeService() }
            .onFailure {
                success = false
                Log.w(TAG, "closeService failed", it)
            }
        runCatching { resources.commandServer?.close() }
            .onFailure {
                success = false
                Log.w(TAG, "close command server failed", it)
            }
        runCatching { DefaultNetworkMonitor.stop() }
            .onFailure {
                success = false
                Log.w(TAG, "stop network monitor failed", it)
            }
        return success
    }

    /**
     * The stop runs on its own job, outside the command queue, so it does not wait behind long
     * commands. stopRequested turns every queued command into a no-op. While a stop job is active,
     * later stops only update the status, and the first start id is used.
     */
    private fun requestPriorityStop(startId: Int) {
        synchronized(lifecycleLock) {
            stopRequested = true
            AVpnApplication.vpnOperationalCache.markDisconnected()
            updateStatus(VpnStatus.DISCONNECTING)
            if (priorityStopJob?.isActive != true) {
                priorityStopJob = scope.launch {
                    val success = closeActiveTunnel()
                    finishStopped(
                        if (success) VpnStatus.DISCONNECTED else VpnStatus.ERROR,
                        startId,
                    )
                }
            }
        }
    }

    /** Sends the routing mode parked while a tunnel was coming up, if any, through the queue. */
    private fun replayPendingRoutingMode(startId: Int) {
        // The mode goes back through the queue instead of being applied inline. It therefore runs
        // after the current command, and the desiredRoutingMode check drops it if a newer mode has
        // been requested.
        pendingRoutingMode?.let { mode ->
            pendingRoutingMode = null
            commands.trySend(TunnelCommand.UpdateRouting(mode, startId))
        }
    }

    override fun onDestroy() {
        // Health checks are stopped before the scope is cancelled, so their listener is told that
        // recovery presentation has ended.
        stopHealthChecks()
        // The command consumer and any job still running belong to this instance alone.
        scope.cancel()
        if (activeServiceInstance === this) activeServiceInstance = null
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = super.onBind(intent)
    /**
     * Revocation by the system takes the same path as a user stop, using start id 0.
     */
    override fun onRevoke() = requestPriorityStop(startId = 0)

    // PlatformInterface

    override fun openTun(options: TunOptions): Int {
        // libbox asks for the TUN device here and receives the raw descriptor number.
        Log.d(TAG, "openTun: begin, mtu=${options.mtu} autoRoute=${options.autoRoute}")
        // A non-null prepare result means the user has not granted VPN consent.
        if (prepare(this) != null) {
            Log.e(TAG, "openTun: VpnService.prepare() != null — permission not granted")
            throw IllegalStateException("android: VPN permission not granted")
        }

        val builder = Builder()
            .setSession("AVpn")
            .setMtu(options.mtu)
        try {
            // The app's own package is excluded from the VPN, so its own sockets bypass the
            // tunnel.
            builder.addDisallowedApplication(packageName)
        } catch (e: android.content.pm.PackageManager.NameNotFoundException) {
            Log.e(TAG, "openTun: unable to exclude own package from VPN", e)
            throw IllegalStateException("android: own package is unavailable")
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // From API 29 onward the VPN network is declared unmetered.
            builder.setMetered(false)
        }

        // Every address libbox supplies is added to the interface, IPv4 and then IPv6.
        val inet4 = options.inet4Address!!
        while (inet4.hasNext()) {
            val p = inet4.next()
            Log.d(TAG, "openTun: addAddress v4 ${p.address()}/${p.prefix()}")
            builder.addAddress(p.address(), p.prefix())
        }
        val inet6 = options.inet6Address!!
        while (inet6.hasNext()) {
            val p = inet6.next()
            Log.d(TAG, "openTun: addAddress v6 ${p.address()}/${p.prefix()}")
            builder.addAddress(p.address(), p.prefix())
        }

        // With autoRoute, DNS and the IPv4 default route are installed. The IPv6 default route is
        // added only when the IPv6 iterator still reports an address.
        if (options.autoRoute) {
            Log.d(TAG, "openTun: autoRoute — dns=${options.dnsServerAddress.value}")
            builder.addDnsServer(options.dnsServerAddress.value)
            builder.addRoute("0.0.0.0", 0)
            if (options.inet6Address!!.hasNext()) builder.addRoute("::", 0)
        }

        Log.d(TAG, "openTun: calling builder.establish()")
        // establish returns null when consent is missing or has been revoked.
        val fd = builder.establish()
            ?: run {
                Log.e(TAG, "openTun: establish() returned null — VPN not prepared or revoked")
                throw IllegalStateException("android: VPN not prepared or revoked")
            }

        Log.d(TAG, "openTun: establish() OK, fd=${fd.fd}")
        // A stop may already have detached tunFd, so a descriptor established afterwards is closed
        // here instead of being leaked.
        synchronized(lifecycleLock) {
            if (stopRequested) {
                fd.close()
                throw IllegalStateException("android: VPN stop requested during TUN establish")
            }
            tunFd = fd
        }
        // Ownership stays with the ParcelFileDescriptor in tunFd. libbox gets only the number.
        return fd.fd
    }

    override fun usePlatformAutoDetectInterfaceControl(): Boolean = true

    /**
     * Protecting each socket libbox opens sends it around the VPN, so the tunnel's own traffic
     * does not loop back into it.
     */
    override fun autoDetectInterfaceControl(fd: Int) {
        Log.d(TAG, "autoDetectInterfaceControl: fd=$fd")
        protect(fd)
    }

    /**
     * Reading /proc for connection data is enabled only below API 29.
     */
    override fun useProcFS(): Boolean = android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.Q

    override fun startDefaultInterfaceMonitor(listener: io.nekohasekai.libbox.InterfaceUpdateListener?) {
        Log.d(TAG, "startDefaultInterfaceMonitor")
        // A null listener is ignored. Otherwise DefaultNetworkMonitor reports interface changes to
        // it.
        listener?.let(DefaultNetworkMonitor::setListener)
    }

    override fun closeDefaultInterfaceMonitor(listener: io.nekohasekai.libbox.InterfaceUpdateListener?) {
        Log.d(TAG, "closeDefaultInterfaceMonitor")
        DefaultNetworkMonitor.setListener(null)
    }

    /**
     * Each Android network is matched to a Java network interface by name. Networks without link
     * properties, capabilities or a matching interface are skipped.
     */
    override fun getInterfaces(): io.nekohasekai.libbox.NetworkInterfaceIterator {
        val networks = AVpnApplication.connectivity.allNetworks
        val nativeInterfaces = java.net.NetworkInterface.getNetworkInterfaces().toList()
        val interfaces = mutableListOf<io.nekohasekai.libbox.NetworkInterface>()

        for (network in networks) {
            val boxInterface = io.nekohasekai.libbox.NetworkInterface()
            val linkProperties = AVpnApplication.connectivity.getLinkProperties(network) ?: continue
            val capabilities = AVpnApplication.connectivity.getNetworkCapabilities(network) ?: continue
            boxInterface.name = linkProperties.interfaceName
            val networkInterface = nativeInterfaces.find { it.name == boxInterface.name } ?: continue
            boxInterface.dnsServer = SimpleStringIterator(linkProperties.dnsServers.mapNotNull { it.hostAddress })
            // libbox interface types: 0 Wi-Fi, 1 cellular, 2 ethernet, 3 other
            boxInterface.type = when {
                // Transports are tested in order, so a network that reports both Wi-Fi and
                // cellular counts as Wi-Fi.
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> 0
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> 1
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> 2
                else -> 3
            }
            boxInterface.index = networkInterface.index
            // If the MTU cannot be read, it is left unset and the failure is logged.
            runCatching { boxInterface.mtu = networkInterface.mtu }
                .onFailure { Log.e(TAG, "getInterfaces: failed to get mtu for ${boxInterface.name}", it) }
            boxInterface.addresses = SimpleStringIterator(
                networkInterface.interfaceAddresses.mapNotNull { address -> address?.toPrefix() },
            )
            // The interface is reported as up and running only if the network has internet
            // capability.
            boxInterface.flags = 0
            if (capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
                boxInterface.flags = boxInterface.flags or OsConstants.IFF_UP or OsConstants.IFF_RUNNING
            }
            if (networkInterface.isLoopback) boxInterface.flags = boxInterface.flags or OsConstants.IFF_LOOPBACK
            if (networkInterface.isPointToPoint) boxInterface.flags = boxInterface.flags or OsConstants.IFF_POINTOPOINT
            if (networkInterface.supportsMulticast()) boxInterface.flags = boxInterface.flags or OsConstants.IFF_MULTICAST
            // A network counts as metered unless it declares NOT_METERED.
            boxInterface.metered = !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
            interfaces.add(boxInterface)
        }
        return SimpleNetworkInterfaceIterator(interfaces)
    }

    /**
     * IPv6 addresses are rebuilt from their raw bytes, which drops the scope suffix. For example,
     * fe80::1%wlan0 with prefix 64 becomes fe80::1/64.
     */
    private fun InterfaceAddress.toPrefix(): String =
        if (address is Inet6Address) {
            "${Inet6Address.getByAddress(address.address).hostAddress}/${networkPrefixLength.toInt()}"
        } else "${address.hostAddress}/${networkPrefixLength.toInt()}"

    override fun underNetworkExtension(): Boolean = false
    override fun includeAllNetworks(): Boolean = false
    override fun clearDNSCache() {}
    override fun readWIFIState(): io.nekohasekai.libbox.WIFIState? = null

    /**
     * Reports no system certificates to libbox.
     */
    override fun systemCertificates(): io.nekohasekai.libbox.StringIterator = EmptyStringIterator()

    override fun findConnectionOwner(
        ipProtocol: Int,
        sourceAddress: String,
        sourcePort: Int,
        destinationAddress: String,
        destinationPort: Int,
    ): io.nekohasekai.libbox.ConnectionOwner {
        throw IllegalStateException("findConnectionOwner: not supported in MVP")
    }

    override fun getSystemProxyStatus(): io.nekohasekai.libbox.SystemProxyStatus =
        io.nekohasekai.libbox.SystemProxyStatus()
    override fun setSystemProxyEnabled(enabled: Boolean) {}

    /**
     * libbox notifications are ignored.
     */
    override fun sendNotification(notification: io.nekohasekai.libbox.Notification?) {}

    override fun localDNSTransport(): io.nekohasekai.libbox.LocalDNSTransport? = null

    override fun serviceReload() {}
    /**
     * A stop requested by the core takes the same path as a user stop.
     */
    override fun serviceStop() {
        requestPriorityStop(startId = 0)
    }
    override fun writeDebugMessage(message: String?) { message?.let { Log.d("AVpnService-singbox", it) } }

    /**
     * Low importance, so the ongoing VPN notification makes no sound.
     */
    private fun ensureNotificationChannel() {
        getSystemService(NotificationManager::class.java)!!.createNotificationChannel(
            NotificationChannel(NOTIFICATION_CHANNEL_ID, "VPN", NotificationManager.IMPORTANCE_LOW),
        )
    }

    private fun buildNotification(statusText: String = "VPN активен"): Notification {
        // The notification's action sends ACTION_STOP back to this service. FLAG_IMMUTABLE is
        // required for pending intents on newer Android versions.
        val stopIntent = Intent(this, AVpnService::class.java).setAction(ACTION_STOP)
        val pending = PendingIntent.getService(this, 0, stopIntent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        return NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_lock_lock)
            .setContentTitle("AVpn")
            .setContentText(statusText)
            .setOngoing(true)
            .addAction(0, "Выключить", pending)
            .build()
    }

    /**
     * Adapts a Kotlin list to libbox's string iterator.
     */
    private class SimpleStringIterator(list: List<String>) : io.nekohasekai.libbox.StringIterator {
        private val iterator = list.iterator()
        override fun hasNext(): Boolean = iterator.hasNext()
        override fun next(): String = iterator.next()
        override fun len(): Int = 0
    }

    /**
     * Adapts the collected interfaces to libbox's interface iterator.
     */
    private class SimpleNetworkInterfaceIterator(
        list: List<io.nekohasekai.libbox.NetworkInterface>,
    ) : io.nekohasekai.libbox.NetworkInterfaceIterator {
        private val iterator = list.iterator()
        override fun hasNext(): Boolean = iterator.hasNext()
        override fun next(): io.nekohasekai.libbox.NetworkInterface = iterator.next()
    }

    private class EmptyStringIterator : io.nekohasekai.libbox.StringIterator {
        override fun hasNext(): Boolean = false
        override fun len(): Int = 0
        override fun next(): String = ""
    }

    // ---- Health checks ----

    internal var recoveryState: RecoveryState? = null
        private set
    /**
     * True once a health action has begun for the current tunnel. It blocks further failure
     * counting until a successful start or a stop clears it.
     */
    private var healthRecoveryEnqueued = false
    private var stickyRecoveryEnqueued = false
    /**
     * At most one confirmation at a time, tied to one generation and one server key.
     */
    private var activeFailureConfirmation: ActiveFailureConfirmation? = null
    private var failoverDiscovery: FailoverDiscovery? = null
    private var healthCheckJob: kotlinx.coroutines.Job? = null
    /**
     * The generation the running health job belongs to. It is 0 while no job runs.
     */
    private var healthCheckGeneration: Long = 0
    /**
     * Reset to 0 for each new health job. Failures are counted only when this value has moved past
     * a confirmation's lastCountedFailedBatch.
     */
    internal var healthCheckBatch: Long = 0

    /**
     * Resets the results and the batch counter, so outcomes from a previous tunnel cannot affect
     * this one.
     */
    private fun startHealthChecks(connectedGeneration: Long, keepRecovery: Boolean = false) {
        stopHealthChecks(keepRecovery)
        synchronized(healthCheckResultsLock) { healthCheckResults = emptyMap() }
        synchronized(healthDecisionLock) { healthCheckBatch = 0 }
        // Discards signals for a previous generation before the new job starts.
        while (healthCheckImmediateRequests.tryReceive().isSuccess) {
            // Discard signals for a previous generation before the new job starts.
        }
        healthCheckGeneration = connectedGeneration
        healthCheckJob = scope.launch { runHealthChecks(connectedGeneration) }
    }

    /**
     * Requests made while no health job is active are dropped, not stored.
     */
    private fun requestImmediateFullCatalogHealthCheck() {
        if (healthCheckJob?.isActive != true) return
        healthCheckImmediateRequests.trySend(Unit)
    }

    /**
     * Picks which servers to probe. A failover discovery probes everything except the failed
     * server, a recovery probes only the failed server, the foreground probes all visible servers,
     * and the background probes only the active one.
     */
    internal fun currentHealthCheckServers(connectedGeneration: Long): List<VpnServer> {
        val visibleServers = currentVisibleServers()
        synchronized(healthDecisionLock) {
            failoverDiscovery?.takeIf { it.generation == connectedGeneration }?.let { discovery ->
                // Failover discovery: check every server except the failed one.
                return visibleServers.filterNot { it.key == discovery.failedServer.key }
            }
            recoveryState?.takeIf { it.generation == connectedGeneration }?.let { recovery ->
                return visibleServers.filter { it.key == recovery.failedServer.key }
            }
        }
        if (AVpnApplication.isProcessForeground) return visibleServers
        // In the background with no active server, nothing is probed.
        val activeKey = currentServer?.key ?: activeServerKeyField ?: return emptyList()
        return visibleServers.filter { it.key == activeKey }
    }

    internal fun handleActiveHealthResult(generation: Long, key: String, result: ServerProbeResult) {
        synchronized(healthDecisionLock) {
            val recovery = recoveryState
            if (recovery == null) {
                // Outside recovery, only results for the active server count, and only until a
                // health action has been enqueued.
                val failed = currentServer ?: return
                if (failed.key != key || healthRecoveryEnqueued) return
                when (result) {
                    is ServerProbeResult.Reachable -> clearActiveFailureConfirmationLocked()
                    ServerProbeResult.Measuring -> Unit
                    is ServerProbeResult.Unavailable -> {
                        // The first failure only creates the confirmation and shows the recovery
                        // presentation. It does not count toward the threshold.
                        val confirmation = activeFailureConfirmation
                        if (confirmation == null ||
                            confirmation.generation != generation ||
                            confirmation.serverKey != key
                        ) {
                            activeFailureConfirmation = ActiveFailureConfirmation(
                                generation = generation,
                                serverKey = key,
                                lastCountedFailedBatch = healthCheckBatch,
                            )
                            healthRecoveryConfirming = true
                            healthCheckListener?.invoke(
                                HealthCheckUpdate.RecoveryPresentation(true),
                            )
                            return
                        }
                        // Count at most one failure per health-check batch.
                        if (healthCheckBatch > confirmation.lastCountedFailedBatch) {
                            confirmation.additionalFailures += 1
                            confirmation.lastCountedFailedBatch = healthCheckBatch
                            if (confirmation.additionalFailures >= HealthCheckConfig.DEFAULT_ACTIVE_FAILURE_CONFIRMATION_ATTEMPTS) {
                                beginControlledHealthActionLocked(generation, failed)
                            }
                        }
                    }
                }
                return
            }

            // The failed server answers again and is still the tunnel in use, so the recovery ends
            // on the kept tunnel without a restart.
            if (result is ServerProbeResult.Reachable && recovery.failedServer.key == key &&
                currentServer?.key == key
            ) {
                recoveryState = null
                failoverDiscovery = null
                healthRecoveryEnqueued = false
                clearActiveFailureConfirmationLocked()
                updateStatus(VpnStatus.CONNECTED)
                // No startTunnel runs for the kept tunnel, so a mode parked meanwhile is replayed here.
                replayPendingRoutingMode(startId = 0)
            } else if (failoverDiscovery == null && result is ServerProbeResult.Reachable &&
                key != recovery.failedServer.key && autoSwitchEnabled()
            ) {
                reachableFallback(recovery.failedServer)?.let { fallback ->
                    enqueueRecoveryFallbackLocked(recovery, fallback)
                }
            }
        }
    }

    /**
     * Called with healthDecisionLock held. A stale generation is ignored. With reconnect on, a
     * deadline-bound recovery starts. With both options off, the tunnel is stopped. With
     * auto-switch on, a discovery and an immediate catalog check look for a fallback.
     */
    private fun beginControlledHealthActionLocked(failedGeneration: Long, failedServer: VpnServer) {
        if (healthRecoveryEnqueued || failedGeneration != generation) return
        healthRecoveryEnqueued = true
        clearActiveFailureConfirmationLocked()
        // healthRecoveryEnqueued stays set even when there is no uuid, so no further failures are
        // counted for this tunnel.
        val uuid = currentUuid ?: return
        val reconnectEnabled = reconnectVpnEnabled()
        if (reconnectEnabled) {
            recoveryState = RecoveryState(
                generation = failedGeneration,
                failedServer = failedServer,
                uuid = uuid,
                // One hour from now.
                deadlineElapsedMs = SystemClock.elapsedRealtime() + HealthCheckConfig.RECOVERY_DEADLINE_MS,
            ).also { recovery ->
                updateStatus(VpnStatus.CONNECTING)
                startRecoveryDeadline(recovery)
            }
        }
        if (!autoSwitchEnabled()) {
            if (!reconnectEnabled) {
                commands.trySend(TunnelCommand.HealthStop(failedGeneration))
            }
            return
        }
        // Request an immediate catalog check to look for a fallback server.
        failoverDiscovery = FailoverDiscovery(
            generation = failedGeneration,
            failedServer = failedServer,
            uuid = uuid,
            reconnectEnabled = reconnectEnabled,
        )
        healthCheckImmediateRequests.trySend(Unit)
    }

    /**
     * Called when a health batch finishes. A batch that included the failed server is not the
     * discovery batch and is ignored.
     */
    internal fun completeFailoverDiscovery(completedGeneration: Long, batchKeys: Set<String>) {
        synchronized(healthDecisionLock) {
            val discovery = failoverDiscovery ?: return
            if (discovery.generation != completedGeneration) return
            if (discovery.failedServer.key in batchKeys) return
            failoverDiscovery = null
            // Without a recovery, the switch is sent directly as HealthRecovery. With no fallback
            // and reconnect off, the tunnel is stopped.
            val fallback = reachableFallback(discovery.failedServer)
            val recovery = recoveryState?.takeIf { it.generation == completedGeneration }
            if (fallback != null && autoSwitchEnabled()) {
                if (recovery != null) {
                    enqueueRecoveryFallbackLocked(recovery, fallback)
                } else {
                    commands.trySend(
                        TunnelCommand.HealthRecovery(
                            fallback,
                            discovery.uuid,
                            desiredRoutingMode,
                            completedGeneration,
                        ),
                    )
                }
            } else if (!discovery.reconnectEnabled) {
                commands.trySend(TunnelCommand.HealthStop(completedGeneration))
            }
        }
    }

    /**
     * Picks the reachable visible server with the lowest round-trip time, excluding the failed
     * one. For example, with B at 120 ms and C at 45 ms, C is chosen.
     */
    private fun reachableFallback(failedServer: VpnServer): VpnServer? = synchronized(healthCheckResultsLock) {
        val results = healthCheckResults
        currentVisibleServers()
            .asSequence()
            .filter { server -> server.key != failedServer.key }
            .mapNotNull { server ->
                (results[server.key] as? ServerProbeResult.Reachable)?.let { server to it.rttMs }
            }
            .sortedBy { it.second }
            .firstOrNull()
            ?.first
    }

    private fun enqueueRecoveryFallbackLocked(recovery: RecoveryState, fallback: VpnServer) {
        // Only one fallback attempt per recovery can be queued. The flag is cleared when that
        // attempt fails in startTunnel.
        if (recovery.fallbackAttemptInFlight) return
        recovery.fallbackAttemptInFlight = true
        commands.trySend(TunnelCommand.HealthRecovery(fallback, recovery.uuid, desiredRoutingMode, recovery.generation))
    }

    private fun startRecoveryDeadline(recovery: RecoveryState) {
        scope.launch { awaitRecoveryDeadline(recovery) }
    }

    /**
     * The checks restart under the current generation, which the failed start's close has already
     * bumped, and the recovery state is kept.
     */
    private fun startRecoveryHealthChecks(recoveryGeneration: Long) {
        if (recoveryState?.generation == recoveryGeneration) {
            startHealthChecks(generation, keepRecovery = true)
        }
    }

    private fun clearActiveFailureConfirmation() {
        synchronized(healthDecisionLock) { clearActiveFailureConfirmationLocked() }
    }

    /**
     * The listener is notified only when there was something to clear.
     */
    private fun clearActiveFailureConfirmationLocked() {
        if (activeFailureConfirmation != null || healthRecoveryConfirming) {
            activeFailureConfirmation = null
            healthRecoveryConfirming = false
            healthCheckListener?.invoke(HealthCheckUpdate.RecoveryPresentation(false))
        }
    }

    /**
     * keepRecovery preserves the recovery and discovery state, so a fallback start can fail and
     * still go back to recovery. The listener is told unconditionally that the presentation has
     * ended.
     */
    private fun stopHealthChecks(keepRecovery: Boolean = false) {
        healthCheckGeneration = 0
        healthCheckJob?.cancel()
        healthCheckJob = null
        healthRecoveryConfirming = false
        healthCheckListener?.invoke(HealthCheckUpdate.RecoveryPresentation(false))
        synchronized(healthDecisionLock) {
            if (!keepRecovery) {
                healthRecoveryEnqueued = false
                recoveryState = null
                failoverDiscovery = null
            }
            clearActiveFailureConfirmationLocked()
        }
    }

    /**
     * Results count only while the job's generation, the service's generation and a connected or
     * connecting status all agree.
     */
    internal fun isCurrentHealthCheckGeneration(connectedGeneration: Long): Boolean =
        healthCheckGeneration == connectedGeneration && generation == connectedGeneration &&
            status in setOf(VpnStatus.CONNECTED, VpnStatus.CONNECTING)

    /**
     * Visible servers are the cached servers minus the hidden keys. The catalog is used when the
     * cache has nothing loaded.
     */
    private fun currentVisibleServers(): List<VpnServer> =
        AVpnApplication.vpnOperationalCache.load()?.let { cache ->
            cache.servers.filterNot { it.key in cache.hiddenServerKeys }
        } ?: healthCheckCatalog

    /**
     * The cached preference wins. The stored setting is used when the cache or its field is null.
     */
    private fun reconnectVpnEnabled(): Boolean =
        AVpnApplication.vpnOperationalCache.load()?.reconnectVpn
            ?: AVpnApplication.reconnectVpnSettings.load()

    private fun autoSwitchEnabled(): Boolean =
        AVpnApplication.vpnOperationalCache.load()?.autoSwitchRegion
            ?: AVpnApplication.autoSwitchRegionSettings.load()

    /**
     * A positive start id stops the service only if it is the latest start. Id 0 stops it
     * outright. The status is published last.
     */
    private fun finishStopped(finalStatus: VpnStatus, startId: Int) {
        stopForeground(STOP_FOREGROUND_REMOVE)
        if (startId > 0) stopSelf(startId) else stopSelf()
        updateStatus(finalStatus)
    }

}
