package com.jalvevan.android.ui

import android.content.Context

import androidx.compose.ui.hapticfeedback.HapticFeedback

import com.jalvevan.android.domain.VpnServer

/**
 * Tap handler for one server row; selection flag and selected keys are captured when the row is
 * built.
 */
@Suppress("FunctionName")
fun MainScreenLambda50(
    isSelected: Boolean,
    servers: List<VpnServer>,
    haptics: HapticFeedback,
    context: Context,
    onSelect: (String) -> Unit,
    server: VpnServer,
    selectedKeys: Set<String>,
): () -> Unit = fun() {
    handleMainScreenServerTap(
        isSelected,
        servers,
        haptics,
        context,
        onSelect,
        server,
        selectedKeys,
    )
}
