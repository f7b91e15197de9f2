/*
 * Renders the driver's status, GPS freshness and up to three metrics into RemoteViews for two
 * home-screen widget sizes and pushes them through AppWidgetManager. updateAll finds the instance
 * ids of both providers, builds one RemoteViews per size through buildViewsForLayout, and applies
 * that same object to every id of that size. All state comes from UserStoredData: a frozen flag,
 * login state, the last GPS send time and a driver-status snapshot. OFF and ON write the frozen
 * flag first and then force a refresh, because updateAll otherwise returns early while frozen. The
 * builder checks frozen, then logged out, then no snapshot, and each check can end the build
 * early.
 */
package com.sytario.taxidriver.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Build
import android.view.View
import android.widget.RemoteViews
import androidx.annotation.LayoutRes
import com.sytario.taxidriver.R
import com.sytario.taxidriver.SplashActivity
import com.sytario.taxidriver.utils.UserStoredData
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale

/**
 * Pushes driver status + GPS live state to all compact and large driver status widget instances.
 */
object DriverStatusWidgetUpdater {

    /**
     * Age limits compared with now minus the last GPS send time. Under 60 000 ms the dot is green
     * and the large layout shows the live label, under 300 000 ms the dot is yellow, and older is
     * red.
     */
    private const val GPS_LIVE_THRESHOLD_MS = 60_000L
    private const val GPS_WARN_THRESHOLD_MS = 300_000L

    /** Freeze: show OFF and stop updating until [ON]. */
    fun OFF(context: Context) {
        val app = context.applicationContext
        // The flag is written before the refresh. force = true is needed because updateAll skips
        // all work while the flag is set; the builder then reads the flag and draws the frozen
        // look.
        UserStoredData(app).setWidgetFrozen(true)
        updateAll(context, force = true)
    }

    /** Resume live widget updates and refresh from current stored state. */
    fun ON(context: Context, lastGpsSendAtOverride: Long? = null) {
        val app = context.applicationContext
        UserStoredData(app).setWidgetFrozen(false)
        // The override applies to this refresh only and is not stored here, so a later updateAll
        // without an override falls back to the stored send time.
        updateAll(context, lastGpsSendAtOverride, true)
    }

    /**
     * Redraws every placed instance of both widget sizes. With force false it does nothing while
     * frozen. force only bypasses that early return: the builder still picks the frozen or live
     * look from the stored flag. lastGpsSendAtOverride replaces the stored send time for the dot
     * and age text on the live paths, but the frozen look ignores it.
     */
    fun updateAll(
        context: Context,
        lastGpsSendAtOverride: Long? = null,
        force: Boolean = false
    ) {
        val app = context.applicationContext
        val prefs = UserStoredData(app)
        if (!force && prefs.isWidgetFrozen()) return

        val manager = AppWidgetManager.getInstance(app)
        val compactIds = manager.getAppWidgetIds(
            ComponentName(app, DriverStatusWidgetProvider::class.java)
        )
        val largeIds = manager.getAppWidgetIds(
            ComponentName(app, DriverStatusWidgetLargeProvider::class.java)
        )
        // With no placed widgets of either kind, nothing is built.
        if (compactIds.isEmpty() && largeIds.isEmpty()) return

        if (compactIds.isNotEmpty()) {
            // Views are built once per size and shared by all its ids, so every instance of one
            // size shows identical content. A size with no instances is never built.
            val views = buildViews(app, lastGpsSendAtOverride)
            compactIds.forEach { manager.updateAppWidget(it, views) }
        }
        if (largeIds.isNotEmpty()) {
            val views = buildLargeViews(app, lastGpsSendAtOverride)
            largeIds.forEach { manager.updateAppWidget(it, views) }
        }
    }

    /**
     * Builds the compact views without pushing them; the caller applies them to widget ids itself.
     */
    fun buildViews(context: Context, lastGpsSendAtOverride: Long? = null): RemoteViews =
        buildViewsForLayout(
            context = context,
            layout = WidgetLayout.COMPACT,
            gpsLastSendOverride = lastGpsSendAtOverride
        )

