/*
 * Draws the app's whole Compose UI from an AppState snapshot and a caller-owned flag that swaps in
 * the settings screen. When the flag is off, the bootstrap state picks a loading spinner, the main
 * screen, or one of four error screens that all retry through the model. The main screen stacks
 * the VPN status, the connect control, a server carousel with the selected server's latest
 * round-trip time, and subscription and update notices. Apart from the settings flag and the email
 * field's text, user actions go to MainActivity or its model rather than changing state here. The
 * expired-build and payment-email dialogs are drawn last, so they float over any screen.
 */
package com.jalvevan.android

import android.net.VpnService

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.jalvevan.android.config.ServerProbeConfig
import com.jalvevan.android.data.SettingsUIDescriptor
import com.jalvevan.android.domain.VpnServer
import com.jalvevan.android.probe.ServerProbeResult
import com.jalvevan.android.ui.MainScreenDialog
import com.jalvevan.android.ui.ServerCarouselItem
import com.jalvevan.android.ui.ServerCarouselKeyLambda
import com.jalvevan.android.ui.ServerCarouselTypeLambda
import com.jalvevan.android.ui.ServerTapHandler
import com.jalvevan.android.ui.SettingsScreen
import com.jalvevan.android.vpn.VpnStatus

import java.time.format.DateTimeFormatter

/**
 * Fixed palette for this screen: the page and card backgrounds, then the three round-trip-time
 * bands that rttColor picks from.
 */
private val ScreenBackground = Color(0xFF0E1116)
private val CardBackground = Color(0xFF1A1F27)
private val RttGreen = Color(0xFF3DDC84)
private val RttYellow = Color(0xFFF5C542)
private val RttRed = Color(0xFFE5484D)
/**
 * Formats the subscription expiry as a two-digit day and month and a four-digit year, separated by
 * dots.
 */
private val ExpiryFormat: DateTimeFormatter = DateTimeFormatter.ofPattern("dd.MM.yyyy")

/**
 * Recomposes from the given state on every change. showSettingsState belongs to the caller, so
 * opening and closing settings only flips that flag and leaves the bootstrap state alone.
 */
@Composable
fun AppContent(
    activity: MainActivity,
    state: AppState,
    showSettingsState: MutableState<Boolean>,
) {
    // The activity's theme is the light default over a transparent surface; this screen paints its
    // own dark background, so material text and controls need the dark scheme to stay readable.
    MaterialTheme(colorScheme = darkColorScheme()) {
        // White contentColor is inherited by every Text below that sets no color of its own, which
        // is why most texts here only set alpha.
        Surface(
            Modifier.fillMaxSize(),
            color = ScreenBackground,
            contentColor = Color.White,
        ) {
            // While the flag is true, settings replace the bootstrap flow entirely, even during
            // loading or after an error.
            if (showSettingsState.value) {
                SettingsScreen(
                    activity = activity,
                    state = state,
                    onClose = { showSettingsState.value = false },
                )
            } else {
                // One retry action is shared by all four error screens, so every failure kind
                // restarts the bootstrap the same way.
                val retry = { activity.model.retryBootstrap() }
                // Each bootstrap state maps to exactly one full screen; the dialogs below are the
                // only things layered on top.
                when (state.bootstrap) {
                    BootstrapState.Loading -> LoadingScreen()
                    // Ready and NoAccess share the main screen, which tells them apart itself:
                    // only Ready shows the subscription badge, and only NoAccess shows the
                    // missing-subscription card.
                    BootstrapState.Ready, BootstrapState.NoAccess ->
                        MainScreen(activity, state, onOpenSettings = { showSettingsState.value = true })
                    // The error screens differ only in their title and body text.
                    BootstrapState.NetworkError -> BootstrapErrorScreen(
                        title = "Нет соединения с сервером",
                        body = "Проверьте подключение к интернету и попробуйте ещё раз.",
                        onRetry = retry,
                    )
                    BootstrapState.ProtocolError -> BootstrapErrorScreen(
                        title = "Не удалось обработать ответ сервера",
                        body = "Попробуйте ещё раз чуть позже.",
                        onRetry = retry,
                    )
                    BootstrapState.NoSupportedServers -> BootstrapErrorScreen(
                        title = "Нет доступных серверов",
                        body = "Сейчас нет серверов, которые поддерживает это приложение.",
                        onRetry = retry,
                    )
                    // A debug configuration error still offers retry, which goes through the same
                    // bootstrap call as the other errors.
                    BootstrapState.DebugConfigurationError -> BootstrapErrorScreen(
                        title = "Ошибка конфигурации",
                        body = "Отладочная сборка настроена неверно.",
                        onRetry = retry,
                    )
                }
            }
            // Dialogs sit above whichever screen is shown, settings included.
            state.expiredBuildNotice?.let { notice ->
                ExpiredBuildDialog(onDownload = { activity.openExpiredBuildUpdate(notice.generation) })
            }
            (state.paymentEmail as? PaymentEmailState.Editing)?.let { editing ->
                PaymentEmailDialog(
                    editing = editing,
                    onSubmit = { email -> activity.model.submitPaymentEmail(email) },
                    onDismiss = { activity.model.closePaymentEmail() },
                )
            }
        }
    }
}

