/*
 * Robolectric tests of the main screen, each run against a DispatchServer started fresh for that
 * test. setUp starts the server, calls readyPhone, grants the overlay permission and calls logIn,
 * in that order, before any test opens MainTaxiActivity. Tests then work through the WebView
 * shadow, the page's JavaScript bridge or the screen's dialogs. They check what the server,
 * UserStoredData and the shadow application recorded. tearDown shuts the server down, so no
 * driver, token or status carries into the next test.
 */
package com.sytario.taxidriver

import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Looper
import android.provider.Settings
import android.webkit.WebSettings
import android.widget.Button
import android.widget.TextView
import androidx.core.app.NotificationCompat
import com.sytario.taxidriver.alarms.AlarmActivity
import com.sytario.taxidriver.services.LocationUpdateService
import com.sytario.taxidriver.utils.UserStoredData
import dispatchstub.DispatchServer
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSettings

@RunWith(RobolectricTestRunner::class)
class MainTaxiActivityTest {
    private lateinit var server: DispatchServer
    /**
     * A getter, so each use resolves the application of the test that is running.
     */
    private val app get() = org.robolectric.RuntimeEnvironment.getApplication()
    /**
     * Read through a getter each time, so a test sees the status and tokens the server holds at
     * the moment of the assertion.
     */
    private val driver get() = server.drivers[0]

    @Before
    fun setUp() {
        // A new server per test keeps the drivers and tokens of one test apart from those of any
        // other test.
        server = DispatchServer().start()
        readyPhone()
        // Granted for every test, so only overlayPermissionIsAskedWhenMissing, which turns it back
        // off before opening, meets the permission dialog.
        ShadowSettings.setCanDrawOverlays(true)
        logIn()
    }

    @After
    fun tearDown() {
        server.shutdown()
    }

    /**
     * setup() takes the activity through create, start and resume. The default intent carries no
     * action and no extras, which makes the screen take its plain start path.
     */
    private fun open(intent: Intent = Intent(app, MainTaxiActivity::class.java)): MainTaxiActivity =
        Robolectric.buildActivity(MainTaxiActivity::class.java, intent).setup().get()

    private fun loadedUrl(main: MainTaxiActivity): Uri {
        // The load can happen after setup returns, so the URL is read only once the shadow has
        // recorded one.
        waitFor("the page load") { shadowOf(main.webView).lastLoadedUrl != null }
        return Uri.parse(shadowOf(main.webView).lastLoadedUrl)
    }

    @Test
    fun loadsTheEntryPageWithIdentityAndAFreshWebEntryToken() {
        val url = loadedUrl(open())
        assertEquals("taxi-dispatch.example", url.host)
        assertEquals(driver.guid, url.getQueryParameter("gu"))
        // After opening, the driver holds two web entry tokens. The page gets the newest one, and
        // the phone stores that same one.
        assertEquals(2, driver.webEntryTokens.size)
        assertEquals(driver.webEntryTokens.last(), url.getQueryParameter("wt"))
        assertEquals(driver.webEntryTokens.last(), UserStoredData(app).webEntryToken)
    }

    @Test
    fun urlExtraIsLoadedOnlyOnTheAppsOwnHost() {
        // A URL on a subdomain of the app's host is loaded exactly as given. A foreign host falls
        // back to the entry page, which carries the driver's gu.
        val own = "https://m.taxi-dispatch.example/trip/42"
        assertEquals(own, loadedUrl(open(Intent(app, MainTaxiActivity::class.java).putExtra("url", own))).toString())
        val other = loadedUrl(open(Intent(app, MainTaxiActivity::class.java).putExtra("url", "https://other.example/x")))
        assertEquals("taxi-dispatch.example", other.host)
        assertEquals(driver.guid, other.getQueryParameter("gu"))
    }

    @Test
    fun refreshRequestClearsTheWebCacheThenLoads() {
        // The flag is set first, so the test can see the refresh path clear it.
        UserStoredData(app).needPwaRefresh = true
        val main = open(Intent(app, MainTaxiActivity::class.java).setAction(MainTaxiActivity.ACTION_REFRESH_PWA))
        assertTrue(shadowOf(main.webView).wasClearCacheCalled())
        assertEquals(WebSettings.LOAD_NO_CACHE, main.webView.settings.cacheMode)
        assertFalse(UserStoredData(app).needPwaRefresh)
        assertEquals(driver.guid, loadedUrl(main).getQueryParameter("gu"))
        // The page finish is delivered by hand through the client; only then is the cache mode
        // restored.
        shadowOf(main.webView).webViewClient.onPageFinished(main.webView, shadowOf(main.webView).lastLoadedUrl)
        assertEquals(WebSettings.LOAD_DEFAULT, main.webView.settings.cacheMode)
    }