    fun buildLargeViews(context: Context, lastGpsSendAtOverride: Long? = null): RemoteViews =
        buildViewsForLayout(
            context = context,
            layout = WidgetLayout.LARGE,
            gpsLastSendOverride = lastGpsSendAtOverride
        )

    /**
     * Builds the full RemoteViews for one layout. The click handler is set first so every path has
     * it, including the early returns. The frozen state wins over everything else. A logged-out
     * driver then gets a gray dot and hidden metrics. A missing snapshot shows a waiting message
     * while the GPS dot stays live. Only when a snapshot exists are the status text, status color
     * and metrics filled.
     */
    private fun buildViewsForLayout(
        context: Context,
        layout: WidgetLayout,
        gpsLastSendOverride: Long? = null
    ): RemoteViews {
        val views = RemoteViews(context.packageName, layout.layoutResId)
        val prefs = UserStoredData(context)

        views.setOnClickPendingIntent(R.id.widget_root, splashPendingIntent(context))

        // Returning here, before the active appearance, keeps frozen and live colors from mixing
        // within one build.
        if (prefs.isWidgetFrozen()) {
            applyFrozenAppearance(context, views, prefs, layout)
            return views
        }

        // Active colors are set ahead of the login and snapshot checks so all three non-frozen
        // outcomes share them.
        applyActiveAppearance(context, views, layout)

        if (!prefs.isLoggedIn()) {
            views.setTextViewText(R.id.widget_status, context.getString(R.string.widget_not_logged_in))
            views.setTextColor(R.id.widget_status, context.getColorCompat(R.color.widget_status_off))
            // Passing 0 makes applyGpsDot pick the gray dot whatever send time is stored.
            applyGpsDot(views, 0L)
            applyGpsDetails(context, views, layout, lastSendAt = 0L, isLoggedIn = false)
            hideMetrics(views, layout)
            return views
        }

        // A non-null override wins even when it is 0, which then gives the gray dot and the
        // never-sent text.
        val lastSendAt = gpsLastSendOverride ?: prefs.getLastGpsSendAt()
        applyGpsDot(views, lastSendAt)
        applyGpsDetails(context, views, layout, lastSendAt, isLoggedIn = true)

        // GPS is drawn before this check, so a logged-in driver without a snapshot still sees the
        // dot and the age text.
        if (!prefs.hasDriverStatusSnapshot()) {
            views.setTextViewText(R.id.widget_status, context.getString(R.string.widget_waiting_data))
            views.setTextColor(
                R.id.widget_status,
                context.getColorCompat(R.color.widget_text_primary)
            )
            hideMetrics(views, layout)
            return views
        }

        val statusCode = prefs.driverStatusCode
        views.setTextViewText(
            R.id.widget_status,
            prefs.getDriverStatusText().ifEmpty {
                context.getString(R.string.widget_status_unknown)
            }
        )
        views.setTextColor(R.id.widget_status, statusColor(context, statusCode))

        populateMetrics(context, views, prefs, frozen = false, layout)

        return views
    }

    /**
     * Sets the live background, the accent brand color and the accent status bar. The large layout
     * also sets its title, live label and GPS text colors, which the frozen path sets to frozen
     * colors.
     */
    private fun applyActiveAppearance(
        context: Context,
        views: RemoteViews,
        layout: WidgetLayout
    ) {
        views.setInt(R.id.widget_root, "setBackgroundResource", R.drawable.widget_driver_status_bg)
        views.setTextColor(
            R.id.widget_brand,
            context.getColorCompat(R.color.widget_text_accent)
        )
        views.setImageViewResource(R.id.widget_status_bar, R.drawable.widget_status_accent)
        if (layout == WidgetLayout.LARGE) {
            views.setTextColor(R.id.widget_title, context.getColorCompat(R.color.widget_text_primary))
            views.setTextColor(R.id.widget_live_label, context.getColorCompat(R.color.widget_text_primary))
            views.setTextColor(R.id.widget_gps, context.getColorCompat(R.color.widget_text_muted))
        }
    }

