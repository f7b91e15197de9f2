/*
 * Builds Android notifications for the driver app: it registers four notification channels and
 * assembles notifications for ongoing GPS status, new trips, web trips, alarms and plain messages.
 * Each builder only names a channel ID from NotificationsChannelIDs, so on Android 8+ the matching
 * channel creator must run before that notification is posted. The public create functions pass
 * into two private builders, createNotificationActivity and createNotificationActivityForTrip.
 * These wrap activity intents in PendingIntents and return an unposted Notification for the caller
 * to post. The GPS notification is built on its own path with custom RemoteViews, a dismiss intent
 * to LocationUpdateService and an exit action.
 */
package com.sytario.taxidriver.utils

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.net.Uri
import android.os.Build
import android.util.Log
import android.view.View
import android.widget.RemoteViews
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.sytario.taxidriver.ExitAppActivity
import com.sytario.taxidriver.MainNewTripActivity
import com.sytario.taxidriver.MainNotificationActivity
import com.sytario.taxidriver.R
import com.sytario.taxidriver.SplashActivity
import com.sytario.taxidriver.apis.models.TripInfoMode
import com.sytario.taxidriver.services.LocationUpdateService

/**
 * Holds no state: every member lives in the companion object or the nested constant holders, so
 * callers never need an instance.
 */
class TaxiNotificationUtil {

    /**
     * Channel IDs shared by the channel creators and the NotificationCompat.Builder calls. On
     * Android 8+, a notification whose ID names a channel that was never created is not shown.
     */
    class NotificationsChannelIDs {
        companion object {
            const val GPS: String = "gps_notifications_service"
            const val Alarm: String = "alarm_notifications"
            const val Trip: String = "trip_notifications"
            const val Normal: String = "normal_notifications"
        }
    }

    /**
     * Channel names the user sees in system notification settings, passed as the name argument of
     * NotificationChannel.
     */
    class NotificationsChannelNames {
        companion object {
            const val GPS: String = "GPS Notifications"
            const val Alarm: String = "Alarm Notifications Sound"
            const val Trip: String = "New Trip Notifications"
            const val Normal: String = "Normal Notifications"
        }
    }

    companion object {

        /**
         * cancelNotificationGPS cancels the GPS ID together with GPS_NOTIFICATION_TAG, which
         * matches only a notification posted under that same tag and ID.
         */
        const val GPS_NOTIFICATION_ID = 1305021
        const val SERVER_NOTIFICATION_ID = 1310
        const val NO_SERVER_NOTIFICATION_ID = 1032
        const val NO_GPS_NOTIFICATION_ID = 13006
        const val DEBUG_NOTIFICATION_ID = 137000

        /**
         * Serves both as the log tag for the debug lines below and as the notification tag in
         * cancelNotificationGPS.
         */
        const val GPS_NOTIFICATION_TAG = "GPSNotify"

        /**
         * Registers the trip channel at maximum importance with public lock-screen visibility.
         * Below Android 8 there are no channels, so it only returns a manager. Creating an
         * existing ID again is allowed, but Android keeps the importance and sound chosen the
         * first time, so editing them here does not reach installed users.
         */
        fun createNotificationChannelTrip(context: Context): NotificationManagerCompat {
            val nm = NotificationManagerCompat.from(context)

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val id = NotificationsChannelIDs.Trip
                val description = NotificationsChannelNames.Trip
                val importance = NotificationManager.IMPORTANCE_MAX
                val mChannel = NotificationChannel(id, description, importance)

                mChannel.setLockscreenVisibility(NotificationCompat.VISIBILITY_PUBLIC)

                nm.createNotificationChannel(mChannel)
            }

            // Returns a new manager for the same context instead of nm; both wrap the same system
            // notification service.
            return NotificationManagerCompat.from(context)
        }

        /**
         * Same setup as the trip channel under the Normal ID and name; createNotificationNormal
         * posts to it.
         */
        fun createNotificationChannelNormal(context: Context): NotificationManagerCompat {
            val nm = NotificationManagerCompat.from(context)

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val id = NotificationsChannelIDs.Normal
                val description = NotificationsChannelNames.Normal
                val importance = NotificationManager.IMPORTANCE_MAX
                val mChannel = NotificationChannel(id, description, importance)

                mChannel.setLockscreenVisibility(NotificationCompat.VISIBILITY_PUBLIC)

                nm.createNotificationChannel(mChannel)
            }

