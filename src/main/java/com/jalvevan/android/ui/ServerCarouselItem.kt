/*
 * Draws one entry of a lazy server list: the city name above a country flag, with an optional
 * overlay mark for probing or unavailability. The invoke operator looks up the server by index and
 * derives its selection, connection and probe flags from the constructor values. Those flags then
 * set the text and flag alphas, choose the overlay, and decide whether a tap reaches onSelect.
 */
package com.jalvevan.android.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.jalvevan.android.domain.VpnServer
import com.jalvevan.android.probe.ServerProbeResult
import com.jalvevan.android.vpn.VpnStatus

internal class ServerCarouselItem(
    private val items: List<VpnServer>,
    private val selectedKey: String,
    private val vpnStatus: VpnStatus,
    private val probeResults: Map<String, ServerProbeResult>,
    private val healthRecoveryConfirming: Boolean,
    private val measuringKeys: Set<String>,
    private val enabled: Boolean,
    private val itemWidth: Dp,
    private val onSelect: (VpnServer) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // index must lie within items, or the lookup throws.
        val server = items[index]
        val selected = server.key == selectedKey
        // Probe results affect the look only in these states. CONNECTED is handled separately
        // below.
        val interactive =
            vpnStatus in setOf(VpnStatus.DISCONNECTED, VpnStatus.CONNECTING, VpnStatus.ERROR)
        val connectedSelection = vpnStatus == VpnStatus.CONNECTED
        val result = probeResults[server.key]
        // The recovering state applies only to the selected server, while connected and while
        // health recovery is being confirmed.
        val showRecovering = connectedSelection && selected && healthRecoveryConfirming
        // A pending measurement shows the loading mark only until a result arrives, even if the
        // key is still in measuringKeys.
        val showProbeLoading =
            (
                interactive &&
                    server.key in measuringKeys &&
                    result == null
                ) ||
                showRecovering
        // While connected, only non-selected servers can be marked unavailable, so the active
        // server never looks unavailable.
        val unavailable =
            (interactive || (connectedSelection && !selected)) &&
                result is ServerProbeResult.Unavailable
        // The factor multiplies the flag alpha below: a selected unavailable flag gets 0.28 and an
        // unselected one gets 0.5 × 0.28 = 0.14.
        val flagAlpha = if (unavailable) 0.28f else 1f
        // Taps are ignored when disabled, unavailable, recovering or connecting.
        Column(
            Modifier
                .width(itemWidth)
                .clickable(
                    enabled =
                        enabled &&
                            !unavailable &&
                            !showRecovering &&
                            vpnStatus != VpnStatus.CONNECTING,
                ) { onSelect(server) },
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // City text is brightest when selected. Unavailability raises a selected label to 0.42
            // but dims an unselected one to 0.18.
            Text(
                text = server.city,
                color =
                    Color.White.copy(
                        alpha =
                            when {
                                selected && unavailable -> 0.42f
                                selected -> 0.75f
                                unavailable -> 0.18f
                                else -> 0.30f
                            },
                    ),
                fontSize = 10.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            Spacer(Modifier.height(5.dp))
            Box(contentAlignment = Alignment.Center) {
                CountryFlag(
                    server.country,
                    Modifier
                        .size(width = 68.dp, height = 46.dp)
                        .clip(RoundedCornerShape(5.dp)),
                    if (selected) 1f * flagAlpha else 0.5f * flagAlpha,
                )
                // At most one mark can show. Loading needs either no result or the selected
                // connected server, and neither case can count as unavailable.
                when {
                    showProbeLoading -> ServerProbeLoadingMark()
                    unavailable -> UnavailableServerMark()
                }
            }
        }
    }
}
