package com.jalvevan.android

import android.net.VpnService
import android.os.ParcelFileDescriptor
import java.io.File
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.annotation.Resetter

/**
 * Device stand-in: Robolectric 4.18.1 ships no shadow for VpnService.Builder, and the real
 * establish() needs the system's VPN service. This one records the configuration and makes
 * establish() return a real ParcelFileDescriptor (a temp file). Registered for every test in
 * robolectric.properties.
 */
@Implements(VpnService.Builder::class)
class FakeVpnBuilderShadow {
    @RealObject
    lateinit var real: VpnService.Builder

    @Implementation
    fun addAddress(address: String, prefixLength: Int): VpnService.Builder {
        log += "addAddress $address/$prefixLength"
        return real
    }

    @Implementation
    fun addRoute(address: String, prefixLength: Int): VpnService.Builder {
        log += "addRoute $address/$prefixLength"
        return real
    }

    @Implementation
    fun addDnsServer(address: String): VpnService.Builder {
        log += "addDnsServer $address"
        return real
    }

    @Implementation
    fun addDisallowedApplication(packageName: String): VpnService.Builder {
        log += "addDisallowedApplication $packageName"
        return real
    }

    @Implementation
    fun establish(): ParcelFileDescriptor? {
        log += "establish"
        if (!establishSucceeds) return null
        val file = File.createTempFile("tun", ".fake").apply { deleteOnExit() }
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_WRITE)
    }

    companion object {
        /** What the app asked of the builder, in order; cleared after each test. */
        @JvmField
        val log = mutableListOf<String>()

        /** False makes establish() return null, as a revoked or unprepared VPN would. */
        @JvmField
        var establishSucceeds = true

        @Resetter
        @JvmStatic
        fun reset() {
            log.clear()
            establishSucceeds = true
        }
    }
}
