package com.jalvevan.android.data

import android.content.Context
import com.jalvevan.android.domain.RoutingMode
import com.jalvevan.android.domain.VpnServer
import com.jalvevan.android.domain.VpnTransport
import java.time.LocalDate
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * The last live auth result with the choices that go with it and the connection the user wanted,
 * kept across processes: the screen shows it before the network answers, and a sticky restart of
 * the service reads the wanted connection from it. The main thread and the service's IO threads
 * both use it, so every read-modify-write runs under one lock.
 */
class VpnOperationalCache(context: Context) {
    private val preferences = context.getSharedPreferences(FILE, Context.MODE_PRIVATE)
    private val lock = Any()
    /**
     * Decoded once per process; afterwards the preferences are only written, so the service's
     * frequent reads don't parse JSON each time.
     */
    private var loaded = false
    private var cached: Snapshot? = null

    data class Snapshot(
        /** Ready or NoAccess. */
        val result: BootstrapResult,
        val hiddenServerKeys: Set<String>,
        val selectedServerKey: String?,
        /** The server the tunnel last came up on. */
        val activeServerKey: String?,
        /** The server the last start or reconnect headed for. */
        val targetServerKey: String?,
        val wantedConnected: Boolean,
        val routingMode: RoutingMode,
        val autoSwitchRegion: Boolean,
        val reconnectVpn: Boolean,
    ) {
        val servers: List<VpnServer>
            get() = serversOf(result).orEmpty()

        /** The rule AppViewModel.appStateFor uses: Ready, with an expiry strictly after today. */
        fun isEligible(): Boolean =
            (result as? BootstrapResult.Ready)?.expiresAt?.isAfter(LocalDate.now()) == true
    }

    /** Null when nothing was saved, or what was saved can no longer be read. */
    fun load(): Snapshot? = synchronized(lock) { current() }

    /**
     * Replaces the result and the presentation choices. The connection fields survive, because a
     * refreshed result doesn't change which tunnel the user wanted.
     */
    fun save(
        result: BootstrapResult,
        hiddenServerKeys: Set<String>,
        selectedServerKey: String?,
        routingMode: RoutingMode,
        autoSwitchRegion: Boolean,
        reconnectVpn: Boolean,
    ) {
        // Only Ready and NoAccess carry something worth keeping.
        if (serversOf(result) == null) return
        synchronized(lock) {
            val previous = current()
            store(
                Snapshot(
                    result = result,
                    hiddenServerKeys = hiddenServerKeys,
                    selectedServerKey = selectedServerKey,
                    activeServerKey = previous?.activeServerKey,
                    targetServerKey = previous?.targetServerKey,
                    wantedConnected = previous?.wantedConnected ?: false,
                    routingMode = routingMode,
                    autoSwitchRegion = autoSwitchRegion,
                    reconnectVpn = reconnectVpn,
                ),
            )
        }
    }

    fun updatePresentation(
        hiddenServerKeys: Set<String>,
        selectedServerKey: String?,
        routingMode: RoutingMode,
        autoSwitchRegion: Boolean,
        reconnectVpn: Boolean,
    ) = update { snapshot ->
        snapshot.copy(
            hiddenServerKeys = hiddenServerKeys,
            selectedServerKey = selectedServerKey,
            routingMode = routingMode,
            autoSwitchRegion = autoSwitchRegion,
            reconnectVpn = reconnectVpn,
        )
    }

    fun markWantedConnected(key: String) = update { snapshot ->
        snapshot.copy(wantedConnected = true, targetServerKey = key)
    }

    fun markActiveServer(key: String) = update { snapshot -> snapshot.copy(activeServerKey = key) }

    fun markDisconnected() = update { snapshot ->
        snapshot.copy(wantedConnected = false, activeServerKey = null, targetServerKey = null)
    }

    /** With no snapshot saved there is no result to attach the change to, so it is dropped. */
    private fun update(change: (Snapshot) -> Snapshot) {
        synchronized(lock) {
            val previous = current() ?: return
            store(change(previous))
        }
    }

    private fun current(): Snapshot? {
        if (!loaded) {
            cached = preferences.getString(KEY, null)?.let(::decode)
            loaded = true
        }
        return cached
    }

    private fun store(value: Snapshot) {
        cached = value
        loaded = true
        preferences.edit()
            .putString(KEY, encode(value).toString())
            .apply()
    }

    /**
     * Servers go in the /api/auth shape and the descriptor in SettingsUIParser's shape, so the
     * parsers that read live responses read these back. A null value is left out.
     */
    private fun encode(value: Snapshot): JSONObject = JSONObject().apply {
        when (val result = value.result) {
            is BootstrapResult.Ready -> {
                put("status", STATUS_READY)
                put("xray_uuid", result.uuid)
                put("expires_at", result.expiresAt?.toString())
                putCommon(
                    result.servers, result.email, result.defaultEmail, result.emailIsDefault,
                    result.androidLatestVersionCode, result.buildStatus, result.apkUrl, result.settingsUI,
                )
            }

            is BootstrapResult.NoAccess -> {
                put("status", STATUS_NO_ACCESS)
                putCommon(
                    result.servers, result.email, result.defaultEmail, result.emailIsDefault,
                    result.androidLatestVersionCode, result.buildStatus, result.apkUrl, result.settingsUI,
                )
            }

            else -> error("Not a cacheable result")
        }
        put("hidden_server_keys", JSONArray(value.hiddenServerKeys.toList()))
        put("selected_server_key", value.selectedServerKey)
        put("active_server_key", value.activeServerKey)
        put("target_server_key", value.targetServerKey)
        put("wanted_connected", value.wantedConnected)
        put("routing_mode", value.routingMode.persistedValue)
        put("auto_switch_region", value.autoSwitchRegion)
        put("reconnect_vpn", value.reconnectVpn)
    }