    /**
     * Draws the OFF state: dimmed background and colors, a gray dot and the fixed OFF status text.
     * The large layout shows a dash as the live label and the age of the stored send time,
     * computed at build time. Because non-forced updateAll calls return early while frozen, that
     * text stays as drawn until a forced refresh. Metrics are still filled from stored values, in
     * frozen colors.
     */
    private fun applyFrozenAppearance(
        context: Context,
        views: RemoteViews,
        prefs: UserStoredData,
        layout: WidgetLayout
    ) {
        views.setInt(R.id.widget_root, "setBackgroundResource", R.drawable.widget_driver_status_bg_off)
        views.setTextColor(
            R.id.widget_brand,
            context.getColorCompat(R.color.widget_frozen_accent)
        )
        views.setTextViewText(R.id.widget_status, context.getString(R.string.widget_status_off))
        views.setTextColor(
            R.id.widget_status,
            context.getColorCompat(R.color.widget_frozen_text)
        )
        views.setImageViewResource(R.id.widget_status_bar, R.drawable.widget_status_accent_off)
        views.setImageViewResource(R.id.widget_live_dot, R.drawable.widget_live_dot_gray)
        if (layout == WidgetLayout.LARGE) {
            views.setTextColor(R.id.widget_title, context.getColorCompat(R.color.widget_frozen_text))
            views.setTextViewText(R.id.widget_live_label, "—")
            views.setTextColor(
                R.id.widget_live_label,
                context.getColorCompat(R.color.widget_frozen_muted)
            )
            views.setTextViewText(R.id.widget_gps, formatLastGpsSendAge(context, prefs.getLastGpsSendAt()))
            views.setTextColor(R.id.widget_gps, context.getColorCompat(R.color.widget_frozen_muted))
        }
        populateMetrics(context, views, prefs, frozen = true, layout)
    }

    /**
     * Shows or hides the station, priority and amount metrics. The large layout toggles card views
     * and the compact layout toggles chip views, while both share the value ids. The row container
     * is hidden when no metric is shown.
     */
    private fun populateMetrics(
        context: Context,
        views: RemoteViews,
        prefs: UserStoredData,
        frozen: Boolean,
        layout: WidgetLayout
    ) {
        val statusCode = prefs.driverStatusCode
        val primaryColor = if (frozen) {
            context.getColorCompat(R.color.widget_frozen_text)
        } else {
            context.getColorCompat(R.color.widget_text_primary)
        }
        val mutedColor = if (frozen) {
            context.getColorCompat(R.color.widget_frozen_muted)
        } else {
            context.getColorCompat(R.color.widget_status_queue)
        }

        var hasAnyMetric = false

        val stationId = prefs.getDriverStatusStationId()
        // Station shows only for codes 1006 and 1007 with a positive id other than 100. For
        // example, code 1006 with id 12 shows 12, and code 1008 with id 12 hides it.
        val showStation = statusCode == 1006 || statusCode == 1007
        val stationVisible = showStation && stationId > 0 && stationId != 100
        if (layout == WidgetLayout.LARGE) {
            if (stationVisible) {
                hasAnyMetric = true
                views.setViewVisibility(R.id.widget_station_card, View.VISIBLE)
                views.setTextViewText(R.id.widget_station_value, stationId.toString())
                views.setTextColor(R.id.widget_station_value, primaryColor)
            } else {
                views.setViewVisibility(R.id.widget_station_card, View.GONE)
            }
        } else if (stationVisible) {
            hasAnyMetric = true
            views.setViewVisibility(R.id.widget_station_chip, View.VISIBLE)
            views.setTextViewText(R.id.widget_station_value, stationId.toString())
            views.setTextColor(R.id.widget_station_value, primaryColor)
        } else {
            views.setViewVisibility(R.id.widget_station_chip, View.GONE)
        }

        val priority = prefs.getDriverStatusPriority()
        // Priority needs code 1007 and a value above 0. For example, code 1006 with priority 3
        // stays hidden.
        val showPriority = statusCode == 1007 && priority > 0
        if (layout == WidgetLayout.LARGE) {
            if (showPriority) {
                hasAnyMetric = true
                views.setViewVisibility(R.id.widget_priority_card, View.VISIBLE)
                views.setTextViewText(R.id.widget_priority_value, priority.toString())
                views.setTextColor(R.id.widget_priority_value, mutedColor)
            } else {
                views.setViewVisibility(R.id.widget_priority_card, View.GONE)
            }
        } else if (showPriority) {
            hasAnyMetric = true
            views.setViewVisibility(R.id.widget_priority_chip, View.VISIBLE)
            views.setTextViewText(R.id.widget_priority_value, priority.toString())
            views.setTextColor(R.id.widget_priority_value, mutedColor)
        } else {
            views.setViewVisibility(R.id.widget_priority_chip, View.GONE)
        }

        // Unlike station and priority, the amount shows for any status code whenever formatMande
        // returns non-empty text.
        val mandeDisplay = formatMande(prefs)
        val showMande = !mandeDisplay.isNullOrEmpty()
        if (layout == WidgetLayout.LARGE) {
            if (showMande) {
                hasAnyMetric = true
                views.setViewVisibility(R.id.widget_mande_card, View.VISIBLE)
                views.setTextViewText(R.id.widget_mande_value, mandeDisplay)
                views.setTextColor(R.id.widget_mande_value, primaryColor)
            } else {
                views.setViewVisibility(R.id.widget_mande_card, View.GONE)
            }
        } else if (showMande) {
            hasAnyMetric = true
            views.setViewVisibility(R.id.widget_mande_chip, View.VISIBLE)
            views.setTextViewText(R.id.widget_mande_value, mandeDisplay)
            views.setTextColor(R.id.widget_mande_value, primaryColor)
        } else {
            views.setViewVisibility(R.id.widget_mande_chip, View.GONE)
        }

        // hasAnyMetric is true when at least one card or chip above was made visible.
        views.setViewVisibility(
            R.id.widget_metrics_row,
            if (hasAnyMetric) View.VISIBLE else View.GONE
        )
    }

