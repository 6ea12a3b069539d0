/*
 * Models the outcomes of a bootstrap step: Ready and NoAccess carry servers, email details,
 * app-update info and the settings UI, while the data objects mark failures with no payload.
 * Because the interface is sealed, a when over it can be exhaustive.
 */
package com.jalvevan.android.data

import com.jalvevan.android.domain.VpnServer
import java.time.LocalDate

sealed interface BootstrapResult {
    data class Ready(
        val uuid: String,
        val servers: List<VpnServer>,
        val expiresAt: LocalDate?,
        val email: String?,
        val defaultEmail: String?,
        val emailIsDefault: Boolean,
        val androidLatestVersionCode: Int?,
        val buildStatus: AndroidBuildStatus?,
        val apkUrl: String?,
        val settingsUI: SettingsUIRoot,
    ) : BootstrapResult
    /**
     * Carries the same fields as Ready except uuid and expiresAt.
     */
    data class NoAccess(
        val servers: List<VpnServer>,
        val email: String?,
        val defaultEmail: String?,
        val emailIsDefault: Boolean,
        val androidLatestVersionCode: Int?,
        val buildStatus: AndroidBuildStatus?,
        val apkUrl: String?,
        val settingsUI: SettingsUIRoot,
    ) : BootstrapResult
    data object ProtocolError : BootstrapResult
    data object NetworkError : BootstrapResult
    data object DebugConfigurationError : BootstrapResult
    data object NoSupportedServers : BootstrapResult
}
