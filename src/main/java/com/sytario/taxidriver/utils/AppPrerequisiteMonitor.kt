/*
 * Turns system broadcasts and network callbacks into calls of one status callback. start and stop
 * bracket the registrations, and the started flag makes repeated calls harmless. The first status
 * is sent as soon as start finishes registering. Each event recomputes the whole status instead of
 * tracking what changed, so one change may be reported several times through both channels.
 */
package com.sytario.taxidriver.utils

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Build
import android.os.Handler
import android.os.Looper

/**
 * Watches GPS provider and network changes.
 *
 * - GPS and connectivity: a receiver for `PROVIDERS_CHANGED` and `CONNECTIVITY_CHANGE`.
 * - Network: `ConnectivityManager.registerDefaultNetworkCallback`, or a `NetworkRequest`
 *   callback on older API levels.
 *
 * Every change (or a manual [refresh]) recomputes [AppPrerequisites.getStatus] and reports it
 * through [onStatusChanged] on the main thread.
 */
class AppPrerequisiteMonitor(
    context: Context,
    private val onStatusChanged: (PrerequisiteStatus) -> Unit
) {
    private val appContext = context.applicationContext
    private val connectivityManager = appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    /**
     * Guards start and stop so each registration is made once and removed once.
     */
    private var started = false

    private val stateReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            dispatchStatus()
        }
    }

    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) = dispatchStatus()
        override fun onLost(network: Network) = dispatchStatus()
        override fun onCapabilitiesChanged(network: Network, networkCapabilities: NetworkCapabilities) = dispatchStatus()
    }

    fun start() {
        if (started) return
        started = true

        val filter = IntentFilter().apply {
            addAction(LocationManager.PROVIDERS_CHANGED_ACTION)
            addAction(ConnectivityManager.CONNECTIVITY_ACTION)
        }
        appContext.registerReceiverCompat(stateReceiver, filter, true)

        // Callback registration errors are swallowed; the receiver registered above stays in place
        // either way.
        try {
            // Android 7 and later follow only the default network; 5 and 6 react to any network
            // with internet capability; below 5 only the broadcast is used.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                connectivityManager.registerDefaultNetworkCallback(networkCallback)
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                connectivityManager.registerNetworkCallback(
                    NetworkRequest.Builder().addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).build(),
                    networkCallback
                )
            }
        } catch (_: Exception) {
        }

        // An initial status is sent so the listener does not wait for the first change.
        dispatchStatus()
    }

    fun stop() {
        if (!started) return
        started = false
        try {
            appContext.unregisterReceiver(stateReceiver)
        } catch (_: Exception) {
        }
        // Mirrors start: below Android 5 nothing was registered, and an exception such as
        // unregistering a callback that never registered is ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                connectivityManager.unregisterNetworkCallback(networkCallback)
            } catch (_: Exception) {
            }
        }
    }

    /** Checks the status right away, without waiting for a network/GPS event. */
    fun refresh() = dispatchStatus()

    private fun dispatchStatus() {
        // The status is read on the thread that delivered the event and captured before posting,
        // so the listener gets the value from that moment on the main thread.
        val status = AppPrerequisites.getStatus(appContext)
        Handler(Looper.getMainLooper()).post {
            onStatusChanged(status)
        }
    }
}