    /**
     * Picks the dot by age, and a non-positive time counts as never sent (gray). A send 45 s ago
     * gives green, 120 s gives yellow and 400 s gives red. The clock is read again in each branch.
     * A send time in the future gives a negative age and therefore green.
     */
    private fun applyGpsDot(views: RemoteViews, lastSendAt: Long) {
        views.setImageViewResource(
            R.id.widget_live_dot,
            when {
                lastSendAt <= 0L -> R.drawable.widget_live_dot_gray
                System.currentTimeMillis() - lastSendAt < GPS_LIVE_THRESHOLD_MS -> R.drawable.widget_live_dot_green
                System.currentTimeMillis() - lastSendAt < GPS_WARN_THRESHOLD_MS -> R.drawable.widget_live_dot_yellow
                else -> R.drawable.widget_live_dot_red
            }
        )
    }

    /**
     * Prefers the stored integer amount and parses the stored string only when that integer is 0.
     * Parsing keeps the string's digit characters, so "12 500" becomes 12500 and shows as 12,500.
     * Returns null when no digit is found or the digits overflow Long, which hides the metric.
     */
    private fun formatMande(prefs: UserStoredData): String? {
        val rawFromPrefs = prefs.getDriverStatusMande()
        if (rawFromPrefs != 0) return formatGroupedNumber(rawFromPrefs.toLong())

        val rawMandeString = prefs.getDriverStatusMandeString()
        val digits = buildString {
            for (ch in rawMandeString) {
                if (ch.isDigit()) append(ch)
            }
        }
        if (digits.isEmpty()) return null
        val numeric = digits.toLongOrNull() ?: return null
        return formatGroupedNumber(numeric)
    }

    /**
     * Groups digits in threes with a comma and no decimals, whatever the device locale; for
     * example, 1234567 becomes 1,234,567.
     */
    private fun formatGroupedNumber(value: Long): String {
        val symbols = DecimalFormatSymbols(Locale.US)
        symbols.groupingSeparator = ','
        return DecimalFormat("#,###", symbols).format(value)
    }

    /**
     * Hides every card or chip of the layout, plus the row, on the logged-out and no-snapshot
     * paths.
     */
    private fun hideMetrics(views: RemoteViews, layout: WidgetLayout) {
        if (layout == WidgetLayout.LARGE) {
            views.setViewVisibility(R.id.widget_station_card, View.GONE)
            views.setViewVisibility(R.id.widget_priority_card, View.GONE)
            views.setViewVisibility(R.id.widget_mande_card, View.GONE)
        } else {
            views.setViewVisibility(R.id.widget_station_chip, View.GONE)
            views.setViewVisibility(R.id.widget_priority_chip, View.GONE)
            views.setViewVisibility(R.id.widget_mande_chip, View.GONE)
        }
        views.setViewVisibility(R.id.widget_metrics_row, View.GONE)
    }

