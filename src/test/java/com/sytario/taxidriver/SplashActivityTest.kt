package com.sytario.taxidriver

import android.Manifest
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.Context
import android.location.LocationManager
import android.provider.Settings
import com.sytario.taxidriver.alarms.AlarmActivity
import com.sytario.taxidriver.services.LocationUpdateService
import com.sytario.taxidriver.utils.UserStoredData
import dispatchstub.DispatchServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SplashActivityTest {
    private lateinit var server: DispatchServer

    @Before
    fun setUp() {
        server = DispatchServer().start()
    }

    @After
    fun tearDown() {
        server.shutdown()
    }

    private fun start(): SplashActivity = Robolectric.buildActivity(SplashActivity::class.java).setup().get()

    private fun nextScreen(splash: SplashActivity): Intent {
        waitFor("the next screen") { shadowOf(splash).peekNextStartedActivity() != null }
        return shadowOf(splash).nextStartedActivity
    }

    @Test
    fun withoutSessionStartEndsInLogin() {
        readyPhone()
        assertEquals(LoginActivity::class.java.name, nextScreen(start()).component?.className)
    }

    @Test
    fun optionalUpdateOffersCancelThatGoesOn() {
        readyPhone()
        server.currentVersion = 102
        val splash = start()
        waitFor("the update dialog") { ShadowDialog.getLatestDialog() != null }
        val dialog = latestDialog()
        assertEquals(splash.getString(R.string.cancel), dialog.getButton(DialogInterface.BUTTON_NEGATIVE).text)
        dialog.press(DialogInterface.BUTTON_NEGATIVE)
        assertEquals(LoginActivity::class.java.name, nextScreen(splash).component?.className)
    }

    @Test
    fun forcedUpdateOffersOnlyUpdateOrExit() {
        readyPhone()
        server.currentVersion = 103
        server.minimumVersion = 102
        val splash = start()
        waitFor("the update dialog") { ShadowDialog.getLatestDialog() != null }
        val dialog = latestDialog()
        assertEquals(splash.getString(R.string.update), dialog.getButton(DialogInterface.BUTTON_POSITIVE).text)
        assertEquals(splash.getString(R.string.exit), dialog.getButton(DialogInterface.BUTTON_NEGATIVE).text)
        Thread.sleep(300)
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals("the other checks don't go past the dialog", null, shadowOf(splash).peekNextStartedActivity())
        dialog.press(DialogInterface.BUTTON_NEGATIVE)
        assertTrue(splash.isFinishing)
    }

    @Test
    fun installedForbiddenAppStopsTheStart() {
        val app = readyPhone()
        server.forbiddenPackages.add("com.example.fakegps" to "Fake GPS")
        server.forbiddenPackages.add("com.example.notinstalled" to "Not Installed")
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.example.fakegps" })
        val splash = start()
        waitFor("the unsafe-app dialog") { ShadowDialog.getLatestDialog() != null }
        val dialog = latestDialog()
        assertEquals(splash.getString(R.string.to_run_app_uninstall_unsafe_apps, "Fake GPS, "), dialog.message())
        dialog.press(DialogInterface.BUTTON_POSITIVE)
        assertTrue(splash.isFinishing)
    }

    @Test
    fun loggedInDriverGoesToMainWithServiceAndPwaRefreshOnNewWebVersion() {
        val app = readyPhone()
        logIn()
        UserStoredData(app).webVersion = "1"
        server.webVersion = "2"
        val splash = start()
        val main = nextScreen(splash)
        assertEquals(MainTaxiActivity::class.java.name, main.component?.className)
        assertEquals(server.drivers[0].guid, main.getStringExtra("firebaseToken"))
        // The version answer may come after the start; the stored flag carries the refresh then.
        waitFor("the version check") { UserStoredData(app).webVersion == "2" }
        assertTrue(UserStoredData(app).needPwaRefresh)
        var started = shadowOf(app).nextStartedService
        while (started != null && started.component?.className != LocationUpdateService::class.java.name) {
            started = shadowOf(app).nextStartedService
        }
        assertEquals(LocationUpdateService::class.java.name, started?.component?.className)
    }

    @Test
    fun phoneNotReadyOpensBlockingPrerequisites() {
        val app = readyPhone()
        shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
            .setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        val alarm = nextScreen(start())
        assertEquals(AlarmActivity::class.java.name, alarm.component?.className)
        assertTrue(alarm.getBooleanExtra("blocking", false))
    }

    @Test
    fun deniedLocationToastsOpensSettingsAndEnds() {
        val splash = start()
        val request = shadowOf(splash).lastRequestedPermission
        assertTrue(Manifest.permission.ACCESS_FINE_LOCATION in request.requestedPermissions)
        splash.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_DENIED })
        assertEquals(splash.getString(R.string.location_problem), ShadowToast.getTextOfLatestToast())
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(splash).nextStartedActivity.action)
        assertTrue(splash.isFinishing)
    }
}
