package com.sytario.taxidriver.utils

import android.content.Context
import android.content.pm.PackageManager
import com.sytario.jik.back.models.AppInfo

object Utility {

    /**
     * Marks each listed app that is installed on this phone (AppInfo.exist) and tells whether any
     * of them is.
     */
    fun isAppInstalled(context: Context, apps: List<AppInfo>): Boolean {
        for (app in apps) {
            app.exist = try {
                context.packageManager.getPackageInfo(app.packageName, 0)
                true
            } catch (e: PackageManager.NameNotFoundException) {
                false
            }
        }
        return apps.any { it.exist }
    }
}
