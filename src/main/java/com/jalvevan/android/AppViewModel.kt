/*
 * Holds the whole screen state of a VPN client in one StateFlow and makes every change to it.
 * Changes come from auth/bootstrap loads, promo and family mutations, payment links, server
 * selection and visibility, routing and reconnect settings, and VPN status and health-check events
 * passed in from outside. On construction it restores a cached operational snapshot, may restart
 * the tunnel from it, and then starts the first live auth load. Each live result is merged with
 * the previous state by appStateFor, saved to the operational cache, and published to AVpnService
 * as the catalog of visible servers. Job fields track the background coroutines (auth, recovery,
 * promo, family, probes) so callers can skip, join or cancel them, and foreground/background
 * callbacks start or stop the bootstrap recovery loop and the local server probes.
 */
package com.jalvevan.android

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.jalvevan.android.data.AndroidBuildStatus
import com.jalvevan.android.data.AuthBootstrapRepository
import com.jalvevan.android.data.BootstrapResult
import com.jalvevan.android.data.FamilyMutation
import com.jalvevan.android.data.FamilyMutationError
import com.jalvevan.android.data.FamilyMutationResult
import com.jalvevan.android.data.FamilyRepository
import com.jalvevan.android.data.PromoRepository
import com.jalvevan.android.data.PromoSubmitResult
import com.jalvevan.android.data.SettingsUIAction
import com.jalvevan.android.data.SettingsUIRoot
import com.jalvevan.android.data.allowsFamilyMutation
import com.jalvevan.android.data.allowsPaymentUrl
import com.jalvevan.android.data.allowsPromoSubmit
import com.jalvevan.android.data.appendPaymentEmail
import com.jalvevan.android.data.normalizeFamilyCode
import com.jalvevan.android.domain.RoutingMode
import com.jalvevan.android.domain.VpnServer
import com.jalvevan.android.probe.ServerProbeController
import com.jalvevan.android.probe.ServerProbeResult
import com.jalvevan.android.vpn.AVpnService
import com.jalvevan.android.vpn.HealthCheckUpdate
import com.jalvevan.android.vpn.VpnStatus
import java.time.LocalDate
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * The three repositories default to new instances, so the class can be built with no arguments,
 * while callers can pass their own instances instead.
 */
