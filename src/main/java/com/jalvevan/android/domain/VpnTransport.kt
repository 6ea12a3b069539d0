/*
 * Models the transport settings a VpnServer carries, as two Parcelable data classes under one
 * sealed interface. Each variant writes its string fields in declaration order, and its CREATOR
 * reads them back in that same order. VpnServer stores whichever variant it holds through
 * writeParcelable, which lets the concrete class be chosen again on read.
 */
package com.jalvevan.android.domain

import android.os.Parcel
import android.os.Parcelable

/**
 * Because the interface is sealed, a when over VpnTransport can be exhaustive without an else
 * branch.
 */
sealed interface VpnTransport : Parcelable {

    /** REALITY transport settings. */
    data class Reality(
        val publicKey: String,
        val shortId: String,
        val sni: String,
        val flow: String,
        val fingerprint: String,
    ) : VpnTransport {

        /**
         * Five strings are written in the order createFromParcel reads them; if the two orders
         * differ, values land in the wrong fields, for example sni ending up in shortId.
         */
        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeString(publicKey)
            dest.writeString(shortId)
            dest.writeString(sni)
            dest.writeString(flow)
            dest.writeString(fingerprint)
        }

        override fun describeContents() = 0

        companion object {
            @JvmField
            val CREATOR = object : Parcelable.Creator<Reality> {
                // Every field is required, since !! throws a NullPointerException if the parcel
                // yields a null string.
                override fun createFromParcel(parcel: Parcel) = Reality(
                    publicKey = parcel.readString()!!,
                    shortId = parcel.readString()!!,
                    sni = parcel.readString()!!,
                    flow = parcel.readString()!!,
                    fingerprint = parcel.readString()!!,
                )
                override fun newArray(size: Int) = arrayOfNulls<Reality>(size)
            }
        }
    }

    /** ShadowTLS transport settings. */
    data class ShadowTls(
        /** ShadowTLS user password. */
        val password: String,
        /** TLS handshake server. */
        val handshakeServer: String,
    ) : VpnTransport {

        // Keeps both fields out of logs and crash reports.
        override fun toString(): String =
            "ShadowTls(password=<redacted>, handshakeServer=<redacted>)"

        /**
         * The redaction in toString does not apply here: password and then handshakeServer are
         * written unchanged, in the order the CREATOR below reads them.
         */
        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeString(password)
            dest.writeString(handshakeServer)
        }

        override fun describeContents() = 0

        companion object {
            @JvmField
            val CREATOR = object : Parcelable.Creator<ShadowTls> {
                // Reads password first and handshakeServer second, matching writeToParcel; a null
                // for either throws through !!.
                override fun createFromParcel(parcel: Parcel) = ShadowTls(
                    password = parcel.readString()!!,
                    handshakeServer = parcel.readString()!!,
                )
                override fun newArray(size: Int) = arrayOfNulls<ShadowTls>(size)
            }
        }
    }
}