    @Test
    @Suppress("DEPRECATION")
    fun linksStayInsideOrGoToDialerMapOrBrowser() {
        // For shouldOverrideUrlLoading, false keeps the link in the WebView and true means the app
        // handled it elsewhere.
        val main = open()
        val client = shadowOf(main.webView).webViewClient
        val started = shadowOf(app)
        assertFalse(client.shouldOverrideUrlLoading(main.webView, "https://taxi-dispatch.example/page"))

        // A tel: link is handed to the dialer rather than loaded.
        assertTrue(client.shouldOverrideUrlLoading(main.webView, "tel:09120000000"))
        assertEquals(Intent.ACTION_DIAL, started.nextStartedActivity.action)

        assertTrue(client.shouldOverrideUrlLoading(main.webView, "https://other.example/page"))
        val browser = started.nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, browser.action)
        assertEquals("https://other.example/page", browser.dataString)

        // A map link is answered only once a location fix arrives. The fix is simulated and the
        // main looper is idled so that the fix gets delivered. From latitude 35.7 and longitude
        // 51.4 the started intent's data becomes "nshn:35.7,51.4".
        assertTrue(client.shouldOverrideUrlLoading(main.webView, "https://neshan.org/maps/route"))
        val fix = Location(LocationManager.FUSED_PROVIDER).apply { latitude = 35.7; longitude = 51.4 }
        shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
            .simulateLocation(LocationManager.FUSED_PROVIDER, fix)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("nshn:35.7,51.4", started.nextStartedActivity.dataString)
    }

    @Test
    fun storedGpsFixReachesThePage() {
        val main = open()
        // The fix is stored after opening. The test gives the main looper three seconds of time,
        // then expects the last script to pass the stored latitude and longitude to
        // window.onNativeGps.
        UserStoredData(app).saveLastGps(35.7, 51.4, 90f, 12f)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        val script = shadowOf(main.webView).lastEvaluatedJavascript
        // The script itself is the failure message, so a mismatch shows what the page actually
        // got.
        assertTrue(script, script.startsWith("window.onNativeGps && window.onNativeGps({\"lat\":35.7,\"lng\":51.4,"))
    }

    @Test
    fun overlayPermissionIsAskedWhenMissing() {
        // This overrides setUp's grant before the screen opens.
        ShadowSettings.setCanDrawOverlays(false)
        val main = open()
        val dialog = latestDialog()
        assertEquals(main.getString(R.string.overlay_permission_msg_), dialog.message())
        dialog.press(DialogInterface.BUTTON_POSITIVE)
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(main).nextStartedActivity.action)
    }

    @Test
    fun pageBridgeStoresAndStartsWhatThePageAsks() {
        val main = open()
        // The page reaches the bridge under the name appSocketInterface.
        val bridge = shadowOf(main.webView).getJavascriptInterface("appSocketInterface") as SocketCallOnPhoneInterface
        val stored = UserStoredData(app)

        // The first start with the driver's token starts LocationUpdateService and asks to ignore
        // battery optimisations.
        bridge.startSocket(driver.token!!)
        assertEquals(LocationUpdateService::class.java.name, shadowOf(app).nextStartedService.component?.className)
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, shadowOf(app).nextStartedActivity.action)
        // A second start with an empty token leaves the stored token as the driver's, and no
        // second battery prompt follows.
        bridge.startSocket("")
        assertEquals(driver.token, stored.serverToken)
        assertNull("the battery prompt is asked once", shadowOf(app).nextStartedActivity)

        bridge.saveURL("https://taxi-dispatch.example/trips")
        assertEquals("https://taxi-dispatch.example/trips", stored.lastURL)

        // Before any fix is stored, the bridge answers an empty string. Afterwards it answers
        // exactly the stored JSON.
        assertEquals("", bridge.getLastGps())
        stored.saveLastGps(35.7, 51.4, 0f, 0f)
        assertEquals(stored.getLastGpsJson(), bridge.getLastGps())

        // The page's status code is stored unchanged.
        bridge.setDriverStatus(1007)
        assertEquals(1007, stored.driverStatusCode)
    }

    @Test
    fun logoutTurnsTheDriverOffClearsTheSessionAndOpensLogin() {
        val main = open()
        val bridge = shadowOf(main.webView).getJavascriptInterface("appSocketInterface") as SocketCallOnPhoneInterface
        // Logout sets the driver's status on the server to 1005, clears the session and stops the
        // service. It then opens login with CLEAR_TASK and finishes the main screen.
        bridge.logout()
        assertEquals(1005, driver.status)
        assertFalse(UserStoredData(app).isLoggedIn())
        assertEquals(LocationUpdateService::class.java.name, shadowOf(app).nextStoppedService.component?.className)
        val login = shadowOf(main).nextStartedActivity
        assertEquals(LoginActivity::class.java.name, login.component?.className)
        // The bitwise mask checks that the clear-task bit is set, whatever other flags the intent
        // has.
        assertTrue(login.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
        assertTrue(main.isFinishing)
    }

    @Test
    fun logoutScreenKeepsTheMainThreadFreeWhileTheServerIsSlow() {
        // The server holds its status answer for 3000 ms. create() still returning within 1500 ms
        // shows the call does not wait on the main thread.
        server.statusAnswerDelayMs = 3000
        val startedAt = System.currentTimeMillis()
        // Only create() is run; the rest of the logout happens while the test waits for finishing.
        val logout = Robolectric.buildActivity(LogoutActivity::class.java).create().get()
        assertTrue(System.currentTimeMillis() - startedAt < 1500)
        waitFor("the login screen") { logout.isFinishing }
        assertEquals(1005, driver.status)
        assertFalse(UserStoredData(app).isLoggedIn())
        assertEquals(LoginActivity::class.java.name, shadowOf(logout).nextStartedActivity.component?.className)
    }

    @Test
    fun exitTurnsTheDriverOffStopsTheServiceAndFreezesTheWidget() {
        val nm = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // A notification posted beforehand lets the test see the exit remove every notification.
        nm.notify(13006, NotificationCompat.Builder(app, "x").setSmallIcon(R.mipmap.ic_launcher_foreground).build())
        // The exit is run directly with the application context, without any screen open.
        ExitAppActivity.performCloseApp(app)
        assertEquals(1005, driver.status)
        assertFalse(UserStoredData(app).isGpsTrackingEnabled)
        assertTrue(UserStoredData(app).isWidgetFrozen())
        assertEquals(0, shadowOf(nm).allNotifications.size)
        assertEquals(LocationUpdateService::class.java.name, shadowOf(app).nextStoppedService.component?.className)
    }

    @Test
    fun exitDialogOkTurnsTheDriverOffAndCloses() {
        // Starting from status 1006 makes the change to 1005 show that the dialog's OK reached the
        // server.
        driver.status = 1006
        val main = open()
        main.onBackPressed()
        latestDialog().press(DialogInterface.BUTTON_POSITIVE)
        waitFor("the main screen to close") { main.isFinishing }
        assertEquals(1005, driver.status)
        // Closing also forgets the last page URL.
        assertNull(UserStoredData(app).lastURL)
    }

    @Test
    fun phoneNotReadyOpensThePrerequisitesAfterTheGraceTime() {
        // With the GPS provider off, the phone is not ready.
        shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
            .setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        val main = open()
        // After 2500 ms of looper time, nothing has been started yet.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500))
        assertNull(shadowOf(app).peekNextStartedActivity())
        // The grace time is measured on the wall clock, which the looper's clock does not move.
        Thread.sleep(3000)
        // After the wall-clock sleep, 600 ms more of looper time lets the check run. It opens the
        // prerequisites screen as not blocking.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
        val alarm = shadowOf(main).nextStartedActivity
        assertEquals(AlarmActivity::class.java.name, alarm.component?.className)
        // The default here is true, so the assertion passes only if the extra was set to false.
        assertFalse(alarm.getBooleanExtra("blocking", true))
    }

    @Test
    fun prerequisitesScreenShowsWhatIsMissingAndClosesWhenReady() {
        val locationManager = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        // A blocking prerequisites screen, opened while GPS is off.
        val alarm = Robolectric.buildActivity(AlarmActivity::class.java,
            Intent(app, AlarmActivity::class.java).putExtra("blocking", true)).setup().get()
        // Idling lets the screen fill in each status row.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(alarm.getString(R.string.location_service_disabled), alarm.findViewById<TextView>(R.id.aa_tv_gps_status).text)
        assertEquals(android.view.View.VISIBLE, alarm.findViewById<Button>(R.id.aa_bt_gps).visibility)
        // The notifications row is ready because setUp called readyPhone; only the location row is
        // missing.
        assertEquals(alarm.getString(R.string.notification_permission_ready), alarm.findViewById<TextView>(R.id.aa_tv_notifications_status).text)
        // Back does not close a blocking screen while something is still missing.
        alarm.onBackPressed()
        assertFalse(alarm.isFinishing)

        // Turning GPS on and idling lets the screen see the change. It closes with RESULT_OK.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(alarm.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(alarm).resultCode)
    }
}
