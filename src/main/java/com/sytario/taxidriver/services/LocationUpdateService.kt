/*
 * Runs as a foreground service while the driver works. onCreate posts the GPS notification and
 * hooks into the socket and the network. Each plain start re-posts the notification, brings the
 * socket back and requests GPS fixes, and onDestroy undoes all of it. Each fix is saved, checked
 * for stale unacknowledged socket messages, sent as message type 3, and then shown in the
 * notification and the widgets. The flags hasFix, lastSendOk and accountProblem feed gpsSendState,
 * which picks the state line for every notification rebuild. Socket and network callbacks post to
 * the main handler, so rebuilds run on the main thread.
 */
package com.sytario.taxidriver.services

import android.app.Notification
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ServiceInfo
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.Network
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.util.Log
import androidx.core.content.ContextCompat
import com.sytario.taxidriver.App
import com.sytario.taxidriver.R
import com.sytario.taxidriver.apis.TaxiWebSocketObject
import com.sytario.taxidriver.utils.AppPrerequisites
import com.sytario.taxidriver.utils.TaxiNotificationUtil
import com.sytario.taxidriver.utils.UserStoredData
import com.sytario.taxidriver.utils.registerReceiverCompat
import com.sytario.taxidriver.widget.DriverStatusWidgetUpdater

/**
 * Foreground service of a working driver: tracks GPS, keeps the dispatch socket open, sends each
 * fix over it and shows the driver's state in an ongoing notification.
 */
class LocationUpdateService : Service() {

    companion object {
        private const val TAG = "LocationUpdateService"
        const val ACTION_WEB_SOCKET_SEND = "com.sytario.web_socket_send"

        /** Socket message type of a GPS fix. */
        const val GPS_MESSAGE_TYPE = 3

        /**
         * Stores the tracking flag first, then starts the service in foreground mode. onCreate
         * calls startForeground, which that kind of start requires.
         */
        fun start(context: Context) {
            UserStoredData(context).isGpsTrackingEnabled = true
            ContextCompat.startForegroundService(context, Intent(context, LocationUpdateService::class.java))
        }

        /**
         * Only stops the service; the tracking flag that start stored is left as it is.
         */
        fun stop(context: Context) {
            context.stopService(Intent(context, LocationUpdateService::class.java))
        }
    }

    private lateinit var userData: UserStoredData
    private lateinit var locationManager: LocationManager
    private lateinit var connectivityManager: ConnectivityManager
    private val mainHandler = Handler(Looper.getMainLooper())

    private var hasFix = false
    /**
     * Starts true, so before any fix the state reads NoFix rather than NoInternet. onFix sets it
     * from the result of each send.
     */
    private var lastSendOk = true
    /**
     * Set only by the socket's account-invalid hook and never cleared here, so it outranks every
     * other state until the service is created again.
     */
    private var accountProblem = false

    private val locationListener = object : LocationListener {
        override fun onLocationChanged(location: Location) = onFix(location)
        override fun onProviderEnabled(provider: String) = showNotification()
        override fun onProviderDisabled(provider: String) = showNotification()
    }

