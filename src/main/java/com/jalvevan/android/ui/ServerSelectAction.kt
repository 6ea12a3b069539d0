/*
 * Zero-argument callback that passes the captured server's key to the selection handler.
 */
package com.jalvevan.android.ui

import com.jalvevan.android.domain.VpnServer

class ServerSelectAction(
    private val onSelect: (String) -> Unit,
    private val server: VpnServer,
) : () -> Unit {
    override fun invoke() {
        onSelect(server.key)
    }
}