            return NotificationManagerCompat.from(context)
        }

        /**
         * GPS status channel at low importance, so its ongoing notification plays no sound and
         * gives no heads-up, with the launcher badge turned off.
         */
        fun createNotificationChannelGPS(context: Context): NotificationManagerCompat {
            val nm = NotificationManagerCompat.from(context)

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val id = NotificationsChannelIDs.GPS
                val description = NotificationsChannelNames.GPS
                val importance = NotificationManager.IMPORTANCE_LOW
                val mChannel = NotificationChannel(id, description, importance)

                mChannel.setLockscreenVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                mChannel.setShowBadge(false)

                nm.createNotificationChannel(mChannel)
            }

            return NotificationManagerCompat.from(context)
        }

        /**
         * Alarm channel at maximum importance whose sound is the app's raw alarm resource. On
         * Android 8+ this channel sound, not the builder, decides what createNotificationAlarm
         * plays, so this must run before that notification is posted.
         */
        fun createNotificationChannelAlarm(context: Context): NotificationManagerCompat {
            val nm = NotificationManagerCompat.from(context)

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val id = NotificationsChannelIDs.Alarm
                val description = NotificationsChannelNames.Alarm
                val importance = NotificationManager.IMPORTANCE_MAX
                val mChannel = NotificationChannel(id, description, importance)

                mChannel.setLockscreenVisibility(NotificationCompat.VISIBILITY_PUBLIC)

                // Builds an android.resource URI from the package name and the numeric resource ID
                // of R.raw.alarm, the same form createNotificationAlarm builds for older devices.
                var sound_uri: Uri = Uri.parse(
                    ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + context.getPackageName() + "/" + R.raw.alarm
                )

                // Alarm usage plays the sound through the alarm audio stream, so its loudness
                // follows the alarm volume rather than the notification volume.
                var audioAttributes: AudioAttributes = AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .setUsage(AudioAttributes.USAGE_ALARM)
                    .build()

                Log.d(GPS_NOTIFICATION_TAG, sound_uri.toString())
                mChannel.setSound(sound_uri, audioAttributes)

                Log.d(GPS_NOTIFICATION_TAG, "done")
                nm.createNotificationChannel(mChannel)
            }

            return NotificationManagerCompat.from(context)
        }

        /**
         * Plain message on the Normal channel that opens SplashActivity when tapped and has no
         * full-screen intent. The empty URL becomes an empty content extra.
         */
        fun createNotificationNormal(
            context: Context,
            title: String,
            desc: String,
            notificationID: Int
        ): Notification {
            return createNotificationActivity(
                context, "", title,
                desc,
                NotificationsChannelIDs.Normal,
                SplashActivity::class.java,
                null,
                true, notificationID,
                null
            )
        }

        /**
         * New trip notification on the Trip channel; all trip data travels as intent extras built
         * in createNotificationActivityForTrip.
         */
        fun createNotificationNewTrip(
            context: Context,
            title: String,
            desc: String,
            notificationID: Int,
            tripInfo: TripInfoMode
        ): Notification {
            return createNotificationActivityForTrip(
                context, title,
                desc,
                NotificationsChannelIDs.Trip,
                notificationID = notificationID,
                tripInfo = tripInfo
            )
        }

        /**
         * Web trip notification on the Trip channel. The URL reaches MainNotificationActivity as
         * the content extra of the tap intent, and the non-null full-screen class turns the
         * full-screen intent on.
         */
        fun createNotificationWebTrip(
            context: Context,
            url: String,
            title: String,
            desc: String,
            notificationID: Int
        ): Notification {
            return createNotificationActivity(
                context, url, title,
                desc,
                NotificationsChannelIDs.Trip,
                MainNotificationActivity::class.java,
                MainNotificationActivity::class.java, notificationID = notificationID, soundUri = null
            )
        }

        /**
         * Builds the ongoing GPS status notification with collapsed and expanded custom layouts, a
         * tap intent to SplashActivity, a dismiss intent to LocationUpdateService and an exit
         * action. A null or blank stationValue or priorityValue hides its chip.
         */
        fun createNotificationGPS(
            context: Context,
            title: String,
            statusText: String,
            subtitle: String,
            stationValue: String?,
            priorityValue: String?,
            gpsStateText: String,
            gpsAgeText: String,
            notificationID: Int
        ): Notification {
            val appIntent = Intent(context, SplashActivity::class.java).apply {
                addFlags(
                    Intent.FLAG_ACTIVITY_SINGLE_TOP or
                            Intent.FLAG_ACTIVITY_NEW_TASK or
                            Intent.FLAG_ACTIVITY_CLEAR_TOP
                )
            }

            // Request code notificationID keeps this PendingIntent apart from the exit intent at
            // 9200. Android 12+ requires an explicit mutability flag, hence the FLAG_IMMUTABLE
            // branch.
            val contentIntent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                PendingIntent.getActivity(
                    context,
                    notificationID,
                    appIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
            } else {
                PendingIntent.getActivity(
                    context,
                    notificationID,
                    appIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT
                )
            }

            // Sent to the location service when the notification is dismissed
            val deleteIntent = Intent(context, LocationUpdateService::class.java).apply {
                // If this action string is renamed, the same change is needed wherever
                // LocationUpdateService reads it.
                action = "com.sytario.taxidriver.action.RESTORE_FOREGROUND"
            }
            // getService starts the service with this intent when the notification is removed. The
            // request code is offset by one from the tap intent's code.
            val deletePendingIntent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                PendingIntent.getService(
                    context,
                    notificationID + 1,
                    deleteIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
            } else {
                PendingIntent.getService(
                    context,
                    notificationID + 1,
                    deleteIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT
                )
            }

            // Collapsed layout shows the status and the subtitle, which falls back to gpsStateText
            // when blank. It also shows the age shortened by compactGpsAge and wrapped in the
            // notif_gps_age_compact string.
            val collapsedView = RemoteViews(context.packageName, R.layout.notification_gps_collapsed).apply {
                setTextViewText(R.id.notif_status, statusText)
                setTextViewText(R.id.notif_subtitle, subtitle.ifBlank { gpsStateText })
                setTextViewText(
                    R.id.notif_gps_age_short,
                    context.getString(R.string.notif_gps_age_compact, compactGpsAge(gpsAgeText))
                )
            }

            // Expanded layout shows the full status, GPS state and age text, plus the optional
            // station and priority chips.
            val expandedView = RemoteViews(context.packageName, R.layout.notification_gps_expanded).apply {
                setTextViewText(R.id.notif_big_status, statusText)
                setTextViewText(R.id.notif_big_gps_state, gpsStateText)
                setTextViewText(R.id.notif_big_gps_age, gpsAgeText)

                val hasStation = !stationValue.isNullOrBlank()
                if (hasStation) {
                    setViewVisibility(R.id.notif_station_chip, View.VISIBLE)
                    setTextViewText(R.id.notif_station_value, stationValue)
                } else {
                    setViewVisibility(R.id.notif_station_chip, View.GONE)
                }

                val hasPriority = !priorityValue.isNullOrBlank()
                if (hasPriority) {
                    setViewVisibility(R.id.notif_priority_chip, View.VISIBLE)
                    setTextViewText(R.id.notif_priority_value, priorityValue)
                } else {
                    setViewVisibility(R.id.notif_priority_chip, View.GONE)
                }

                // The whole chips row is hidden when both chips are, so no empty row is left.
                // Example: stationValue null and priorityValue "" hide both chips and the row.
                // stationValue "12" alone shows the row with one chip.
                setViewVisibility(
                    R.id.notif_chips_row,
                    if (hasStation || hasPriority) View.VISIBLE else View.GONE
                )
            }

            // Plain-text summary used as content text. Example: statusText "Online", subtitle ""
            // and gpsAgeText "5s" give "Online — 5s"; with subtitle "Zone 3" the result is "Online
            // · Zone 3 — 5s".
            val compactSummary = buildString {
                append(statusText)
                if (subtitle.isNotBlank()) {
                    append(" · ")
                    append(subtitle)
                }
                append(" — ")
                append(gpsAgeText)
            }

            // Posted on the GPS channel. Ongoing with auto-cancel off keeps it in the shade after
            // a tap, and setOnlyAlertOnce stops later updates under the same ID from alerting
            // again.
            val builder = NotificationCompat.Builder(context, NotificationsChannelIDs.GPS)
                .setSmallIcon(R.mipmap.ic_launcher_foreground)
                .setContentTitle(title)
                .setContentText(compactSummary)
                .setCustomContentView(collapsedView)
                .setCustomBigContentView(expandedView)
                .setStyle(NotificationCompat.DecoratedCustomViewStyle())
                .setColor(ContextCompat.getColor(context, R.color.login_gradient_start))
                .setContentIntent(contentIntent)
                .setDeleteIntent(deletePendingIntent)
                .setOngoing(true)
                .setAutoCancel(false)
                .setOnlyAlertOnce(true)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
            // Fixed request code 9200 for the exit action, wrapping the intent that
            // ExitAppActivity.pendingIntent returns.
            val exitPendingIntent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                PendingIntent.getActivity(
                    context,
                    9200,
                    ExitAppActivity.pendingIntent(context),
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
            } else {
                PendingIntent.getActivity(
                    context,
                    9200,
                    ExitAppActivity.pendingIntent(context),
                    PendingIntent.FLAG_UPDATE_CURRENT
                )
            }
            // Icon resource 0 adds the action with no icon, only its label.
            builder.addAction(
                0,
                context.getString(R.string.exit_app),
                exitPendingIntent
            )

            // The flags are ORed in after build, so they add to those the builder already set.
            // FLAG_NO_CLEAR keeps clear-all from removing the notification, and
            // FLAG_FOREGROUND_SERVICE marks it as a foreground service notification.
            val notification = builder.build()
            notification.flags = notification.flags or
                Notification.FLAG_NO_CLEAR or
                Notification.FLAG_FOREGROUND_SERVICE or
                Notification.FLAG_ONGOING_EVENT
            return notification
        }

        // Strips the label words from the GPS age text for the collapsed view
        private fun compactGpsAge(fullAgeText: String): String {
            // Applies three literal replacements and then trims. The third phrase turns into a
            // dash, and a result that is blank after trimming also becomes a single dash.
            return fullAgeText
                .replace("آخرین ارسال:", "")
                .replace("پیش", "")
                .replace("هنوز ارسال نشده", "—")
                .trim()
                .ifBlank { "—" }
        }

        /**
         * Cancels only the notification posted with both GPS_NOTIFICATION_TAG and
         * GPS_NOTIFICATION_ID. One posted under that ID without the tag is left in place.
         */
        fun cancelNotificationGPS(applicationContext: Context) {
            val mNotifyMgr =
                applicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            mNotifyMgr.cancel(GPS_NOTIFICATION_TAG, GPS_NOTIFICATION_ID)
        }

        /**
         * Alarm notification on the Alarm channel that opens MainNotificationActivity and has no
         * full-screen intent. The sound URI here takes effect only below Android 8; newer versions
         * use the channel sound set in createNotificationChannelAlarm.
         */
        fun createNotificationAlarm(
            context: Context,
            title: String,
            desc: String,
            notificationID: Int
        ): Notification {
            var sound_uri: Uri = Uri.parse(
                ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + context.getPackageName() + "/" + R.raw.alarm
            )

            return createNotificationActivity(
                context,
                "",
                title,
                desc,
                NotificationsChannelIDs.Alarm,
                MainNotificationActivity::class.java,
                null, notificationID = notificationID, soundUri = sound_uri
            )
        }

        /**
         * Generic channel creator that takes any ID and name, at maximum importance with public
         * lock-screen visibility.
         */
        private fun createNotificationChannel(
            context: Context,
            channelID: String,
            channelName: String
        ): NotificationManagerCompat {
            val nm = NotificationManagerCompat.from(context)

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val importance = NotificationManager.IMPORTANCE_MAX
                val mChannel = NotificationChannel(channelID, channelName, importance)

                mChannel.setLockscreenVisibility(NotificationCompat.VISIBILITY_PUBLIC)

                nm.createNotificationChannel(mChannel)
            }

            return NotificationManagerCompat.from(context)
        }

        /**
         * Shared builder for the non-trip notifications. A non-null contentActivity becomes the
         * tap intent, with the URL as its content extra. fullScreenActivity only switches the
         * full-screen intent on; that intent always targets MainNotificationActivity, with the
         * title as its content extra. Both intents carry notificationID.
         */
        private fun <T> createNotificationActivity(
            context: Context,
            url: String = "",
            content: String,
            desc: String,
            channelID: String,
            contentActivity: Class<T>?,
            fullScreenActivity: Class<T>?,
            autoCancel: Boolean = true, notificationID: Int, soundUri: Uri?
        ): Notification {
            var contentIntent: PendingIntent? = null
            var fullScreenIntent: PendingIntent? = null

            if (null != contentActivity) {
                val contentIntentX = Intent(context, contentActivity).apply {
                    addFlags(
                        Intent.FLAG_ACTIVITY_SINGLE_TOP or
                                Intent.FLAG_ACTIVITY_NEW_TASK or
                                Intent.FLAG_ACTIVITY_CLEAR_TOP
                    )
                    putExtra("content", url)
                    putExtra("notificationID", notificationID)
                }

                // Uses request code 0 with FLAG_UPDATE_CURRENT. Intents that compare equal ignore
                // extras, so a later notification of the same kind rewrites the extras of any
                // earlier one still shown. Tapping the older one then delivers the newest content
                // and notificationID.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    contentIntent = PendingIntent.getActivity(
                        context, 0,
                        contentIntentX, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                    )
                } else {
                    contentIntent = PendingIntent.getActivity(
                        context, 0,
                        contentIntentX, PendingIntent.FLAG_UPDATE_CURRENT
                    )
                }
            }

            if (null != fullScreenActivity) {
                // ACTION_MAIN with CATEGORY_LAUNCHER makes this intent differ from the tap intent
                // under filterEquals. The two PendingIntents stay separate even with the same
                // activity and request code 0.
                val fullScreenIntentX = Intent(context, MainNotificationActivity::class.java).apply {
                    addFlags(
                        Intent.FLAG_ACTIVITY_SINGLE_TOP or
                                Intent.FLAG_ACTIVITY_NEW_TASK or
                                Intent.FLAG_ACTIVITY_CLEAR_TOP
                    )
                    addCategory(Intent.CATEGORY_LAUNCHER)
                    action = Intent.ACTION_MAIN
                    putExtra("content", content)
                    putExtra("notificationID", notificationID)
                }


                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    fullScreenIntent = PendingIntent.getActivity(
                        context, 0, fullScreenIntentX,
                        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                    )
                } else {
                    fullScreenIntent = PendingIntent.getActivity(
                        context, 0, fullScreenIntentX,
                        PendingIntent.FLAG_UPDATE_CURRENT
                    )
                }
            }

            // PRIORITY_MAX and CATEGORY_CALL ask for heads-up display below Android 8; on 8+ the
            // channel importance decides instead.
            val builder = NotificationCompat.Builder(context, channelID)
                .setSmallIcon(R.mipmap.ic_launcher_foreground)
                .setContentTitle(content)
                .setContentText(desc)
                .setAutoCancel(autoCancel)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setCategory(NotificationCompat.CATEGORY_CALL)

            if (null != contentIntent) {
                builder.setContentIntent(contentIntent)
            }

            if (null != fullScreenIntent) {
                // When the device is locked or idle, the system may launch this activity directly
                // instead of only listing the notification.
                builder.setFullScreenIntent(fullScreenIntent, true)
            }

            Log.d(GPS_NOTIFICATION_TAG, "createNotificationActivity")

            // Below Android 8 there are no channels, so the sound is set on the notification
            // itself. A null soundUri leaves the default behaviour.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                Log.d(GPS_NOTIFICATION_TAG, "Build.VERSION_CODES.O")
                if (null != soundUri) {
                    Log.d(GPS_NOTIFICATION_TAG, soundUri.toString())
                    builder.setSound(soundUri)
                }
            }

            return builder.build()
        }

        /**
         * Trip builder whose tap and full-screen intents both open MainNewTripActivity with the
         * trip fields as extras. Only the tap intent also carries notificationID and
         * totalServiceCount.
         */
        private fun createNotificationActivityForTrip(
            context: Context,
            content: String,
            desc: String,
            channelID: String,
            autoCancel: Boolean = true, notificationID: Int, tripInfo: TripInfoMode
        ): Notification {

            val contentIntentX = Intent(context, MainNewTripActivity::class.java).apply {
                addFlags(
                    Intent.FLAG_ACTIVITY_SINGLE_TOP or
                            Intent.FLAG_ACTIVITY_NEW_TASK or
                            Intent.FLAG_ACTIVITY_CLEAR_TOP
                )
                putExtra("notificationID", notificationID)
                // The extra keys, passangerName included, are plain strings; any reader has to use
                // exactly the same spelling.
                putExtra("createDateTime", tripInfo._createDateTime)
                putExtra("amanati", tripInfo._amanati)
                putExtra("darEkhtiar", tripInfo._darEkhtiar)
                putExtra("khadamat", tripInfo._khadamat)
                putExtra("originAddress", tripInfo._originAddress)
                putExtra("destinationAddress", tripInfo._destinationAddress)
                putExtra("passangerName", tripInfo._passangerName)
                putExtra("requestComment", tripInfo._requestComment)
                putExtra("requestGUID", tripInfo._requestGUID)
                putExtra("selectedStationID", tripInfo._selectedStationID)
                putExtra("timeToLive", tripInfo._timeToLive)
                putExtra("typeProposedCode", tripInfo._typeProposedCode)
                putExtra("typeProposedTitle", tripInfo._typeProposedTitle)
                putExtra("totalServiceCount", tripInfo._totalServiceCount)
                putExtra("receiveDateTime", tripInfo._receiveDateTime)
            }

            // Request code 0 with FLAG_UPDATE_CURRENT means each new trip notification overwrites
            // the extras of an earlier trip notification's tap intent still on screen.
            val contentIntent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                PendingIntent.getActivity(
                    context,
                    0,
                    contentIntentX,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
            } else {
                PendingIntent.getActivity(
                    context,
                    0,
                    contentIntentX,
                    PendingIntent.FLAG_UPDATE_CURRENT
                )
            }

            // The MAIN action and LAUNCHER category keep this PendingIntent separate from the tap
            // intent, though both use the same activity and request code 0.
            val fullScreenIntentX = Intent(context, MainNewTripActivity::class.java).apply {
                addFlags(
                    Intent.FLAG_ACTIVITY_SINGLE_TOP or
                            Intent.FLAG_ACTIVITY_NEW_TASK or
                            Intent.FLAG_ACTIVITY_CLEAR_TOP
                )
                addCategory(Intent.CATEGORY_LAUNCHER)
                action = Intent.ACTION_MAIN
                putExtra("createDateTime", tripInfo._createDateTime)
                putExtra("amanati", tripInfo._amanati)
                putExtra("darEkhtiar", tripInfo._darEkhtiar)
                putExtra("khadamat", tripInfo._khadamat)
                putExtra("originAddress", tripInfo._originAddress)
                putExtra("destinationAddress", tripInfo._destinationAddress)
                putExtra("passangerName", tripInfo._passangerName)
                putExtra("requestComment", tripInfo._requestComment)
                putExtra("requestGUID", tripInfo._requestGUID)
                putExtra("selectedStationID", tripInfo._selectedStationID)
                putExtra("timeToLive", tripInfo._timeToLive)
                putExtra("typeProposedCode", tripInfo._typeProposedCode)
                putExtra("typeProposedTitle", tripInfo._typeProposedTitle)
                putExtra("receiveDateTime", tripInfo._receiveDateTime)
            }


            val fullScreenIntent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                PendingIntent.getActivity(
                    context,
                    0,
                    fullScreenIntentX,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
            } else {
                PendingIntent.getActivity(
                    context, 0, fullScreenIntentX,
                    PendingIntent.FLAG_UPDATE_CURRENT
                )
            }

            // Same priority, category and auto-cancel setup as createNotificationActivity, but
            // here the tap intent is always set.
            val builder = NotificationCompat.Builder(context, channelID)
                .setSmallIcon(R.mipmap.ic_launcher_foreground)
                .setContentTitle(content)
                .setContentText(desc)
                .setAutoCancel(autoCancel)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .setContentIntent(contentIntent)

            if (null != fullScreenIntent) {
                builder.setFullScreenIntent(fullScreenIntent, true)
            }


            Log.d(GPS_NOTIFICATION_TAG, "createNewTripActivity")

            return builder.build()
        }


    }


}
