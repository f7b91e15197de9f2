package com.sytario.taxidriver

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationManager
import dispatchstub.DispatchServer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Starts the app on Robolectric with the stand-in dispatch server, as a phone would: the launcher
 * opens SplashActivity, the user grants what the app asks for, and each screen the app opens is
 * followed and printed. Run it with the README's start command (it is not named like a test).
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {

    @Test
    fun run() {
        val server = DispatchServer().start()
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
            .setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        var screen: Activity = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        println("screen: ${screen.javaClass.simpleName}")
        var answered: Any? = null
        var quietUntil = System.currentTimeMillis() + 5_000
        while (System.currentTimeMillis() < quietUntil) {
            waitFor("the app") { true }
            val asked = shadowOf(screen).lastRequestedPermission
            if (asked != null && asked !== answered) {
                answered = asked
                println("user grants: ${asked.requestedPermissions.joinToString()}")
                shadowOf(app).grantPermissions(*asked.requestedPermissions)
                screen.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                    IntArray(asked.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })
            }
            val next = shadowOf(screen).nextStartedActivity
            if (next?.component != null) {
                @Suppress("UNCHECKED_CAST")
                val type = Class.forName(next.component!!.className) as Class<Activity>
                screen = Robolectric.buildActivity(type, next).setup().get()
                println("screen: ${screen.javaClass.simpleName}")
                quietUntil = System.currentTimeMillis() + 5_000
            }
            Thread.sleep(50)
        }
        server.shutdown()
    }
}