/**
 * systemBarsPadding keeps the centred spinner and label clear of the status and navigation bars.
 */
@Composable
private fun LoadingScreen() {
    Column(
        Modifier
            .fillMaxSize()
            .systemBarsPadding(),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        CircularProgressIndicator(color = Color.White)
        Spacer(Modifier.height(16.dp))
        Text("Загрузка…", color = Color.White.copy(alpha = 0.7f))
    }
}

@Composable
private fun BootstrapErrorScreen(
    title: String,
    body: String,
    onRetry: () -> Unit,
) {
    // The horizontal padding keeps long, centred error text from running to the screen edges.
    Column(
        Modifier
            .fillMaxSize()
            .systemBarsPadding()
            .padding(horizontal = 32.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(title, fontSize = 18.sp, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center)
        Spacer(Modifier.height(8.dp))
        Text(body, color = Color.White.copy(alpha = 0.6f), fontSize = 14.sp, textAlign = TextAlign.Center)
        Spacer(Modifier.height(20.dp))
        Button(onClick = onRetry) {
            Text("Повторить")
        }
    }
}

/**
 * The column scrolls vertically, so on short screens the subscription and update cards below the
 * carousel stay reachable.
 */
@Composable
private fun MainScreen(
    activity: MainActivity,
    state: AppState,
    onOpenSettings: () -> Unit,
) {
    // Computed once per composition and handed to the carousel, so the row's count, keys and items
    // all come from the same list.
    val visibleServers = activity.model.visibleServers(state)
    Column(
        Modifier
            .fillMaxSize()
            .systemBarsPadding()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp, vertical = 12.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text(stringResource(R.string.app_name), fontSize = 22.sp, fontWeight = FontWeight.Bold)
            // The badge appears only for Ready; the family variant is chosen when the settings
            // descriptor shows a family role.
            if (state.bootstrap == BootstrapState.Ready) {
                val family = hasFamilyRole(state.settingsUI)
                Spacer(Modifier.width(8.dp))
                Image(
                    painter = painterResource(
                        if (family) R.drawable.subscription_family_active else R.drawable.subscription_active,
                    ),
                    contentDescription = if (family) "Семейная подписка активна" else "Подписка активна",
                    modifier = Modifier.size(22.dp),
                )
            }
            // The weighted spacer takes the leftover width, pushing the settings button to the
            // right edge.
            Spacer(Modifier.weight(1f))
            IconButton(onClick = onOpenSettings) {
                Image(
                    painter = painterResource(R.drawable.gears_icon),
                    contentDescription = "Настройки",
                    modifier = Modifier.size(26.dp),
                )
            }
        }
        Spacer(Modifier.height(32.dp))
        Text(
            stringResource(statusText(state.vpnStatus)),
            color = Color.White.copy(alpha = 0.8f),
            fontSize = 16.sp,
        )
        Spacer(Modifier.height(20.dp))
        // The click handler receives the status read in this composition, which decides whether
        // consent is needed first.
        ConnectControl(state.vpnStatus, onClick = { onConnectClick(activity, state.vpnStatus) })
        Spacer(Modifier.height(28.dp))
        ServerCarousel(activity, state, visibleServers)
        Spacer(Modifier.height(10.dp))
        SelectedServerRtt(state)
        Spacer(Modifier.height(28.dp))
        // No expiry line is shown when the result carries no expiry.
        state.expiresAt?.let { expiresAt ->
            Text("Подписка до ${expiresAt.format(ExpiryFormat)}", fontSize = 14.sp)
        }
        // A null or blank email shows nothing, spacer included.
        state.email?.takeIf { it.isNotBlank() }?.let { email ->
            Spacer(Modifier.height(4.dp))
            Text(email, color = Color.White.copy(alpha = 0.6f), fontSize = 13.sp)
        }
        if (state.bootstrap == BootstrapState.NoAccess) {
            Spacer(Modifier.height(16.dp))
            NoticeCard {
                Text("Нет активной подписки", fontWeight = FontWeight.SemiBold)
                Spacer(Modifier.height(4.dp))
                Text(
                    "Продлите подписку в настройках, чтобы подключиться.",
                    color = Color.White.copy(alpha = 0.6f),
                    fontSize = 13.sp,
                    textAlign = TextAlign.Center,
                )
            }
        }
        val latestVersionCode = state.androidLatestVersionCode
        // The update card appears only when the server reports a version code strictly greater
        // than this build's; a null or an equal code shows nothing.
        if (latestVersionCode != null && latestVersionCode > BuildConfig.VERSION_CODE) {
            Spacer(Modifier.height(16.dp))
            NoticeCard {
                Text("Доступна новая версия", fontWeight = FontWeight.SemiBold)
                Spacer(Modifier.height(8.dp))
                Button(onClick = { activity.model.openAndroidUpdate() }) {
                    Text("Обновить")
                }
            }
        }
    }
}