    private fun JSONObject.putCommon(
        servers: List<VpnServer>,
        email: String?,
        defaultEmail: String?,
        emailIsDefault: Boolean,
        androidLatestVersionCode: Int?,
        buildStatus: AndroidBuildStatus?,
        apkUrl: String?,
        settingsUI: SettingsUIRoot,
    ) {
        put("servers", JSONArray().apply { servers.forEach { put(serverJson(it)) } })
        put("email", email)
        put("default_email", defaultEmail)
        put("email_is_default", emailIsDefault)
        put("android_latest_version_code", androidLatestVersionCode)
        put("build_status", buildStatus?.name?.lowercase())
        put("apk_url", apkUrl)
        if (settingsUI is SettingsUIRoot.Valid) {
            put("settings_ui", SettingsUIParser.toJson(settingsUI.descriptor))
        }
    }

    private fun serverJson(server: VpnServer): JSONObject = JSONObject().apply {
        put("host", server.host)
        put("port", server.port)
        put("country", server.country)
        put("city", server.city)
        when (val transport = server.transport) {
            is VpnTransport.Reality -> {
                put("public_key", transport.publicKey)
                put("short_id", transport.shortId)
                put("sni", transport.sni)
                put("fingerprint", transport.fingerprint)
                put("flow", transport.flow)
            }

            is VpnTransport.ShadowTls -> {
                put("use_shadow_tls", true)
                put("shadow_tls_password", transport.password)
                put("shadow_tls_handshake", transport.handshakeServer)
            }
        }
    }

    /** A value this build can't read (corrupt, or from another format) counts as nothing saved. */
    private fun decode(raw: String): Snapshot? = try {
        val json = JSONObject(raw)
        val servers = AuthServerMapper.parse(json.getJSONArray("servers"))
        val settingsUI = json.optJSONObject("settings_ui")
            ?.let(SettingsUIParser::parseDescriptor)
            ?.let { SettingsUIRoot.Valid(it) }
            ?: SettingsUIRoot.Unavailable
        val buildStatus = json.stringOrNull("build_status")?.let { status ->
            AndroidBuildStatus.entries.firstOrNull { it.name.lowercase() == status }
        }
        val result = when (json.getString("status")) {
            STATUS_READY -> servers?.let {
                BootstrapResult.Ready(
                    uuid = json.getString("xray_uuid"),
                    servers = it,
                    expiresAt = json.stringOrNull("expires_at")?.let(LocalDate::parse),
                    email = json.stringOrNull("email"),
                    defaultEmail = json.stringOrNull("default_email"),
                    emailIsDefault = json.getBoolean("email_is_default"),
                    androidLatestVersionCode = json.intOrNull("android_latest_version_code"),
                    buildStatus = buildStatus,
                    apkUrl = json.stringOrNull("apk_url"),
                    settingsUI = settingsUI,
                )
            }

            STATUS_NO_ACCESS -> servers?.let {
                BootstrapResult.NoAccess(
                    servers = it,
                    email = json.stringOrNull("email"),
                    defaultEmail = json.stringOrNull("default_email"),
                    emailIsDefault = json.getBoolean("email_is_default"),
                    androidLatestVersionCode = json.intOrNull("android_latest_version_code"),
                    buildStatus = buildStatus,
                    apkUrl = json.stringOrNull("apk_url"),
                    settingsUI = settingsUI,
                )
            }

            else -> null
        }
        result?.let {
            val hidden = json.getJSONArray("hidden_server_keys")
            Snapshot(
                result = it,
                hiddenServerKeys = (0 until hidden.length()).map(hidden::getString).toSet(),
                selectedServerKey = json.stringOrNull("selected_server_key"),
                activeServerKey = json.stringOrNull("active_server_key"),
                targetServerKey = json.stringOrNull("target_server_key"),
                wantedConnected = json.getBoolean("wanted_connected"),
                routingMode = RoutingMode.fromPersisted(json.stringOrNull("routing_mode")),
                autoSwitchRegion = json.getBoolean("auto_switch_region"),
                reconnectVpn = json.getBoolean("reconnect_vpn"),
            )
        }
    } catch (e: JSONException) {
        null
    }

    // isNull is also true for an absent key, which is how a null was written.
    private fun JSONObject.stringOrNull(name: String): String? = if (isNull(name)) null else getString(name)

    private fun JSONObject.intOrNull(name: String): Int? = if (isNull(name)) null else getInt(name)

    private companion object {
        /** A file of its own, so clearing this cache never touches the user's settings. */
        const val FILE = "avpn_operational_cache"
        const val KEY = "snapshot"
        const val STATUS_READY = "active"
        const val STATUS_NO_ACCESS = "no_access"

        fun serversOf(result: BootstrapResult): List<VpnServer>? = when (result) {
            is BootstrapResult.Ready -> result.servers
            is BootstrapResult.NoAccess -> result.servers
            else -> null
        }
    }
}
