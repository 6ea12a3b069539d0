package com.jalvevan.android

import android.content.ContentProvider
import android.content.Intent
import android.content.pm.PackageManager
import android.provider.Settings
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.startup.AppInitializer
import com.jalvevan.android.backend.BackendStandIn
import com.jalvevan.android.data.DeviceIdentityProvider
import com.jalvevan.android.vpn.AVpnService
import java.util.concurrent.TimeUnit
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowService

/**
 * Device stand-ins for the tests and the launcher: what a phone does around the app that
 * Robolectric does not.
 * - ANDROID_ID: Robolectric devices have none, and DeviceIdentityProvider reads it in
 *   AVpnApplication.onCreate. robolectric.properties sets lazyApplication=ON, so the Application
 *   does not exist yet when this rule is constructed; the id is set here, before anything creates
 *   it. A null [androidId] leaves the device without one (DebugConfigurationError).
 * - Manifest providers: Robolectric 4.18.1 creates none; [before] creates the Application and then
 *   installs them, so androidx.startup runs ProcessLifecycleInitializer and ProcessLifecycleOwner
 *   reports foreground and background.
 * - Started services: Robolectric queues startService intents and runs none. [pumpService]
 *   delivers them to one AVpnService instance, with increasing startIds, and destroys it once it
 *   stopped itself, as the system would.
 * - The backend stand-in: started once per JVM and reset for each test, before the app's first
 *   request. [beforeLaunch] gets the device id after the Application started and before the
 *   activity launches (e.g. BackendStandIn.makePaid for a paid device).
 *
 * Use it as the outermost rule, declared before the activity rule:
 * `@get:Rule(order = 0) val device = DeviceHost()`.
 */