    /** Page console lines and load errors that MainTaxiActivity sends for the socket log. */
    private val socketLogReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            TaxiWebSocketObject.log(intent.getStringExtra("tag").orEmpty(), intent.getStringExtra("message").orEmpty())
        }
    }

    /**
     * Registered only on API 24 and later. A network becoming available asks the socket to
     * reconnect, on the main thread.
     */
    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            mainHandler.post { TaxiWebSocketObject.onNetworkAvailable() }
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        userData = UserStoredData(applicationContext)
        locationManager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
        connectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

        TaxiNotificationUtil.createNotificationChannelGPS(this)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // On API 29 and later the foreground start declares the location type. The
            // notification is posted right here in onCreate, as a foreground start needs.
            startForeground(TaxiNotificationUtil.GPS_NOTIFICATION_ID, buildNotification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION)
        } else {
            startForeground(TaxiNotificationUtil.GPS_NOTIFICATION_ID, buildNotification())
        }

        registerReceiverCompat(this, socketLogReceiver, IntentFilter(ACTION_WEB_SOCKET_SEND), false)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            connectivityManager.registerDefaultNetworkCallback(networkCallback)
        }

        // The socket object outlives the service, so onDestroy clears these hooks again. Each hook
        // rebuilds the notification on the main thread.
        TaxiWebSocketObject.onSocketConnectionChanged = { mainHandler.post { showNotification() } }
        TaxiWebSocketObject.onDriverStatusSnapshot = { mainHandler.post { showNotification() } }
        TaxiWebSocketObject.onAccountInvalid = {
            accountProblem = true
            mainHandler.post { showNotification() }
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A start, or the GPS notification's delete intent
        // (com.sytario.taxidriver.action.RESTORE_FOREGROUND), posts it again. Only a start also
        // brings the socket back and requests GPS with the current config (the same listener
        // replaces its earlier request).
        showNotification()
        if (intent?.action == "com.sytario.taxidriver.action.RESTORE_FOREGROUND") return START_STICKY
        TaxiWebSocketObject.initSocket()

        try {
            // Interval and distance are read from App.config at this moment, so a changed config
            // takes effect on the next plain start. Without fine-location permission the exception
            // is only logged: the service keeps running and the notification shows
            // PermissionDenied.
            locationManager.requestLocationUpdates(
                LocationManager.GPS_PROVIDER,
                App.config.gpsIntervalTime.toLong(),
                App.config.gpsIntervalDistance.toFloat(),
                locationListener,
                Looper.getMainLooper()
            )
        } catch (e: SecurityException) {
            Log.e(TAG, "no location permission: ${e.message}")
        }
        return START_STICKY
    }

    override fun onDestroy() {
        locationManager.removeUpdates(locationListener)
        try { unregisterReceiver(socketLogReceiver) } catch (_: Exception) { }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            try { connectivityManager.unregisterNetworkCallback(networkCallback) } catch (_: Exception) { }
        }
        TaxiWebSocketObject.onSocketConnectionChanged = null
        TaxiWebSocketObject.onDriverStatusSnapshot = null
        TaxiWebSocketObject.onAccountInvalid = null
        // Drops pending notification rebuilds, so none runs after the service is gone.
        mainHandler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    private fun onFix(location: Location) {
        // Saved before sending, so getLastGpsJson below carries this fix, and the fix stays stored
        // even when the send fails.
        userData.saveLastGps(location.latitude, location.longitude, location.bearing, location.speed)
        hasFix = true
        // Messages the server left unacknowledged past its off time mean a dead connection.
        if (TaxiWebSocketObject.hasStaleUnacked(App.config.serverOffTime.toLong())) {
            TaxiWebSocketObject.forceReconnect("stale-ack")
        }
        // The result decides the rest. A failed send leaves the stored send time and the widgets
        // untouched, and the notification shows NoInternet.
        lastSendOk = TaxiWebSocketObject.sendMessage(userData.getLastGpsJson(), GPS_MESSAGE_TYPE)
        if (lastSendOk) {
            userData.setLastGpsSendAt()
            DriverStatusWidgetUpdater.updateAll(applicationContext)
        }
        showNotification()
    }

    /**
     * The first match wins. Example: with permission revoked and no fix yet, the state is
     * PermissionDenied, not NoFix.
     */
    private fun gpsSendState(): GpsSendState = when {
        accountProblem -> GpsSendState.AccountProblem
        !AppPrerequisites.hasLocationPermission(this) -> GpsSendState.PermissionDenied
        !locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) -> GpsSendState.NoGpsProvider
        !hasFix -> GpsSendState.NoFix
        !lastSendOk -> GpsSendState.NoInternet
        else -> GpsSendState.Sending
    }

    private fun buildNotification(): Notification {
        // Without a stored status snapshot, the waiting text is shown and station and priority are
        // hidden. Station and priority are passed only when positive: a priority of 0 gives null,
        // and a priority of 2 gives "2".
        val snapshot = userData.hasDriverStatusSnapshot()
        return TaxiNotificationUtil.createNotificationGPS(
            this,
            getString(R.string.app_name),
            if (snapshot) userData.getDriverStatusText() else getString(R.string.widget_waiting_data),
            "",
            userData.getDriverStatusStationId().takeIf { snapshot && it > 0 }?.toString(),
            userData.getDriverStatusPriority().takeIf { snapshot && it > 0 }?.toString(),
            getString(gpsSendState().descriptionRes),
            DriverStatusWidgetUpdater.formatLastGpsSendAge(this, userData.getLastGpsSendAt()),
            TaxiNotificationUtil.GPS_NOTIFICATION_ID
        )
    }

    private fun showNotification() {
        // The channel is created again before each notify. Every call replaces the notification
        // under GPS_NOTIFICATION_ID.
        TaxiNotificationUtil.createNotificationChannelGPS(this)
            .notify(TaxiNotificationUtil.GPS_NOTIFICATION_ID, buildNotification())
    }
}
