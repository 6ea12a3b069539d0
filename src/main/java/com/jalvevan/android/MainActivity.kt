/*
 * Hosts the app's Compose screen and connects it to the view model, the VPN service callbacks and
 * app-wide foreground and background events. In onCreate it registers a result launcher that runs
 * the stored pendingStart action once the launched activity returns RESULT_OK. It also attaches
 * service listeners that send updates to the model on the main thread and removes them when the
 * composition is disposed. Coroutines collect the model's URL flows to open update and payment
 * pages in a browser. Failures to launch are shown as toasts or, for payments, reported back to
 * the model.
 */
package com.jalvevan.android

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import com.jalvevan.android.vpn.AVpnService

class MainActivity : ComponentActivity() {
    internal val model: AppViewModel by viewModels()
    internal lateinit var permission: ActivityResultLauncher<Intent>
    /**
     * Action to run once the activity started through permission reports RESULT_OK; it is cleared
     * after every result.
     */
    internal var pendingStart: (() -> Unit)? = null
    /**
     * Shared by openExternalUrl and openPaymentUrl; it is set just before startActivity and reset
     * in finally, so it is true only while a launch call is running.
     */
    private var externalUrlLaunchInProgress = false

    override fun onResume() {
        super.onResume()
        // Runs each time the activity returns to the front, including on return from a browser
        // opened here.
        model.onActivityForeground()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Makes both system bars transparent, with the dark style, so the Compose content draws
        // behind them.
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.dark(Color.Transparent.toArgb()),
            navigationBarStyle = SystemBarStyle.dark(Color.Transparent.toArgb())
        )
        super.onCreate(savedInstanceState)
        // The launcher must be registered here, before the activity is started, as the Activity
        // Result API requires.
        permission = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            if (it.resultCode == RESULT_OK) pendingStart?.invoke()
            // Clearing the action on any result, cancel included, stops a stale action from
            // running after a later success.
            pendingStart = null
        }
        setContent {
            val state by model.state.collectAsState()
            // Kept only across recompositions; an activity recreation starts with settings closed
            // again.
            val showSettings = remember { mutableStateOf(false) }
            DisposableEffect(model) {
                // The service reports from its IO threads; the model's state is changed on the main
                // thread alone, so no two updates overwrite each other.
                AVpnService.listener = { status -> runOnUiThread { model.onVpnStatus(status) } }
                AVpnService.healthCheckListener = { update -> runOnUiThread { model.onHealthCheckUpdate(update) } }
                // Removes the static callbacks so the service stops reaching this activity once
                // the composition leaves.
                onDispose {
                    AVpnService.listener = null
                    AVpnService.healthCheckListener = null
                }
            }
            // Each flow gets its own LaunchedEffect because collect suspends for as long as the
            // flow is active, so one block could not collect a second flow.
            LaunchedEffect(model) {
                AVpnApplication.foregroundEvents.collect { model.onAppForeground() }
            }
            LaunchedEffect(model) {
                AVpnApplication.backgroundEvents.collect { model.onAppBackground() }
            }
            LaunchedEffect(model) {
                model.updateUrls.collect { url ->
                    try {
                        // If no activity can open the URL, a toast is shown and collection
                        // continues with the next URL.
                        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                    } catch (e: Exception) {
                        Toast.makeText(
                            this@MainActivity,
                            "Не найден браузер для открытия страницы обновления",
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }
            }
            LaunchedEffect(model) {
                model.paymentUrls.collect { url ->
                    if (!openPaymentUrl(url)) model.paymentLaunchFailed()
                }
            }
            // Back closes settings only while they are open; otherwise the default back handling
            // applies.
            BackHandler(enabled = showSettings.value) { showSettings.value = false }
            MaterialTheme {
                Surface(Modifier.fillMaxSize(), color = Color.Transparent) {
                    AppContent(activity = this, state = state, showSettingsState = showSettings)
                }
            }
        }
    }

    internal fun openExpiredBuildUpdate(generation: Long) {
        // The model decides, from the generation, whether a URL is handed out; on null nothing is
        // opened.
        val url = model.consumeExpiredBuildNotice(generation) ?: return
        try {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        } catch (_: Exception) {
            Toast.makeText(this, "Не удалось начать скачивание. Попробуйте ещё раз.", Toast.LENGTH_SHORT).show()
        }
    }

    internal fun openExternalUrl(url: String) {
        if (externalUrlLaunchInProgress) return
        externalUrlLaunchInProgress = true
        try {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        } catch (_: ActivityNotFoundException) {
            Toast.makeText(this, "Не удалось открыть ссылку", Toast.LENGTH_SHORT).show()
        } catch (_: Exception) {
            Toast.makeText(this, "Не удалось открыть ссылку", Toast.LENGTH_SHORT).show()
        } finally {
            externalUrlLaunchInProgress = false
        }
    }

    /**
     * Returns true only when startActivity did not throw, and false when a launch is already
     * running or the launch fails.
     */
    internal fun openPaymentUrl(url: String): Boolean {
        if (externalUrlLaunchInProgress) return false
        externalUrlLaunchInProgress = true
        return try {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
            true
        } catch (_: Exception) {
            Toast.makeText(this, "Не удалось открыть ссылку", Toast.LENGTH_SHORT).show()
            false
        } finally {
            externalUrlLaunchInProgress = false
        }
    }

}