class DeviceHost(
    private val androidId: String? = DEFAULT_ANDROID_ID,
    private val beforeLaunch: (deviceId: String) -> Unit = {},
) : ExternalResource() {
    private var controller: ServiceController<AVpnService>? = null
    private var lastStartId = 0
    private val delivered = mutableListOf<Intent>()
    private var lastStepNanos = 0L

    init {
        // The field, not getApplication(), which would create the Application.
        @Suppress("DEPRECATION")
        check(RuntimeEnvironment.application == null) {
            "the Application exists before DeviceHost could set ANDROID_ID: declare DeviceHost first, " +
                "and keep lazyApplication=ON in robolectric.properties"
        }
        Settings.Secure.putString(null, Settings.Secure.ANDROID_ID, androidId)
    }

    val application: AVpnApplication
        get() = RuntimeEnvironment.getApplication() as AVpnApplication

    /** The device_id that the app sends, or null without an ANDROID_ID. */
    val deviceId: String?
        get() = (AVpnApplication.deviceIdentity.get() as? DeviceIdentityProvider.Result.Available)?.deviceId

    /** The live AVpnService instance, or null while the service is not running. */
    val service: AVpnService?
        get() = controller?.get()

    /** Every intent delivered to AVpnService during this test, oldest first. */
    val deliveredIntents: List<Intent>
        get() = delivered.toList()

    override fun before() {
        BackendStandIn.start()
        BackendStandIn.reset()
        // Robolectric runs @Resetter methods only of shadows from a generated ShadowProvider, which
        // this custom shadow lacks: its log would carry the previous test's builder calls.
        FakeVpnBuilderShadow.reset()
        forgetEarlierProcessObservers()
        installManifestProviders()
        val id = deviceId
        check(androidId == null || id != null) { "AVpnApplication found no ANDROID_ID" }
        id?.let(beforeLaunch)
    }

    override fun after() {
        // A tunnel left running would keep AVpnService's companion state for the next test: stop it
        // the way the app does.
        if (controller != null) {
            AVpnService.stop()
            runUntil(timeoutMillis = 5_000) { controller == null }
            controller?.destroy()
            controller = null
        }
        shadowOf(application).clearStartedServices()
        // Let ProcessLifecycleOwner finish its delayed (700 ms) ON_PAUSE/ON_STOP after the activity
        // closed, so the next test starts from "app in background", as a new process would.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
    }

    /**
     * Delivers the queued startService intents for AVpnService, in order, and destroys the
     * instance after it stopped itself. Call it on the main (test) thread.
     */
    fun pumpService() {
        val queue = shadowOf(application)
        while (true) {
            destroyIfStopped()
            val intent = queue.nextStartedService ?: break
            // The app starts no other service.
            if (intent.component?.className != AVpnService::class.java.name) continue
            delivered += intent
            val current = controller ?: Robolectric.buildService(AVpnService::class.java, intent).create().also {
                controller = it
                lastStartId = 0
            }
            lastStartId += 1
            current.get().onStartCommand(intent, 0, lastStartId)
        }
    }

    /**
     * The system restarting the sticky service after its process died: a new instance gets
     * onStartCommand with a null intent. An instance still alive here is destroyed first.
     */
    fun restartStickyService() {
        controller?.destroy()
        val restarted = Robolectric.buildService(AVpnService::class.java).create()
        controller = restarted
        lastStartId = 1
        restarted.get().onStartCommand(null, 0, lastStartId)
    }

    /**
     * Runs the device for [millis] of wall-clock time: the main looper's clock follows the wall
     * clock in small steps, the service gets its intents, and IO threads get time between steps.
     */
    fun runFor(millis: Long, stepMillis: Long = STEP_MILLIS) {
        val end = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(millis)
        lastStepNanos = System.nanoTime()
        do {
            step(stepMillis)
        } while (System.nanoTime() < end)
    }

    /**
     * Like [runFor], until [condition] holds after a step (so queued intents and posted work are
     * seen first); false when [timeoutMillis] passed before.
     */
    fun runUntil(timeoutMillis: Long = 10_000, stepMillis: Long = STEP_MILLIS, condition: () -> Boolean): Boolean {
        val end = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(timeoutMillis)
        lastStepNanos = System.nanoTime()
        while (true) {
            step(stepMillis)
            if (condition()) return true
            if (System.nanoTime() >= end) return false
        }
    }

    private fun step(stepMillis: Long) {
        val now = System.nanoTime()
        // The main looper advances by the real time since the last step of this run, so delays on
        // Main keep wall-clock pace while network and IO work run in real time. Time spent between
        // two runs is not replayed.
        val elapsed = now - lastStepNanos
        lastStepNanos = now
        ShadowLooper.idleMainLooper(elapsed, TimeUnit.NANOSECONDS)
        pumpService()
        ShadowLooper.idleMainLooper()
        Thread.sleep(stepMillis)
    }

    /**
     * ShadowService only records stopSelf. stopSelf(startId) stops the service when startId is
     * the latest one delivered, stopSelf() always: otherwise the request is dropped, and the
     * record is cleared so that a later stopSelf is seen.
     */
    private fun destroyIfStopped() {
        val current = controller ?: return
        val shadow = shadowOf(current.get())
        if (!shadow.isStoppedBySelf) return
        val startId = maxOf(shadow.stopSelfId, shadow.stopSelfResultId)
        if (startId == 0 || startId == lastStartId) {
            current.destroy()
            controller = null
        } else {
            for ((field, value) in listOf("selfStopped" to false, "stopSelfId" to 0, "stopSelfResultId" to 0)) {
                ShadowService::class.java.getDeclaredField(field).apply { isAccessible = true }.set(shadow, value)
            }
        }
    }

    companion object {
        /** 16 hex digits, like a device's SSAID. */
        const val DEFAULT_ANDROID_ID = "5f2b8c9d0a1e3f47"
        private const val STEP_MILLIS = 50L
    }
}

/**
 * Robolectric keeps androidx singletons between tests (one class loader per sandbox), so
 * ProcessLifecycleOwner would still call the observers of earlier tests' Applications and emit
 * their foreground events into this test. A new process starts with none.
 */
private fun forgetEarlierProcessObservers() {
    val registry = ProcessLifecycleOwner.get().lifecycle as LifecycleRegistry
    val field = LifecycleRegistry::class.java.getDeclaredField("observerMap").apply { isAccessible = true }
    @Suppress("UNCHECKED_CAST")
    val observers = (field.get(registry) as Iterable<Map.Entry<LifecycleObserver, Any?>>).map { it.key }
    observers.forEach(registry::removeObserver)
}

/**
 * On a device the manifest's providers start with the process. Robolectric 4.18.1 creates none
 * (AndroidTestEnvironment's installContentProviders stays false), so this creates the
 * Application and then each <provider>, and androidx.startup's InitializationProvider runs the
 * initializers named in its meta-data (ProcessLifecycleInitializer).
 */
private fun installManifestProviders() {
    // androidx.startup remembers the previous test's Application: forget it so this one's
    // initializers run again.
    AppInitializer::class.java.getDeclaredField("sInstance").apply { isAccessible = true }.set(null, null)
    val context = RuntimeEnvironment.getApplication()
    val info = context.packageManager.getPackageInfo(context.packageName, PackageManager.GET_PROVIDERS)
    for (provider in info.providers.orEmpty()) {
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(provider.name) as Class<ContentProvider>
        Robolectric.setupContentProvider(type, provider.authority)
    }
}
