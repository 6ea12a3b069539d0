/*
 * Represents one VPN server endpoint that can travel between Android components as a Parcelable.
 * writeToParcel and CREATOR.createFromParcel must handle the fields in the same order. The
 * transport is written as a nested Parcelable, so its concrete subtype is recovered when the
 * server is read back.
 */
package com.jalvevan.android.domain

import android.os.Parcel
import android.os.Parcelable

/** A VPN server endpoint with its transport settings and location. */
data class VpnServer(
    val key: String,
    val host: String,
    val port: Int,
    val transport: VpnTransport,
    val country: String,
    val city: String,
) : Parcelable {

    /**
     * A Parcel is read by position, so this write order must match createFromParcel exactly;
     * moving one field on either side shifts every later read.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(key)
        dest.writeString(host)
        dest.writeInt(port)
        // writeParcelable records the transport's class name before its fields, so readParcelable
        // can rebuild the right VpnTransport subtype.
        dest.writeParcelable(transport, flags)
        dest.writeString(country)
        dest.writeString(city)
    }

    override fun describeContents(): Int = 0

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<VpnServer> {
            // The !! makes any null string read from the parcel throw a NullPointerException
            // instead of building a server with missing fields.
            override fun createFromParcel(parcel: Parcel) = VpnServer(
                key = parcel.readString()!!,
                host = parcel.readString()!!,
                port = parcel.readInt(),
                transport = parcel.readParcelable(VpnServer::class.java.classLoader)!!,
                country = parcel.readString()!!,
                city = parcel.readString()!!,
            )
            override fun newArray(size: Int) = arrayOfNulls<VpnServer>(size)
        }
    }
}
