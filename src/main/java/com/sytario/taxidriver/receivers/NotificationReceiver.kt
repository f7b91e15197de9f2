/*
 * Builds a phone notification from each socket broadcast whose "message" extra holds
 * TaxiNotification JSON. A missing extra, or JSON that fails to parse, ends the call with nothing
 * shown. The notification's own id is used as the notify id, so a later notification with the same
 * id replaces the earlier one. The first matching case wins. A trip becomes a new trip offer on
 * the trip channel. Otherwise a non-empty url becomes a web trip on the trip channel. Otherwise a
 * plain notification goes to the normal channel.
 */
package com.sytario.taxidriver.receivers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import com.sytario.taxidriver.services.TaxiNotification
import com.sytario.taxidriver.utils.TaxiNotificationUtil
import org.json.JSONException
import org.json.JSONObject

/**
 * Turns a server notification from the socket ("message": TaxiNotification JSON) into a phone
 * notification: a trip offer, a web trip, or a plain one.
 */
class NotificationReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val notification = try {
            TaxiNotification(JSONObject(intent.getStringExtra("message") ?: return))
        } catch (e: JSONException) {
            Log.e("NotificationReceiver", "bad notification: ${e.message}")
            return
        }
        val id = notification.id
        val trip = notification.trip
        when {
            trip != null -> TaxiNotificationUtil.createNotificationChannelTrip(context).notify(
                id,
                TaxiNotificationUtil.createNotificationNewTrip(context, notification.content, notification.desc, id, trip)
            )
            !notification.url.isNullOrEmpty() -> TaxiNotificationUtil.createNotificationChannelTrip(context).notify(
                id,
                TaxiNotificationUtil.createNotificationWebTrip(context, notification.url, notification.content, notification.desc, id)
            )
            else -> TaxiNotificationUtil.createNotificationChannelNormal(context).notify(
                id,
                TaxiNotificationUtil.createNotificationNormal(context, notification.content, notification.desc, id)
            )
        }
    }
}
