/*
 * Robolectric tests of the splash screen's start-up checks against a fresh DispatchServer. They
 * cover version answers, forbidden apps, location permission, phone prerequisites and the choice
 * of next screen. setUp only starts the server, so each test itself calls readyPhone, logIn or the
 * location shadows and can leave one condition unmet. Tests start the splash with start() and read
 * its launches through nextScreen or screensStarted. Permission requests are answered through
 * answerPermissions or by calling onRequestPermissionsResult directly.
 */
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
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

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

    /**
     * Waits for the first launch, then consumes and returns it.
     */
    private fun nextScreen(splash: SplashActivity): Intent {
        waitFor("the next screen") { shadowOf(splash).peekNextStartedActivity() != null }
        return shadowOf(splash).nextStartedActivity
    }

    @Test
    fun withoutSessionStartEndsInLogin() {
        // Without logIn, the start ends on the login screen.
        readyPhone()
        assertEquals(LoginActivity::class.java.name, nextScreen(start()).component?.className)
    }

    @Test
    fun optionalUpdateOffersCancelThatGoesOn() {
        readyPhone()
        // With only the current version raised, the dialog offers cancel, and cancelling goes on
        // to login.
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
        // A minimum version as well forces the update: the only buttons are update and exit.
        server.minimumVersion = 102
        val splash = start()
        waitFor("the update dialog") { ShadowDialog.getLatestDialog() != null }
        val dialog = latestDialog()
        assertEquals(splash.getString(R.string.update), dialog.getButton(DialogInterface.BUTTON_POSITIVE).text)
        assertEquals(splash.getString(R.string.exit), dialog.getButton(DialogInterface.BUTTON_NEGATIVE).text)
        // The pause and the idle give the other checks time. Still nothing starts while the dialog
        // is up.
        Thread.sleep(300)
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals("the other checks don't go past the dialog", null, shadowOf(splash).peekNextStartedActivity())
        dialog.press(DialogInterface.BUTTON_NEGATIVE)
        assertTrue(splash.isFinishing)
    }

    @Test
    fun installedForbiddenAppStopsTheStart() {
        val app = readyPhone()
        // Only the first forbidden package is installed, so the message lists only its name,
        // followed by ", ": "Fake GPS, ".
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
        // Stored web version "1" against the server's "2" marks a PWA refresh.
        UserStoredData(app).webVersion = "1"
        server.webVersion = "2"
        val splash = start()
        val main = nextScreen(splash)
        assertEquals(MainTaxiActivity::class.java.name, main.component?.className)
        // The main screen's firebaseToken extra carries the driver's GUID.
        assertEquals(server.drivers[0].guid, main.getStringExtra("firebaseToken"))
        // The version answer may come after the start; the stored flag carries the refresh then.
        waitFor("the version check") { UserStoredData(app).webVersion == "2" }
        assertTrue(UserStoredData(app).needPwaRefresh)
        // Other services may start first, so starts are skipped until LocationUpdateService
        // appears or none are left.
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
        // With GPS off, the prerequisites screen opens as blocking. The default false means the
        // extra must be set.
        val alarm = nextScreen(start())
        assertEquals(AlarmActivity::class.java.name, alarm.component?.className)
        assertTrue(alarm.getBooleanExtra("blocking", false))
    }

    /** The app's screens started since the last look; the permission dialog's own start is none. */
    private fun screensStarted(splash: SplashActivity): List<String> =
        generateSequence { shadowOf(splash).nextStartedActivity }.mapNotNull { it.component?.className }.toList()

    /** Answers the last permission request as the system's dialog does, through the result dispatch. */
    private fun answerPermissions(splash: SplashActivity, result: Int) {
        // Every requested permission gets the same result. The data carries the system's name and
        // result extras, and is dispatched under the prefix Activity uses for permission requests.
        val request = shadowOf(splash).lastRequestedPermission
        val data = Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", IntArray(request.requestedPermissions.size) { result })
        ReflectionHelpers.callInstanceMethod<Unit>(splash, "dispatchActivityResult",
            ClassParameter.from(String::class.java, "@android:requestPermissions:"),
            ClassParameter.from(Int::class.javaPrimitiveType, request.requestCode),
            ClassParameter.from(Int::class.javaPrimitiveType, android.app.Activity.RESULT_OK),
            ClassParameter.from(Intent::class.java, data), ClassParameter.from(String::class.java, "permissions"))
    }

    @Test
    fun lateNotificationAnswerDoesNotStartTheNextScreenAgain() {
        val app = org.robolectric.RuntimeEnvironment.getApplication()
        // Only fine location is granted and GPS is on, so the start can reach login before the
        // permission answer.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
            .setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        val splash = start()
        val screens = mutableListOf<String>()
        // screensStarted consumes what it reads, so every try adds to screens until login is among
        // them.
        waitFor("the next screen") { screens += screensStarted(splash); LoginActivity::class.java.name in screens }
        answerPermissions(splash, PackageManager.PERMISSION_GRANTED)
        screens += screensStarted(splash)
        // A grant arriving after login must not start login a second time.
        assertEquals(listOf(LoginActivity::class.java.name), screens)
    }

    @Test
    fun locationGrantedOnTheSecondAskGoesOn() {
        val splash = start()
        // With a rationale to show, a denial leads to asking again rather than to settings.
        shadowOf(splash.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, true)
        answerPermissions(splash, PackageManager.PERMISSION_DENIED)
        waitFor("the server's checks") {
            splash.findViewById<android.view.View>(R.id.as_tv_check_get_token).visibility == android.view.View.GONE &&
                splash.findViewById<android.view.View>(R.id.as_tv_check_forbidden_apps).visibility == android.view.View.GONE
        }
        // After the server's checks finish, nothing has been started while the permission is
        // denied.
        assertEquals(emptyList<String>(), screensStarted(splash))
        readyPhone()
        answerPermissions(splash, PackageManager.PERMISSION_GRANTED)
        waitFor("the login screen") { LoginActivity::class.java.name in screensStarted(splash) }
    }

    @Test
    fun deniedLocationToastsOpensSettingsAndEnds() {
        // Without a rationale, a denial shows the location_problem toast, opens the app's details
        // settings and finishes the splash.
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