@Composable
private fun NoticeCard(content: @Composable () -> Unit) {
    // Shared frame for the notices: rounded, filled with the card colour, with content centred.
    Column(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(CardBackground)
            .padding(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        content()
    }
}

@Composable
private fun ConnectControl(
    status: VpnStatus,
    onClick: () -> Unit,
) {
    // Disconnect is offered while connected or connecting; in every other status, disconnecting
    // and error included, the label reads Connect.
    val label = stringResource(
        if (status == VpnStatus.CONNECTED || status == VpnStatus.CONNECTING) {
            R.string.action_disconnect
        } else {
            R.string.action_connect
        },
    )
    // Clip comes before clickable so the ripple follows the rounded shape, and padding comes after
    // so the padded area is also part of the tap target.
    Row(
        Modifier
            .clip(RoundedCornerShape(32.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Image(
            painter = painterResource(R.drawable.slider_button),
            contentDescription = label,
            modifier = Modifier.size(width = 88.dp, height = 44.dp),
        )
        Spacer(Modifier.width(12.dp))
        Text(label, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
    }
}

/**
 * A start needs the system's VPN consent first: when prepare returns an intent, the start waits
 * for the permission result (MainActivity runs pendingStart only on RESULT_OK). Stops and taps
 * while disconnecting go straight to the model.
 */
private fun onConnectClick(activity: MainActivity, status: VpnStatus) {
    // Only a start from DISCONNECTED or ERROR can need consent; every other status goes straight
    // to toggleVpn below.
    if (status == VpnStatus.DISCONNECTED || status == VpnStatus.ERROR) {
        // prepare returns null when this app already holds VPN permission, and then the start
        // proceeds at once.
        val consent = VpnService.prepare(activity)
        if (consent != null) {
            // pendingStart is set before launch because the permission result arrives later
            // through MainActivity's launcher, which then decides whether to run it.
            activity.pendingStart = { activity.model.toggleVpn() }
            activity.permission.launch(consent)
            return
        }
    }
    activity.model.toggleVpn()
}

@Composable
private fun ServerCarousel(
    activity: MainActivity,
    state: AppState,
    visibleServers: List<VpnServer>,
) {
    val haptics = LocalHapticFeedback.current
    val context = LocalContext.current
    val selectedKey = state.selectedServerKey.orEmpty()
    // One item builder serves every index of the row. Taps are disabled while disconnecting, and
    // each tap builds a ServerTapHandler from the tapped server, whether it is the current
    // selection and the selection set, then invokes it at once.
    val item = ServerCarouselItem(
        items = visibleServers,
        selectedKey = selectedKey,
        vpnStatus = state.vpnStatus,
        probeResults = state.serverProbeResults,
        healthRecoveryConfirming = state.healthRecoveryConfirming,
        measuringKeys = state.measuringServerKeys,
        enabled = state.vpnStatus != VpnStatus.DISCONNECTING,
        itemWidth = 76.dp,
        onSelect = { server ->
            ServerTapHandler(
                server.key == selectedKey,
                visibleServers,
                haptics,
                context,
                { key -> activity.model.selectServer(key) },
                server,
                setOfNotNull(state.selectedServerKey),
            )()
        },
    )
    // A LazyRow composes only the servers in view, spaced by 8 dp with a small edge padding.
    LazyRow(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        contentPadding = PaddingValues(horizontal = 4.dp),
    ) {
        // The key lambda casts each element to VpnServer and returns its key, so items keep their
        // identity and scroll position when servers are hidden, shown or reordered.
        items(
            count = visibleServers.size,
            key = ServerCarouselKeyLambda({ _, server -> (server as VpnServer).key }, visibleServers),
            contentType = ServerCarouselTypeLambda(visibleServers),
        ) { index ->
            item(this, index)
        }
    }
}

@Composable
private fun SelectedServerRtt(state: AppState) {
    // With no selected server nothing is drawn and the space stays empty.
    val key = state.selectedServerKey ?: return
    // The line shows the last result stored for the selected key: milliseconds coloured by band,
    // or a red unavailable label.
    when (val result = state.serverProbeResults[key]) {
        is ServerProbeResult.Reachable -> Text(
            "${result.rttMs} мс",
            color = rttColor(result.rttMs),
            fontSize = 14.sp,
        )
        ServerProbeResult.Unavailable -> Text("Недоступен", color = RttRed, fontSize = 14.sp)
        // Nothing to show until a measurement finishes.
        ServerProbeResult.Measuring, null -> Unit
    }
}

/**
 * Both bounds are inclusive: a time exactly equal to the green bound is green, one just above it
 * but not above the yellow bound is yellow, and anything higher is red.
 */
private fun rttColor(rttMs: Int): Color = when {
    rttMs <= ServerProbeConfig.GREEN_RTT_UPPER_BOUND_MS -> RttGreen
    rttMs <= ServerProbeConfig.YELLOW_RTT_UPPER_BOUND_MS -> RttYellow
    else -> RttRed
}

/**
 * Returns a string resource id, not text; MainScreen resolves it with stringResource so the label
 * follows the device locale.
 */
private fun statusText(status: VpnStatus): Int = when (status) {
    VpnStatus.CONNECTED -> R.string.status_connected
    VpnStatus.CONNECTING -> R.string.status_connecting
    VpnStatus.DISCONNECTED -> R.string.status_disconnected
    VpnStatus.DISCONNECTING -> R.string.status_disconnecting
    VpnStatus.ERROR -> R.string.status_error
}

/**
 * The descriptor shows the family code to a family's owner and the family status to a member;
 * a device outside a family gets only the join row.
 */
private fun hasFamilyRole(descriptor: SettingsUIDescriptor?): Boolean =
    descriptor?.sections.orEmpty().any { section ->
        section.id == "family" &&
            section.items.any { it.id == "family_code" || it.id == "family_status" }
    }

/**
 * The running build is blocked, so the notice can't be dismissed; downloading is the only way on.
 */
@Composable
private fun ExpiredBuildDialog(onDownload: () -> Unit) {
    // The empty dismiss handler makes back presses and outside taps do nothing, and there is no
    // dismiss button, so only the download action is offered.
    AlertDialog(
        onDismissRequest = {},
        confirmButton = {
            Button(onClick = onDownload) {
                Text("Скачать")
            }
        },
        title = { Text("Версия устарела") },
        text = { Text("Эта версия приложения больше не поддерживается. Скачайте новую, чтобы продолжить.") },
    )
}

@Composable
private fun PaymentEmailDialog(
    editing: PaymentEmailState.Editing,
    onSubmit: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    // The form opens only when the account's email is a placeholder, so it starts empty; a new
    // payment link starts a new form.
    var email by remember(editing.execUrl) { mutableStateOf("") }
    // Confirm passes the field's text on unchanged with no local check; any rejection comes back
    // as editing.error. enabled and busy are fixed, so the button stays active while a submission
    // is in flight.
    MainScreenDialog(
        title = "Email для чека",
        subtitle = "Укажите email, на него придёт чек об оплате",
        enabled = true,
        label = "Продолжить",
        busy = false,
        onConfirm = { onSubmit(email) },
        onDismiss = onDismiss,
    ) { padding ->
        Column(Modifier.padding(padding)) {
            // isError follows the model's error, so the outline turns red only after a failed
            // submission, not while the user types.
            OutlinedTextField(
                value = email,
                onValueChange = { email = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Email") },
                singleLine = true,
                isError = editing.error != null,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
            )
            // The error message sits under the field in the theme's error colour, and disappears
            // once the model clears it.
            editing.error?.let { error ->
                Spacer(Modifier.height(6.dp))
                Text(error, color = MaterialTheme.colorScheme.error, fontSize = 13.sp)
            }
        }
    }
}
