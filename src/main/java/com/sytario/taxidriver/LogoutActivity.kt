/*
 * Logs the driver out while the process keeps running. performLogout does the same turn-off and
 * teardown as the exit path. It then clears the stored session and forces a widget redraw.
 * onCreate runs performLogout on a background thread, then on the UI thread opens LoginActivity in
 * a cleared task and finishes itself.
 */
package com.sytario.taxidriver

import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Bundle

import com.sytario.taxidriver.apis.TaxiWebSocketObject
import com.sytario.taxidriver.services.LocationUpdateService
import com.sytario.taxidriver.utils.DriverStatusHelper
import com.sytario.taxidriver.utils.TaxiNotificationUtil
import com.sytario.taxidriver.utils.UserStoredData
import com.sytario.taxidriver.widget.DriverStatusWidgetUpdater

class LogoutActivity : Activity() {
    companion object {
        const val ACTION_LOGOUT = "com.sytario.taxidriver.action.LOGOUT"

        fun performLogout(context: Context) {
            // Every step uses the application context, so neither the turn-off thread nor later
            // steps keep a reference to a calling activity that may already be finishing.
            val appCtx: Context = context.applicationContext
            /** Turn off in a bounded thread so the API call does not block logout. */
            try {
                val turnOffThread = Thread {
                    try { DriverStatusHelper.turnOff(appCtx) } catch (_: Exception) { }
                }
                turnOffThread.start()
                // If turnOff takes longer than four seconds, it keeps running in the background
                // while logout continues. It can therefore finish after the session below has been
                // cleared.
                turnOffThread.join(4000)
            } catch (_: Exception) { }
            try { UserStoredData(appCtx).isGpsTrackingEnabled = false } catch (_: Exception) { }
            try { TaxiWebSocketObject.closeSocket() } catch (_: Exception) { }
            try { LocationUpdateService.stop(appCtx) } catch (_: Exception) { }
            try {
                val nm = appCtx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                nm.cancel(TaxiNotificationUtil.GPS_NOTIFICATION_ID)
                nm.cancel(TaxiNotificationUtil.NO_GPS_NOTIFICATION_ID)
                nm.cancel(TaxiNotificationUtil.NO_SERVER_NOTIFICATION_ID)
            } catch (_: Exception) { }
            try { TaxiNotificationUtil.cancelNotificationGPS(appCtx) } catch (_: Exception) { }
            // clearSession comes after the turn-off wait, so turnOff is always started before the
            // session is cleared.
            try { UserStoredData(appCtx).clearSession() } catch (_: Exception) { }
            // A forced redraw shows the cleared session as "not logged in"; exit uses OFF.
            try { DriverStatusWidgetUpdater.updateAll(appCtx, force = true) } catch (_: Exception) { }
        }

        fun pendingIntent(context:Context): Intent {
            return Intent(context, LogoutActivity::class.java).apply {
                action = ACTION_LOGOUT
                // CLEAR_TOP closes activities above an existing LogoutActivity instead of wiping
                // the task. The task is cleared later, when LoginActivity starts with CLEAR_TASK.
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NO_ANIMATION
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // performLogout waits up to four seconds for the turn-off, so it runs off the main thread;
        // the login screen opens once the session is cleared.
        Thread {
            performLogout(applicationContext)
            // startActivity and finish run on the main thread, and only after performLogout has
            // returned.
            runOnUiThread {
                startActivity(Intent(this, LoginActivity::class.java).apply {
                    // CLEAR_TASK removes the earlier screens, so Back from the login screen cannot
                    // return to them.
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                })
                finish()
            }
        }.start()
    }
}