class AppViewModel(
    private val repository: AuthBootstrapRepository = AuthBootstrapRepository(),
    private val promoRepository: PromoRepository = PromoRepository(),
    private val familyRepository: FamilyRepository = FamilyRepository(),
) : ViewModel() {
    /**
     * Why refreshAuth was called: only Initial and Manual may switch the screen to Loading,
     * SubscriptionRefresh and FamilyConfirm also settle their pending action when the load ends,
     * and Foreground, Recovery and PromoConfirm reload without any visible loading step.
     */
    private enum class RefreshReason {
        Initial,
        Manual,
        Foreground,
        Recovery,
        SubscriptionRefresh,
        PromoConfirm,
        FamilyConfirm,
    }

    /**
     * BOOTSTRAP_RECOVERY_INTERVAL_MS is used by updateBootstrapRecovery: with immediate=false
     * every attempt waits 5 s first, and with immediate=true the first attempt runs at once and
     * only later ones wait 5 s each.
     */
    private companion object {
        /** Delay between bootstrap recovery attempts after a network error. */
        const val BOOTSTRAP_RECOVERY_INTERVAL_MS = 5_000L
    }

    /**
     * The state is seeded synchronously from the service's current status and the stored settings,
     * so observers see the routing mode, auto-switch, reconnect flag and hidden servers before any
     * network load. Bootstrap and server fields keep AppState's defaults until init or refreshAuth
     * replaces them.
     */
    private val _state = MutableStateFlow(
        run {
            val vpnStatus = AVpnService.status
            val routingModeSettings = AVpnApplication.routingModeSettings.load()
            val autoSwitchSettings = AVpnApplication.autoSwitchRegionSettings.load()
            val reconnectSettings = AVpnApplication.reconnectVpnSettings.load()
            AppState(
                vpnStatus = vpnStatus,
                hiddenServerKeys = AVpnApplication.serverVisibilitySettings.loadHiddenKeys(),
                routingMode = routingModeSettings,
                autoSwitchRegion = autoSwitchSettings,
                reconnectVpn = reconnectSettings,
            )
        },
    )
    val state: StateFlow<AppState> = _state.asStateFlow()
    /**
     * With no replay, a URL emitted while nobody collects is lost. When a collector exists, the
     * single extra slot lets tryEmit hand over one URL without suspending, and tryEmit returns
     * false while that slot is still full.
     */
    private val _updateUrls = MutableSharedFlow<String>(extraBufferCapacity = 1)
    val updateUrls: SharedFlow<String> = _updateUrls.asSharedFlow()
    /**
     * Same buffering as updateUrls; launchPayment relies on the false return of tryEmit to undo
     * its Launching step.
     */
    private val _paymentUrls = MutableSharedFlow<String>(extraBufferCapacity = 1)
    val paymentUrls: SharedFlow<String> = _paymentUrls.asSharedFlow()

    private var authJob: Job? = null
    private var bootstrapRecoveryJob: Job? = null
    private var promoSubmitJob: Job? = null
    private var familyActionJob: Job? = null
    /**
     * Raised by one on every successful live auth result and stamped into ExpiredBuildNotice, so
     * consumeExpiredBuildNotice clears only the notice the UI actually showed and never a newer
     * one.
     */
    private var liveAuthGeneration = 0L
    /**
     * init already starts a refresh, so activity resumes before the first return from the
     * background must not start a second one.
     */
    private var hasObservedForeground = false
    /**
     * At most one local probe loop is kept here; updateProbeLifecycle launches, nudges or cancels
     * it.
     */
    private var probeJob: Job? = null
    /**
     * CONFLATED keeps at most one pending wake-up, so several immediate requests sent before the
     * probe loop reads them collapse into one.
     */
    private val probeImmediateRequests = Channel<Unit>(Channel.CONFLATED)
    /**
     * Starts true because the model is created while the UI is up; it gates both the bootstrap
     * recovery loop and the local probes.
     */
    private var appInForeground = true
    private val serverProbeController = ServerProbeController()

    /**
     * The last cached auth result is restored first so the server list and settings appear at
     * once, and the live load starts after it. The cached copy is marked settingsUILiveValid =
     * false, which keeps payment, promo and family actions blocked until a live result arrives.
     */
    init {
        AVpnApplication.vpnOperationalCache.load()?.let { cached ->
            val cachedState = appStateFor(cached.result)
            // The cached selection is kept only if it names a server that exists and is not
            // hidden; otherwise the first visible server is used, or null if all are hidden.
            // Example: servers a, b, c with b hidden and cached selection b gives a.
            val selected = cached.selectedServerKey.takeIf { key ->
                cached.servers.any { it.key == key && it.key !in cached.hiddenServerKeys }
            } ?: cached.servers.firstOrNull { it.key !in cached.hiddenServerKeys }?.key
            cachedState.copy(
                hiddenServerKeys = cached.hiddenServerKeys,
                selectedServerKey = selected,
                operationalAccessEligible = cached.isEligible(),
                settingsUI = null,
                settingsUILiveValid = false,
                routingMode = cached.routingMode,
                autoSwitchRegion = cached.autoSwitchRegion,
                reconnectVpn = cached.reconnectVpn,
            ).also {
                // The state is published before the catalog so publishHealthCheckCatalog reads the
                // restored server list and hidden keys.
                _state.value = it
                publishHealthCheckCatalog(it)
                // The tunnel is restarted only when the cached access is still eligible, the user
                // last wanted it connected, and the service is not already connected or
                // connecting.
                if (cached.isEligible() && cached.wantedConnected &&
                    AVpnService.status !in setOf(VpnStatus.CONNECTED, VpnStatus.CONNECTING)
                ) {
                    // Target order: the server that was active, then the one a switch was heading
                    // to, then the restored selection.
                    val targetKey = cached.activeServerKey
                        ?: cached.targetServerKey
                        ?: it.selectedServerKey
                    val server = it.servers.firstOrNull { server -> server.key == targetKey }
                    // With no matching server in the cached list, or no cached uuid, nothing is
                    // started.
                    if (server != null && it.xrayUuid != null) {
                        AVpnService.start(server, it.xrayUuid, it.routingMode)
                    }
                }
            }
        }
        // Runs even after a cache restore; the cached state is Ready or NoAccess, so the load
        // stays silent and the cached data stays on screen until the result lands.
        refreshAuth(RefreshReason.Initial)
    }

    /**
     * Called when the whole app comes back from the background. While connected, it merges the
     * service's latest health-check snapshot into the probe results. It then reloads auth and
     * resumes recovery and probes with an immediate attempt instead of waiting a full interval.
     */
    fun onAppForeground() {
        appInForeground = true
        if (_state.value.vpnStatus == VpnStatus.CONNECTED) {
            // Map plus map lets the snapshot overwrite earlier results for the same server key and
            // keeps the rest.
            _state.value = _state.value.copy(
                serverProbeResults = _state.value.serverProbeResults +
                    AVpnService.healthCheckSnapshot(),
                healthRecoveryConfirming = AVpnService.healthRecoveryConfirming,
            )
        }
        // AVpnApplication never reports the process's first start, so every event here is a return
        // from the background.
        hasObservedForeground = true
        refreshAuth(RefreshReason.Foreground)
        updateBootstrapRecovery(immediate = true)
        updateProbeLifecycle(immediate = true)
    }

    /**
     * Launching means a payment URL was handed out; coming back to the activity ends that
     * hand-off, so the email step returns to Hidden and openPayment can run again.
     */
    fun onActivityForeground() {
        if (_state.value.paymentEmail is PaymentEmailState.Launching) {
            _state.value = _state.value.copy(paymentEmail = PaymentEmailState.Hidden)
        }
        // Before the first app-level foreground only init's load is needed, so activity resumes
        // then do not reload.
        if (hasObservedForeground) refreshAuth(RefreshReason.Foreground)
    }

    /**
     * Neither update is immediate: the recovery loop is cancelled because shouldRecoverBootstrap
     * needs the foreground, and the probes take updateProbeLifecycle's background branch.
     */
    fun onAppBackground() {
        appInForeground = false
        updateBootstrapRecovery()
        updateProbeLifecycle()
    }

    /**
     * The recovery loop is cancelled before the manual load. That load's completion calls
     * updateBootstrapRecovery, which starts a fresh loop if the result is again a network error.
     * If a load is already running, refreshAuth returns null and no new load starts, but the
     * running load still restarts recovery when it ends.
     */
    fun retryBootstrap() {
        bootstrapRecoveryJob?.cancel()
        bootstrapRecoveryJob = null
        refreshAuth(RefreshReason.Manual)
    }

    private fun shouldRecoverBootstrap(
        current: AppState = _state.value,
    ): Boolean = appInForeground && current.bootstrap == BootstrapState.NetworkError

    /**
     * Keeps at most one recovery loop. A call that is not immediate leaves a running loop alone,
     * and an immediate call replaces it so the next attempt happens now. The loop checks the
     * condition again after each wait and after joining a running load, so it stops once the app
     * leaves the foreground or a load succeeds.
     */
    private fun updateBootstrapRecovery(immediate: Boolean = false) {
        if (!shouldRecoverBootstrap()) {
            bootstrapRecoveryJob?.cancel()
            bootstrapRecoveryJob = null
            return
        }
        if (bootstrapRecoveryJob?.isActive == true && !immediate) return
        if (bootstrapRecoveryJob?.isActive == true) bootstrapRecoveryJob?.cancel()
        bootstrapRecoveryJob = viewModelScope.launch {
            var forceNext = immediate
            while (shouldRecoverBootstrap()) {
                if (!forceNext) delay(BOOTSTRAP_RECOVERY_INTERVAL_MS)
                forceNext = false
                if (!shouldRecoverBootstrap()) break
                // A load already in flight is joined instead of skipped, because refreshAuth would
                // return null for it. The condition is then checked again, since that load may
                // have fixed the error.
                val previousJob = authJob
                if (previousJob?.isActive == true) {
                    previousJob.join()
                    if (!shouldRecoverBootstrap()) break
                }
                // Joining makes the loop wait for the result before the next delay. The load's own
                // final updateBootstrapRecovery call sees this loop still active and returns
                // without starting a second one.
                refreshAuth(RefreshReason.Recovery)?.join()
            }
        }
    }

    /**
     * Returns the launched job, or null when a load is already running, so at most one auth load
     * runs at a time and callers can join it or try again.
     */
    private fun refreshAuth(reason: RefreshReason): Job? {
        if (authJob?.isActive == true) return null
        val current = _state.value
        // Only initial and manual loads show the loading state; a valid snapshot stays visible.
        if (current.bootstrap !in setOf(BootstrapState.Ready, BootstrapState.NoAccess) &&
            reason in setOf(RefreshReason.Initial, RefreshReason.Manual)
        ) {
            _state.value = current.copy(
                bootstrap = BootstrapState.Loading,
                vpnStatus = AVpnService.status,
            )
        }
        authJob = viewModelScope.launch {
            // Successful results replace the state. Error results change bootstrap only while no
            // successful snapshot is shown, so a failure after Ready or NoAccess keeps the last
            // good data on screen. Example: Ready, then a Foreground load that hits NetworkError,
            // leaves bootstrap at Ready.
            when (val result = repository.load()) {
                is BootstrapResult.Ready, is BootstrapResult.NoAccess ->
                    applyLiveAuthResult(
                        result,
                        clearSubscriptionAction = reason == RefreshReason.SubscriptionRefresh,
                        clearFamilyAction = reason == RefreshReason.FamilyConfirm,
                    )
                else -> {
                    val currentState = _state.value
                    if (currentState.bootstrap !in setOf(
                            BootstrapState.Ready,
                            BootstrapState.NoAccess,
                        )
                    ) {
                        _state.value = currentState.copy(
                            bootstrap = bootstrapForError(result),
                            vpnStatus = AVpnService.status,
                        )
                    }
                }
            }
            // applyLiveAuthResult resets Refreshing to Idle on success, so a Refreshing state that
            // survives to this point means the load failed.
            if (
                reason == RefreshReason.SubscriptionRefresh &&
                _state.value.subscriptionAction is SubscriptionActionState.Refreshing
            ) {
                _state.value = _state.value.copy(
                    subscriptionAction = SubscriptionActionState.Error(
                        "Не удалось обновить статус",
                    ),
                )
            }
            // In the same way, a Running family action that is still here after a FamilyConfirm
            // load means the mutation went through but its confirming load failed.
            if (
                reason == RefreshReason.FamilyConfirm &&
                _state.value.familyAction is FamilyActionState.Running
            ) {
                _state.value = _state.value.copy(
                    familyAction = FamilyActionState.Error(
                        "Изменение сохранено, но не удалось обновить состояние",
                    ),
                )
            }
            // Runs last, after the bootstrap state is final, so the recovery loop starts after a
            // NetworkError and is cancelled after a success.
            updateBootstrapRecovery()
        }
        return authJob
    }

    /**
     * Must only receive Ready or NoAccess; any other result reaches error() in the when blocks
     * below. Steps: stop service recovery on a terminal loss, bump the generation, merge into a
     * new state, save it to the cache, cancel recovery again if access is not eligible, publish
     * the state, then refresh the service catalog and the probes.
     */
    private fun applyLiveAuthResult(
        result: BootstrapResult,
        clearSubscriptionAction: Boolean = false,
        clearFamilyAction: Boolean = false,
    ) {
        val terminalAccessLoss = result is BootstrapResult.NoAccess
        if (terminalAccessLoss) {
            AVpnService.cancelRecoveryForAccessLoss()
        }
        liveAuthGeneration += 1
        val generation = liveAuthGeneration
        val updated = appStateFor(result, _state.value)
        val buildStatus = when (result) {
            is BootstrapResult.Ready -> result.buildStatus
            is BootstrapResult.NoAccess -> result.buildStatus
            else -> error("Not a successful auth result")
        }
        val apkUrl = when (result) {
            is BootstrapResult.Ready -> result.apkUrl
            is BootstrapResult.NoAccess -> result.apkUrl
            else -> error("Not a successful auth result")
        }
        // Every Expired result creates a notice with a new generation, so each successful load
        // gives the UI a fresh notice to act on; any other build status clears it.
        val finished = updated.copy(
            expiredBuildNotice = if (buildStatus == AndroidBuildStatus.Expired) {
                ExpiredBuildNotice(generation, apkUrl)
            } else {
                null
            },
            familyAction = if (clearFamilyAction) FamilyActionState.Idle else updated.familyAction,
            subscriptionAction = if (clearSubscriptionAction) {
                SubscriptionActionState.Idle
            } else {
                updated.subscriptionAction
            },
        )
        // The raw result is saved together with the presentation fields, so init can rebuild the
        // same state after the process restarts.
        AVpnApplication.vpnOperationalCache.save(
            result,
            finished.hiddenServerKeys,
            finished.selectedServerKey,
            finished.routingMode,
            finished.autoSwitchRegion,
            finished.reconnectVpn,
        )
        // Also covers Ready results whose expiry date is not after today, which make
        // operationalAccessEligible false without being NoAccess.
        if (!finished.operationalAccessEligible) {
            AVpnService.cancelRecoveryForAccessLoss()
        }
        _state.value = finished
        publishHealthCheckCatalog()
        updateProbeLifecycle()
    }

    /**
     * Returns the APK URL only if the notice with this generation is still current, and clears it.
     * A stale generation returns null and leaves the newer notice in place. Example: the UI shows
     * notice 3, a reload creates notice 4, and consuming 3 returns null.
     */
    fun consumeExpiredBuildNotice(generation: Long): String? {
        val state = _state.value
        val notice = state.expiredBuildNotice?.takeIf { it.generation == generation } ?: return null
        _state.value = state.copy(expiredBuildNotice = null)
        return notice.apkUrl
    }

    /**
     * Maps each failed bootstrap result to its screen state; successful results must not reach
     * this function.
     */
    private fun bootstrapForError(result: BootstrapResult): BootstrapState = when (result) {
        BootstrapResult.NetworkError -> BootstrapState.NetworkError
        BootstrapResult.DebugConfigurationError -> BootstrapState.DebugConfigurationError
        BootstrapResult.ProtocolError -> BootstrapState.ProtocolError
        BootstrapResult.NoSupportedServers -> BootstrapState.NoSupportedServers
        else -> error("Not an error result")
    }

    /**
     * Builds a fresh state from a successful result. From previous it carries only UI flows and
     * settings: the promo entry, a Running family action, the subscription and payment steps, the
     * health flag, and probe results and measuring keys filtered to servers still in the result.
     * With no previous state, as on the cache path in init, settings are read from storage. Fields
     * not passed here take AppState's defaults.
     */
    private fun appStateFor(
        result: BootstrapResult,
        previous: AppState? = null,
    ): AppState = when (result) {
        is BootstrapResult.Ready -> {
            val hiddenServerKeys = hiddenKeys(result.servers, previous)
            val selectedServerKey = selectedKey(result.servers, previous)
            AppState(
                bootstrap = BootstrapState.Ready,
                vpnStatus = AVpnService.status,
                xrayUuid = result.uuid,
                servers = result.servers,
                hiddenServerKeys = hiddenServerKeys,
                selectedServerKey = selectedServerKey,
                email = result.email,
                defaultEmail = result.defaultEmail,
                emailIsDefault = result.emailIsDefault,
                expiresAt = result.expiresAt,
                operationalAccessEligible =
                    result.expiresAt?.isAfter(LocalDate.now()) == true,
                androidLatestVersionCode = result.androidLatestVersionCode,
                buildStatus = result.buildStatus,
                apkUrl = result.apkUrl,
                settingsUI = (result.settingsUI as? SettingsUIRoot.Valid)?.descriptor,
                settingsUILiveValid = result.settingsUI is SettingsUIRoot.Valid,
                promoEntry = previous?.promoEntry ?: PromoEntryState.Idle,
                familyAction = (previous?.familyAction as? FamilyActionState.Running)
                    ?: FamilyActionState.Idle,
                routingMode = previous?.routingMode ?: AVpnApplication.routingModeSettings.load(),
                autoSwitchRegion =
                    previous?.autoSwitchRegion ?: AVpnApplication.autoSwitchRegionSettings.load(),
                reconnectVpn =
                    previous?.reconnectVpn ?: AVpnApplication.reconnectVpnSettings.load(),
                subscriptionAction = previous?.subscriptionAction ?: SubscriptionActionState.Idle,
                paymentEmail = previous?.paymentEmail ?: PaymentEmailState.Hidden,
                healthRecoveryConfirming = previous?.healthRecoveryConfirming ?: false,
                serverProbeResults = previous?.serverProbeResults
                    ?.filterKeys { key -> result.servers.any { server -> server.key == key } }
                    .orEmpty(),
                measuringServerKeys = previous?.measuringServerKeys
                    ?.filter { key -> result.servers.any { server -> server.key == key } }
                    ?.toSet()
                    .orEmpty(),
            )
        }

        is BootstrapResult.NoAccess -> {
            // Same merge as the Ready branch, but no uuid, expiry or eligibility is set, so those
            // keep AppState's defaults and startVpn cannot start from this state.
            val hiddenServerKeys = hiddenKeys(result.servers, previous)
            val selectedServerKey = selectedKey(result.servers, previous)
            AppState(
                bootstrap = BootstrapState.NoAccess,
                vpnStatus = AVpnService.status,
                servers = result.servers,
                hiddenServerKeys = hiddenServerKeys,
                selectedServerKey = selectedServerKey,
                email = result.email,
                defaultEmail = result.defaultEmail,
                emailIsDefault = result.emailIsDefault,
                androidLatestVersionCode = result.androidLatestVersionCode,
                buildStatus = result.buildStatus,
                apkUrl = result.apkUrl,
                settingsUI = (result.settingsUI as? SettingsUIRoot.Valid)?.descriptor,
                settingsUILiveValid = result.settingsUI is SettingsUIRoot.Valid,
                promoEntry = previous?.promoEntry ?: PromoEntryState.Idle,
                familyAction = (previous?.familyAction as? FamilyActionState.Running)
                    ?: FamilyActionState.Idle,
                routingMode = previous?.routingMode ?: AVpnApplication.routingModeSettings.load(),
                autoSwitchRegion =
                    previous?.autoSwitchRegion ?: AVpnApplication.autoSwitchRegionSettings.load(),
                reconnectVpn =
                    previous?.reconnectVpn ?: AVpnApplication.reconnectVpnSettings.load(),
                subscriptionAction = previous?.subscriptionAction ?: SubscriptionActionState.Idle,
                paymentEmail = previous?.paymentEmail ?: PaymentEmailState.Hidden,
                healthRecoveryConfirming = previous?.healthRecoveryConfirming ?: false,
                serverProbeResults = previous?.serverProbeResults
                    ?.filterKeys { key -> result.servers.any { server -> server.key == key } }
                    .orEmpty(),
                measuringServerKeys = previous?.measuringServerKeys
                    ?.filter { key -> result.servers.any { server -> server.key == key } }
                    ?.toSet()
                    .orEmpty(),
            )
        }
        else -> error("Not a successful bootstrap result")
    }

    /**
     * Hidden keys come from the visibility settings for the new server list on every load, not
     * from the previous state.
     */
    private fun hiddenKeys(servers: List<VpnServer>, previous: AppState?): Set<String> =
        AVpnApplication.serverVisibilitySettings.initialHiddenKeys(servers)

    /**
     * Used as the one definition of what the user can see and pick, by selection, probes, the
     * service catalog and startVpn.
     */
    internal fun visibleServers(current: AppState): List<VpnServer> = current.servers.filter { server ->
        server.key !in current.hiddenServerKeys
    }

    /**
     * Tells the service which servers are visible so its health checks cover only those; called
     * after each state change that can alter the visible list.
     */
    private fun publishHealthCheckCatalog(current: AppState = _state.value) {
        AVpnService.updateHealthCheckCatalog(visibleServers(current))
    }

    /**
     * Updates only the presentation fields in the cache and leaves the stored auth result as it
     * is, so a restart restores the latest selection and settings.
     */
    private fun persistOperationalPresentation(current: AppState = _state.value) {
        AVpnApplication.vpnOperationalCache.updatePresentation(
            current.hiddenServerKeys,
            current.selectedServerKey,
            current.routingMode,
            current.autoSwitchRegion,
            current.reconnectVpn,
        )
    }

    /**
     * Uses the previous hidden keys when a previous state exists, otherwise the stored ones. It
     * keeps the previous selection if that server is still visible, else takes the first visible
     * server, else the first server even though it is hidden. Example: servers a, b with both
     * hidden gives a.
     */
    private fun selectedKey(servers: List<VpnServer>, previous: AppState?): String {
        val hidden = previous?.hiddenServerKeys ?: AVpnApplication.serverVisibilitySettings.loadHiddenKeys()
        val visible = servers.filter { it.key !in hidden }
        val previousKey = previous?.selectedServerKey
        if (previousKey != null && visible.any { server -> server.key == previousKey }) {
            return previousKey
        }
        return visible.firstOrNull()?.key ?: servers.first().key
    }

    /**
     * Without an APK URL this does nothing; otherwise the URL goes out through updateUrls.
     */
    fun openAndroidUpdate() {
        val url = _state.value.apkUrl ?: return
        _updateUrls.tryEmit(url)
    }

    /**
     * The running-load check comes first so Refreshing is never set without a load that will later
     * clear it or turn it into an error.
     */
    fun refreshSubscriptionStatus() {
        if (authJob?.isActive == true) return
        _state.value = _state.value.copy(
            subscriptionAction = SubscriptionActionState.Refreshing,
        )
        refreshAuth(RefreshReason.SubscriptionRefresh)
    }

    /**
     * Acts only on a live settings descriptor that allows this exact URL, and only while no email
     * step is open. Users still on the default email first get the Editing step to enter a real
     * one; others launch at once.
     */
    fun openPayment(execUrl: String) {
        val current = _state.value
        if (!current.settingsUILiveValid) return
        val descriptor = current.settingsUI ?: return
        if (!descriptor.allowsPaymentUrl(execUrl)) return
        if (current.paymentEmail !is PaymentEmailState.Hidden) return
        if (current.emailIsDefault) {
            _state.value = current.copy(
                paymentEmail = PaymentEmailState.Editing(execUrl),
            )
        } else {
            launchPayment(execUrl)
        }
    }

    fun closePaymentEmail() {
        val current = _state.value
        if (current.paymentEmail is PaymentEmailState.Editing) {
            _state.value = current.copy(paymentEmail = PaymentEmailState.Hidden)
        }
    }

    /**
     * appendPaymentEmail returns null for input it rejects; the Editing state then keeps its URL
     * and gains an error message, and the user can try again.
     */
    fun submitPaymentEmail(rawEmail: String) {
        val current = _state.value
        val editing = current.paymentEmail as? PaymentEmailState.Editing ?: return
        val finalUrl = appendPaymentEmail(editing.execUrl, rawEmail)
        if (finalUrl == null) {
            _state.value = current.copy(
                paymentEmail = editing.copy(error = "Введите корректный email"),
            )
            return
        }
        launchPayment(finalUrl)
    }

    /**
     * Undoes Launching so the payment button works again; does nothing in any other step.
     */
    fun paymentLaunchFailed() {
        if (_state.value.paymentEmail is PaymentEmailState.Launching) {
            _state.value = _state.value.copy(paymentEmail = PaymentEmailState.Hidden)
        }
    }

    /**
     * Launching blocks a second launch until the activity resumes or the launch fails. If the
     * one-slot buffer is still full, tryEmit returns false and the step falls back to Hidden at
     * once.
     */
    private fun launchPayment(url: String) {
        val current = _state.value
        if (current.paymentEmail is PaymentEmailState.Launching) return
        _state.value = current.copy(paymentEmail = PaymentEmailState.Launching)
        if (!_paymentUrls.tryEmit(url)) paymentLaunchFailed()
    }

    /**
     * The format is checked before the descriptor, so a bad code shows an error even when promo
     * submit is not allowed. Success and AlreadyUsed start a silent reload so the new days or
     * usage show up; refreshAuth skips it if a load is already running.
     */
    fun submitPromoCode(rawCode: String) {
        val code = normalizePromo(rawCode)
        if (code == null) {
            _state.value = _state.value.copy(
                promoEntry = PromoEntryState.Error("Введите промо-код из 4 символов"),
            )
            return
        }
        val current = _state.value
        if (!current.settingsUILiveValid ||
            current.settingsUI?.allowsPromoSubmit() != true
        ) return
        if (promoSubmitJob?.isActive == true) return
        // Submitting is set before launching, and a second call while the job is active returns
        // without touching the state.
        _state.value = current.copy(promoEntry = PromoEntryState.Submitting)
        promoSubmitJob = viewModelScope.launch {
            when (val result = promoRepository.submit(code)) {
                is PromoSubmitResult.Success -> {
                    _state.value = _state.value.copy(
                        promoEntry = PromoEntryState.Success(result.daysAdded),
                    )
                    refreshAuth(RefreshReason.PromoConfirm)
                }
                PromoSubmitResult.InvalidPromo ->
                    _state.value = _state.value.copy(
                        promoEntry = PromoEntryState.Error("Промо-код не найден"),
                    )
                PromoSubmitResult.SelfReferral ->
                    _state.value = _state.value.copy(
                        promoEntry = PromoEntryState.Error(
                            "Нельзя использовать свой собственный код",
                        ),
                    )
                PromoSubmitResult.AlreadyUsed -> {
                    _state.value = _state.value.copy(
                        promoEntry = PromoEntryState.Error(
                            "Вы уже использовали промо-код",
                        ),
                    )
                    refreshAuth(RefreshReason.PromoConfirm)
                }
                PromoSubmitResult.NoActiveAccess ->
                    _state.value = _state.value.copy(
                        promoEntry = PromoEntryState.Error(
                            "Промо-код можно применить после активации подписки",
                        ),
                    )
                PromoSubmitResult.NetworkError ->
                    _state.value = _state.value.copy(
                        promoEntry = PromoEntryState.Error(
                            "Не удалось применить код. Проверьте соединение и попробуйте снова.",
                        ),
                    )
            }
        }
    }

    /**
     * Example: " ab1c " becomes AB1C and passes; ABCDE or AB-C returns null.
     */
    private fun normalizePromo(raw: String): String? {
        val code = raw.trim().uppercase()
        return code.takeIf { it.matches(Regex("^[A-Z0-9]{4}$")) }
    }

    /**
     * Only the four family actions map to a mutation; any other action returns at once. Join needs
     * a code that normalizeFamilyCode accepts, and the other mutations send no code.
     */
    fun performFamilyAction(action: SettingsUIAction, rawFamilyCode: String? = null) {
        val mutation = when (action) {
            SettingsUIAction.EnableFamily -> FamilyMutation.Enable
            SettingsUIAction.DisableFamily -> FamilyMutation.Disable
            SettingsUIAction.SubmitFamilyCode -> FamilyMutation.Join
            SettingsUIAction.LeaveFamily -> FamilyMutation.Leave
            else -> return
        }
        val familyId = if (mutation == FamilyMutation.Join) {
            normalizeFamilyCode(rawFamilyCode.orEmpty()) ?: run {
                _state.value = _state.value.copy(
                    familyAction = FamilyActionState.Error("Введите код в формате ABCD-EFGH"),
                )
                return
            }
        } else {
            null
        }
        // The order of checks sets what the user sees: a format error first, then a silent return
        // when the descriptor forbids the action or one is already running, then a visible error
        // while an auth load runs, because its result could change what is allowed.
        val current = _state.value
        if (!current.settingsUILiveValid ||
            current.settingsUI?.allowsFamilyMutation(action) != true
        ) return
        if (familyActionJob?.isActive == true ||
            current.familyAction is FamilyActionState.Running
        ) return
        if (authJob?.isActive == true) {
            _state.value = current.copy(
                familyAction = FamilyActionState.Error("Дождитесь завершения обновления подписки"),
            )
            return
        }
        // Running is set before launching so a second call sees it at once, and appStateFor keeps
        // it across reloads.
        _state.value = current.copy(familyAction = FamilyActionState.Running(action))
        familyActionJob = viewModelScope.launch {
            // Checked again inside the coroutine because a live result may have changed the
            // descriptor between the checks above and the start of the job.
            val latest = _state.value
            if (!latest.settingsUILiveValid ||
                latest.settingsUI?.allowsFamilyMutation(action) != true
            ) {
                _state.value = latest.copy(
                    familyAction = FamilyActionState.Error(
                        "Состояние подписки изменилось. Обновите данные",
                    ),
                )
                return@launch
            }
            when (val result = familyRepository.mutate(mutation, familyId)) {
                FamilyMutationResult.Success -> {
                    // Wait for any running refresh, then confirm with a fresh one.
                    var job: Job? = null
                    // refreshAuth returns null while another load runs, so the loop joins that
                    // load and tries again. The confirm load then resets Running to Idle on
                    // success, or refreshAuth sets an error if it fails.
                    while (job == null) {
                        authJob?.join()
                        job = refreshAuth(RefreshReason.FamilyConfirm)
                    }
                    // Joining keeps familyActionJob active until the confirm load ends, so no new
                    // family action starts in between.
                    job.join()
                }
                is FamilyMutationResult.Rejected ->
                    _state.value = _state.value.copy(
                        familyAction = FamilyActionState.Error(familyErrorMessage(result.error)),
                    )
                FamilyMutationResult.NetworkError ->
                    _state.value = _state.value.copy(
                        familyAction = FamilyActionState.Error(
                            "Не удалось выполнить действие. Проверьте соединение",
                        ),
                    )
                FamilyMutationResult.ProtocolError ->
                    _state.value = _state.value.copy(
                        familyAction = FamilyActionState.Error(
                            "Не удалось выполнить действие. Попробуйте позже",
                        ),
                    )
            }
        }
    }

    /**
     * Several server error codes share one message: bad or disabled codes, stale subscription
     * state, and server or request faults are grouped, while limit, self-join and non-convertible
     * access each get their own message.
     */
    private fun familyErrorMessage(error: FamilyMutationError): String = when (error) {
        FamilyMutationError.FamilyCodeInvalid,
        FamilyMutationError.FamilyInactive ->
            "Код недействителен или семейная подписка отключена"
        FamilyMutationError.FamilyLimitReached ->
            "Достигнут лимит устройств"
        FamilyMutationError.FamilySelfJoinForbidden ->
            "Нельзя подключить устройство к собственной подписке"
        FamilyMutationError.FamilyAccessNotConvertible ->
            "Текущую подписку нельзя переключить"
        FamilyMutationError.AlreadyFamilyRoot,
        FamilyMutationError.AlreadyFamilyChild,
        FamilyMutationError.NotFamilyRoot,
        FamilyMutationError.NotFamilyChild,
        FamilyMutationError.FamilyStateInvalid,
        FamilyMutationError.DeviceNotFound ->
            "Состояние подписки изменилось. Обновите данные"
        FamilyMutationError.FamilyConfigInvalid,
        FamilyMutationError.InvalidDeviceId,
        FamilyMutationError.InvalidJson,
        FamilyMutationError.InternalError ->
            "Не удалось выполнить действие. Попробуйте позже"
    }

    /**
     * Ignored unless connected, since only then do the service's checks, and not the local probe
     * loop, fill these fields.
     */
    fun onHealthCheckUpdate(update: HealthCheckUpdate) {
        val current = _state.value
        if (current.vpnStatus != VpnStatus.CONNECTED) return
        when (update) {
            is HealthCheckUpdate.Measuring -> _state.value = current.copy(
                measuringServerKeys = current.measuringServerKeys + update.keys,
            )
            is HealthCheckUpdate.Result -> _state.value = current.copy(
                serverProbeResults = current.serverProbeResults + (update.key to update.result),
                measuringServerKeys = current.measuringServerKeys - update.key,
            )
            is HealthCheckUpdate.RecoveryPresentation -> _state.value = current.copy(
                healthRecoveryConfirming = update.confirming,
            )
        }
    }

    /**
     * CONNECTED records the server that actually came up, preferring the service's active key,
     * then a pending switch target, then the selection, and merges the service's health snapshot.
     * DISCONNECTED and ERROR drop the pending target. Afterwards the catalog and cache are updated
     * and the probes are checked again, since they run only while disconnected or in error.
     */
    fun onVpnStatus(status: VpnStatus) {
        val current = _state.value
        _state.value = when (status) {
            VpnStatus.CONNECTED -> {
                val connectedServerKey = AVpnService.activeServerKey
                    ?: current.pendingServerKey
                    ?: current.selectedServerKey
                current.copy(
                    vpnStatus = status,
                    selectedServerKey = connectedServerKey,
                    pendingServerKey = null,
                    healthRecoveryConfirming = AVpnService.healthRecoveryConfirming,
                    serverProbeResults = current.serverProbeResults +
                        AVpnService.healthCheckSnapshot(),
                )
            }
            VpnStatus.DISCONNECTED,
            VpnStatus.ERROR -> current.copy(
                vpnStatus = status,
                pendingServerKey = null,
                healthRecoveryConfirming = false,
            )
            VpnStatus.CONNECTING,
            VpnStatus.DISCONNECTING -> current.copy(
                vpnStatus = status,
                healthRecoveryConfirming = false,
            )
        }
        publishHealthCheckCatalog()
        persistOperationalPresentation()
        updateProbeLifecycle()
    }

    /**
     * Acts only when loaded, on a different key, and not during a transition; hidden keys are
     * refused. While connected with Ready it switches the tunnel: the state goes to CONNECTING
     * with pendingServerKey, and the selection changes only when onVpnStatus receives CONNECTED.
     * In every other case only the selection changes and is persisted.
     */
    fun selectServer(key: String) {
        val current = _state.value
        if (
            current.bootstrap in setOf(BootstrapState.Ready, BootstrapState.NoAccess) &&
            current.selectedServerKey != key &&
            current.vpnStatus in setOf(
                VpnStatus.DISCONNECTED,
                VpnStatus.CONNECTED,
                VpnStatus.ERROR,
            )
        ) {
            if (key in current.hiddenServerKeys) return
            if (current.bootstrap == BootstrapState.Ready &&
                current.vpnStatus == VpnStatus.CONNECTED
            ) {
                val server = visibleServers(current).find { it.key == key } ?: return
                val vless = current.xrayUuid ?: return
                _state.value = current.copy(
                    vpnStatus = VpnStatus.CONNECTING,
                    pendingServerKey = key,
                    healthRecoveryConfirming = false,
                )
                AVpnService.reconnect(server, vless, current.routingMode)
                return
            }
            _state.value = current.copy(selectedServerKey = key)
            persistOperationalPresentation()
        }
    }

    /**
     * Refuses unknown keys, changes during a transition, and any change that would leave no
     * visible server. Example: servers a and b with b hidden, so hiding a is refused.
     */
    fun toggleServerVisibility(key: String) {
        val current = _state.value
        if (current.bootstrap !in setOf(BootstrapState.Ready, BootstrapState.NoAccess)) return
        if (current.vpnStatus in setOf(VpnStatus.CONNECTING, VpnStatus.DISCONNECTING)) return
        if (current.servers.none { it.key == key }) return
        val nextHidden = if (key in current.hiddenServerKeys) {
            current.hiddenServerKeys - key
        } else {
            current.hiddenServerKeys + key
        }
        val visibleAfter = current.servers.filter { it.key !in nextHidden }
        if (visibleAfter.isEmpty()) return
        // Settings are saved only after all checks pass, so a refused toggle leaves storage
        // untouched.
        AVpnApplication.serverVisibilitySettings.saveHiddenKeys(nextHidden)
        // Unhiding restarts the probes so the newly visible server is measured.
        if (key in current.hiddenServerKeys) {
            _state.value = current.copy(hiddenServerKeys = nextHidden)
            persistOperationalPresentation()
            publishHealthCheckCatalog()
            updateProbeLifecycle(restart = true)
            return
        }
        // The first visible server after the change; it is used only when the hidden server is the
        // selected one.
        val fallback = visibleAfter.first()
        val hidingSelected = current.selectedServerKey == key
        // Hiding the connected server under Ready moves the tunnel to the fallback. Here the
        // selection changes at once together with the pending key, unlike in selectServer.
        if (current.vpnStatus == VpnStatus.CONNECTED && hidingSelected &&
            current.bootstrap == BootstrapState.Ready
        ) {
            val vless = current.xrayUuid ?: return
            _state.value = current.copy(
                vpnStatus = VpnStatus.CONNECTING,
                hiddenServerKeys = nextHidden,
                selectedServerKey = fallback.key,
                pendingServerKey = fallback.key,
                healthRecoveryConfirming = false,
            )
            persistOperationalPresentation()
            publishHealthCheckCatalog()
            AVpnService.reconnect(fallback, vless, current.routingMode)
            return
        }
        _state.value = current.copy(
            hiddenServerKeys = nextHidden,
            selectedServerKey = if (hidingSelected) fallback.key else current.selectedServerKey,
        )
        persistOperationalPresentation()
        publishHealthCheckCatalog()
        updateProbeLifecycle(restart = true)
    }

    /**
     * Local probes matter only while loaded, disconnected or in error, and with at least one
     * visible server; while connected the service's health checks take their place.
     */
    private fun probeResultsAreRelevant(current: AppState = _state.value): Boolean =
        current.bootstrap in setOf(BootstrapState.Ready, BootstrapState.NoAccess) &&
            current.vpnStatus in setOf(VpnStatus.DISCONNECTED, VpnStatus.ERROR) &&
            visibleServers(current).isNotEmpty()

    private fun probesShouldRun(current: AppState = _state.value): Boolean =
        appInForeground && probeResultsAreRelevant(current)

    /**
     * restart cancels the loop and clears the measuring keys. When probes should not run: in the
     * foreground, or when results are not relevant, the loop is cancelled; in the background with
     * relevant results a running loop only gets a wake-up request. Measuring keys are cleared once
     * no loop is active.
     */
    private fun updateProbeLifecycle(
        restart: Boolean = false,
        immediate: Boolean = false,
    ) {
        if (restart) {
            probeJob?.cancel()
            _state.value = _state.value.copy(measuringServerKeys = emptySet())
        }
        if (!probesShouldRun()) {
            if (appInForeground || !probeResultsAreRelevant()) {
                probeJob?.cancel()
                probeJob = null
            } else if (probeJob?.isActive == true) {
                probeImmediateRequests.trySend(Unit)
            }
            if (probeJob?.isActive != true && _state.value.measuringServerKeys.isNotEmpty()) {
                _state.value = _state.value.copy(measuringServerKeys = emptySet())
            }
            return
        }
        // A running loop is kept; an immediate call only sends a wake-up instead of starting a
        // second loop.
        if (probeJob?.isActive == true) {
            if (immediate) probeImmediateRequests.trySend(Unit)
            return
        }
        // Drains stale wake-ups so the new loop does not start with a leftover request.
        while (probeImmediateRequests.tryReceive().isSuccess) Unit
        probeJob = viewModelScope.launch {
            // The callbacks read the state when they are called, so a result that arrives after
            // the tunnel connects, or for a server hidden in the meantime, is dropped.
            serverProbeController.run(
                servers = { visibleServers(_state.value) },
                shouldContinue = { probesShouldRun() },
                immediateRequests = probeImmediateRequests,
                onMeasuring = { keys ->
                    val current = _state.value
                    if (!probeResultsAreRelevant(current)) return@run
                    _state.value = current.copy(
                        measuringServerKeys = current.measuringServerKeys + keys,
                    )
                },
                onResult = { key, result ->
                    val current = _state.value
                    if (!probeResultsAreRelevant(current) || key in current.hiddenServerKeys) {
                        return@run
                    }
                    _state.value = current.copy(
                        serverProbeResults = current.serverProbeResults + (key to result),
                        measuringServerKeys = current.measuringServerKeys - key,
                    )
                },
            )
        }
    }

    /**
     * All of these jobs run in viewModelScope, which is also cancelled when the model is cleared;
     * the explicit cancels stop them before super.onCleared.
     */
    override fun onCleared() {
        bootstrapRecoveryJob?.cancel()
        probeJob?.cancel()
        promoSubmitJob?.cancel()
        familyActionJob?.cancel()
        super.onCleared()
    }

    /**
     * Skips unchanged values, and otherwise writes to settings storage and to the operational
     * cache.
     */
    fun setAutoSwitchRegion(enabled: Boolean) {
        val current = _state.value
        if (current.autoSwitchRegion == enabled) return
        AVpnApplication.autoSwitchRegionSettings.save(enabled)
        _state.value = current.copy(autoSwitchRegion = enabled)
        persistOperationalPresentation()
    }

    /**
     * Same steps as setAutoSwitchRegion, for the reconnect flag.
     */
    fun setReconnectVpn(enabled: Boolean) {
        val current = _state.value
        if (current.reconnectVpn == enabled) return
        AVpnApplication.reconnectVpnSettings.save(enabled)
        _state.value = current.copy(reconnectVpn = enabled)
        persistOperationalPresentation()
    }

    /**
     * A live or starting tunnel gets the new mode at once; when disconnected the mode is only
     * stored for the next start.
     */
    fun setRoutingMode(mode: RoutingMode) {
        val current = _state.value
        if (current.routingMode == mode) return
        AVpnApplication.routingModeSettings.save(mode)
        _state.value = current.copy(routingMode = mode)
        persistOperationalPresentation()
        if (current.vpnStatus in setOf(VpnStatus.CONNECTED, VpnStatus.CONNECTING)) {
            AVpnService.updateRoutingMode(mode)
        }
    }

    /**
     * Stop also cancels an attempt still connecting; taps during DISCONNECTING are ignored.
     */
    fun toggleVpn() {
        when (_state.value.vpnStatus) {
            VpnStatus.CONNECTED, VpnStatus.CONNECTING -> AVpnService.stop()
            VpnStatus.DISCONNECTED, VpnStatus.ERROR -> startVpn()
            VpnStatus.DISCONNECTING -> Unit
        }
    }

    /**
     * Starts only the selected visible server, with Ready bootstrap, a uuid and eligible access. A
     * probe that reported Unavailable blocks the start; otherwise it needs either an eligible
     * cached snapshot or a Reachable probe. Example: with no cache and no probe result yet,
     * nothing starts until the probe reports Reachable.
     */
    fun startVpn() {
        val current = _state.value
        val server = visibleServers(current).firstOrNull { it.key == current.selectedServerKey } ?: return
        val vless = current.xrayUuid ?: return
        if (current.bootstrap != BootstrapState.Ready) return
        if (!current.operationalAccessEligible) return
        val probeResult = current.serverProbeResults[server.key]
        if (probeResult is ServerProbeResult.Unavailable) return
        val snapshot = AVpnApplication.vpnOperationalCache.load()
        if (snapshot?.isEligible() == true || probeResult is ServerProbeResult.Reachable) {
            AVpnService.start(server, vless, current.routingMode)
        }
    }
}
