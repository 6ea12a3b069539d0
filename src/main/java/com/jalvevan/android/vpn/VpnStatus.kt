package com.jalvevan.android.vpn

/** Tunnel state published by AVpnService to its listener and read by the screen. */
enum class VpnStatus {
    CONNECTED,
    CONNECTING,
    DISCONNECTED,
    DISCONNECTING,
    ERROR,
}
