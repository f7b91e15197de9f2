/*
 * Shuts the driver app down. performCloseApp reports the driver off, disables GPS tracking, closes
 * the socket, stops the location service, clears notifications and sets the widget off. onCreate
 * runs that cleanup and then ends the task and the process. Each step has its own try, so a
 * failing step does not skip the ones after it. pendingIntent builds the intent that starts this
 * activity in a fresh task.
 */
package com.sytario.taxidriver

import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Process

import com.sytario.taxidriver.apis.TaxiWebSocketObject
import com.sytario.taxidriver.services.LocationUpdateService
import com.sytario.taxidriver.utils.DriverStatusHelper
import com.sytario.taxidriver.utils.TaxiNotificationUtil
import com.sytario.taxidriver.utils.UserStoredData
import com.sytario.taxidriver.widget.DriverStatusWidgetUpdater

import kotlin.system.exitProcess

class ExitAppActivity : Activity() {
    companion object {
        fun performCloseApp(context: Context) {
            /** Turn off in a bounded thread so the API call does not block exit. */
            try {
                val turnOffThread = Thread {
                    try { DriverStatusHelper.turnOff(context) } catch (_: Exception) { }
                }
                turnOffThread.start()
                // This waits at most 4000 ms. If turnOff is still running, cleanup goes on without
                // it. When called from onCreate, the process kill that follows ends that thread.
                turnOffThread.join(4000)
            } catch (_: Exception) { }
            try { UserStoredData(context).isGpsTrackingEnabled = false } catch (_: Exception) { }
            try { TaxiWebSocketObject.closeSocket() } catch (_: Exception) { }
            try { LocationUpdateService.stop(context) } catch (_: Exception) { }
            try {
                // The three notification IDs are cancelled directly. cancelNotificationGPS is then
                // called as well.
                val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                manager.cancel(TaxiNotificationUtil.GPS_NOTIFICATION_ID)
                manager.cancel(TaxiNotificationUtil.NO_GPS_NOTIFICATION_ID)
                manager.cancel(TaxiNotificationUtil.NO_SERVER_NOTIFICATION_ID)
            } catch (_: Exception) { }
            try { TaxiNotificationUtil.cancelNotificationGPS(context) } catch (_: Exception) { }
            try { DriverStatusWidgetUpdater.OFF(context) } catch (_: Exception) { }
        }

        /** Runs the same cleanup as performCloseApp. */
        fun performFullExit(context: Context) {
            performCloseApp(context)
        }

        fun pendingIntent(context:Context): Intent {
            return Intent(context, ExitAppActivity::class.java).apply {
                // Combined with NEW_TASK, CLEAR_TASK removes the task's existing activities before
                // this one starts, so no screen stays beneath the exit.
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NO_ANIMATION
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The application context is used because this activity is finished right after.
        performCloseApp(applicationContext)
        // finishAffinity and finishAndRemoveTask close the screens and drop the task. killProcess
        // then ends the process. exitProcess is reached only if the kill has not yet taken effect.
        finishAffinity()
        finishAndRemoveTask()
        Process.killProcess(Process.myPid())
        exitProcess(0)
    }
}
