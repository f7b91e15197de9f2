/*
 * Reads the current prerequisite state on every call and caches nothing. getStatus bundles four
 * checks into one PrerequisiteStatus: notification permission, fine-location permission, the GPS
 * provider and internet validation. hasLocationPermission is also used on its own.
 */
package com.sytario.taxidriver.utils

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat

/**
 * Reads the device prerequisites the app needs: notifications, fine location, the GPS provider
 * and a validated internet connection.
 */
object AppPrerequisites {

    fun getStatus(context: Context): PrerequisiteStatus {
        val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        return PrerequisiteStatus(
            notificationsAllowed = NotificationManagerCompat.from(context).areNotificationsEnabled(),
            locationPermissionGranted = hasLocationPermission(context),
            gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER),
            internetValidated = isInternetValidated(context)
        )
    }

    /**
     * Only fine location counts; a phone that grants just coarse location gives false.
     */
    fun hasLocationPermission(context: Context): Boolean =
        ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED

    private fun isInternetValidated(context: Context): Boolean {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Below API 23 a connected active network is enough, with no validation check.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            @Suppress("DEPRECATION")
            return cm.activeNetworkInfo?.isConnected == true
        }
        // No active network, or no capabilities for it, gives false. Otherwise the system must
        // have marked internet on that network as validated.
        val capabilities = cm.getNetworkCapabilities(cm.activeNetwork) ?: return false
        return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    }
}
