package com.jalvevan.android.ui

import android.content.Context

import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType

import com.jalvevan.android.domain.VpnServer

/**
 * Tap handler for one server row; selection flag and selected keys are captured when the row is
 * built.
 */
@Suppress("FunctionName")
fun ServerTapHandler(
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

/**
 * A light tick confirms the tap before the key goes to onSelect; the model decides whether the
 * selection may change, so the remaining captured values are not consulted here.
 */
@Suppress("UNUSED_PARAMETER")
internal fun handleMainScreenServerTap(
    isSelected: Boolean,
    servers: List<VpnServer>,
    haptics: HapticFeedback,
    context: Context,
    onSelect: (String) -> Unit,
    server: VpnServer,
    selectedKeys: Set<String>,
) {
    haptics.performHapticFeedback(HapticFeedbackType.TextHandleMove)
    ServerSelectAction(onSelect, server)()
}
