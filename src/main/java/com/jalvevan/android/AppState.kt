package com.jalvevan.android

import com.jalvevan.android.data.AndroidBuildStatus
import com.jalvevan.android.data.SettingsUIDescriptor
import com.jalvevan.android.domain.RoutingMode
import com.jalvevan.android.domain.VpnServer
import com.jalvevan.android.probe.ServerProbeResult
import com.jalvevan.android.vpn.VpnStatus
import java.time.LocalDate

/**
 * Immutable state snapshot. Every field has a default, so AppState() means still loading and
 * disconnected, with no servers, no selection and all actions idle; only autoSwitchRegion and
 * reconnectVpn start true. Since this is a data class of vals, a change means a new instance made
 * with copy(), and equality compares every field, including the servers list and probe map.
 */
data class AppState(
  val bootstrap: BootstrapState = BootstrapState.Loading,
  val vpnStatus: VpnStatus = VpnStatus.DISCONNECTED,
  val xrayUuid: String? = null,
  val servers: List<VpnServer> = emptyList(),
  val hiddenServerKeys: Set<String> = emptySet(),
  val selectedServerKey: String? = null,
  val pendingServerKey: String? = null,
  val email: String? = null,
  val defaultEmail: String? = null,
  val emailIsDefault: Boolean = false,
  val expiresAt: LocalDate? = null,
  val operationalAccessEligible: Boolean = false,
  val androidLatestVersionCode: Int? = null,
  val buildStatus: AndroidBuildStatus? = null,
  val apkUrl: String? = null,
  /**
   * Settings-screen descriptor currently in effect. Null when none is available.
   */
  val settingsUI: SettingsUIDescriptor? = null,
  /**
   * True when the settings descriptor currently in effect passed validation.
   */
  val settingsUILiveValid: Boolean = false,
  /**
   * Why the running build is blocked. Null = not blocked.
   */
  val expiredBuildNotice: ExpiredBuildNotice? = null,
  val promoEntry: PromoEntryState = PromoEntryState.Idle,
  val familyAction: FamilyActionState = FamilyActionState.Idle,
  val routingMode: RoutingMode = RoutingMode.LOCAL,
  val autoSwitchRegion: Boolean = true,
  val reconnectVpn: Boolean = true,
  val subscriptionAction: SubscriptionActionState = SubscriptionActionState.Idle,
  val paymentEmail: PaymentEmailState = PaymentEmailState.Hidden,
  /** True while a health recovery is being confirmed. */
  val healthRecoveryConfirming: Boolean = false,
  /**
   * Latest probe result per server key. Empty until probes have run.
   */
  val serverProbeResults: Map<String, ServerProbeResult> = emptyMap(),
  /**
   * Server keys currently being measured.
   */
  val measuringServerKeys: Set<String> = emptySet(),
)
