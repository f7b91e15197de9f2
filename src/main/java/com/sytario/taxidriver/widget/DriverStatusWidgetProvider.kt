/*
 * Answers each system update request by redrawing every driver status widget through
 * DriverStatusWidgetUpdater.updateAll, whatever ids were given.
 */
package com.sytario.taxidriver.widget

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context

class DriverStatusWidgetProvider : AppWidgetProvider() {

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        DriverStatusWidgetUpdater.updateAll(context)
    }
}