    /**
     * Only the large layout has a live label and a GPS age text; for the compact layout this
     * returns at once. The label shows the live string only when the last send is under 60 s old
     * and a fixed GPS text otherwise. When logged out, the label is a dash and the age text is
     * blank.
     */
    private fun applyGpsDetails(
        context: Context,
        views: RemoteViews,
        layout: WidgetLayout,
        lastSendAt: Long,
        isLoggedIn: Boolean
    ) {
        if (layout != WidgetLayout.LARGE) return
        views.setTextViewText(
            R.id.widget_live_label,
            when {
                !isLoggedIn -> "—"
                lastSendAt <= 0L -> "GPS"
                System.currentTimeMillis() - lastSendAt < GPS_LIVE_THRESHOLD_MS ->
                    context.getString(R.string.widget_live)
                else -> "GPS"
            }
        )
        views.setTextViewText(
            R.id.widget_gps,
            if (isLoggedIn) formatLastGpsSendAge(context, lastSendAt) else ""
        )
    }

    /**
     * Maps the stored numeric status code to a text color; any code not listed keeps the primary
     * text color.
     */
    private fun statusColor(context: Context, statusCode: Int): Int =
        context.getColorCompat(
            when (statusCode) {
                1004, 1005, 1012 -> R.color.widget_status_off
                1006 -> R.color.widget_status_free
                1007 -> R.color.widget_status_queue
                1008 -> R.color.widget_status_trip
                1009, 1013 -> R.color.widget_status_alert
                else -> R.color.widget_text_primary
            }
        )

    /**
     * Turns the last send time into a phrase of elapsed whole seconds below 60, whole minutes
     * below 3600 and whole hours otherwise, truncating. For example, 150 s ago gives 2 minutes and
     * 7300 s gives 2 hours. A non-positive time gives the never-sent string, and a future time is
     * clamped to 0 seconds. Its internal visibility lets other code in the module call it.
     */
    internal fun formatLastGpsSendAge(context: Context, lastSendAt: Long): String {
        if (lastSendAt <= 0L) {
            return context.getString(R.string.gps_last_send_never)
        }
        val elapsedSec =
            ((System.currentTimeMillis() - lastSendAt) / 1000L).coerceAtLeast(0L)
        return when {
            elapsedSec < 60L -> {
                val value = elapsedSec.toString()
                "آخرین ارسال: $value ثانیه پیش"
            }
            elapsedSec < 3600L -> {
                val value = (elapsedSec / 60L).toString()
                "آخرین ارسال: $value دقیقه پیش"
            }
            else -> {
                val value = (elapsedSec / 3600L).toString()
                "آخرین ارسال: $value ساعت پیش"
            }
        }
    }

    /**
     * Reads the color with Context.getColor on API 23 and above, and with the deprecated
     * Resources.getColor, which takes no theme, below that.
     */
    private fun Context.getColorCompat(resId: Int): Int =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            getColor(resId)
        } else {
            @Suppress("DEPRECATION")
            resources.getColor(resId)
        }

    /**
     * Tapping a widget opens SplashActivity in a new task and clears activities above an existing
     * instance of it. The fixed request code with FLAG_UPDATE_CURRENT makes every build reuse one
     * PendingIntent. FLAG_IMMUTABLE is added from API 31, where a mutability flag is required.
     */
    private fun splashPendingIntent(context: Context): PendingIntent {
        val intent = Intent(context, SplashActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
        val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        } else {
            PendingIntent.FLAG_UPDATE_CURRENT
        }
        return PendingIntent.getActivity(context, 9310, intent, flags)
    }

    /**
     * Ties each widget size to its layout resource. buildViewsForLayout inflates layoutResId and
     * branches on the value to choose cards or chips.
     */
    private enum class WidgetLayout(@LayoutRes val layoutResId: Int) {
        COMPACT(R.layout.widget_driver_status),
        LARGE(R.layout.widget_driver_status_large)
    }
}
