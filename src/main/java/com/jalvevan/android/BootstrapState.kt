/*
 * Seven exclusive bootstrap states: loading, ready, and five distinct failure kinds.
 */
package com.jalvevan.android

enum class BootstrapState {
    Loading,
    Ready,
    NoAccess,
    NetworkError,
    DebugConfigurationError,
    ProtocolError,
    NoSupportedServers
}
