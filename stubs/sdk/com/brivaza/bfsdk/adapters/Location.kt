// Stand-in for the maker's SDK: the device's last known position, when the app may read it.
package com.brivaza.bfsdk.adapters

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Parcelable
import kotlinx.parcelize.Parcelize

class Location(private val context: Context) {

    @Parcelize
    class Info(val latitude: Double? = null, val longitude: Double? = null) : Parcelable {
        val isKnown: Boolean
            get() = latitude != null && longitude != null
    }

    fun lastKnown(): Info {
        if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return Info()
        }
        val manager = context.getSystemService(LocationManager::class.java)
        val last = manager.getProviders(true).mapNotNull { manager.getLastKnownLocation(it) }.maxByOrNull { it.time }
        return Info(last?.latitude, last?.longitude)
    }
}
