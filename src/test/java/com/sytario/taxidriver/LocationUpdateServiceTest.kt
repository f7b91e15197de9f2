/*
 * Drives LocationUpdateService and the shared socket object against a stub dispatch server. It
 * covers sent and shown fixes, failed sends, stale-ack reconnects, and server pushes of status,
 * config, trip offers, exit orders and account invalidation. It also covers reconnects after a
 * drop or a returning network. startWorking logs a driver in, starts the service and waits for the
 * socket. fix feeds a location through the shadow location manager. notificationText reads a view
 * of the GPS notification's big layout. tearDown closes the socket and resets App.config, since
 * both outlive a test.
 */
package com.sytario.taxidriver

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.widget.FrameLayout
import android.widget.TextView
import com.sytario.jik.back.models.AppConfig
import com.sytario.taxidriver.apis.TaxiWebSocketGenerator
import com.sytario.taxidriver.apis.TaxiWebSocketObject
import com.sytario.taxidriver.services.LocationUpdateService
import com.sytario.taxidriver.utils.TaxiNotificationUtil
import com.sytario.taxidriver.utils.UserStoredData
import dispatchstub.DispatchServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

@RunWith(RobolectricTestRunner::class)
class LocationUpdateServiceTest {
    private lateinit var server: DispatchServer
    private var service: ServiceController<LocationUpdateService>? = null
    private val app get() = RuntimeEnvironment.getApplication()
    private val driver get() = server.drivers[0]
    private val nm get() = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    @Before
    fun setUp() {
        server = DispatchServer().start()
        readyPhone()
    }

    @After
    fun tearDown() {
        service?.destroy()
        TaxiWebSocketObject.closeSocket()
        // Tests push new configs into the global App.config, so it is put back to fixed values
        // before the next test.
        App.config = AppConfig(true, 5000, 50, 30000)
        server.shutdown()
    }

    /** A logged-in driver's service, once its socket has introduced the driver to the server. */
    private fun startWorking(): LocationUpdateService {
        logIn()
        // create then startCommand follows a real start: onCreate posts the foreground
        // notification, and the start connects the socket and requests GPS.
        service = Robolectric.buildService(LocationUpdateService::class.java).create().startCommand(0, 1)
        waitFor("the socket") { server.isConnected(driver.guid) }
        return service!!.get()
    }

    private fun fix(lat: Double, lng: Double) {
        val location = Location(LocationManager.GPS_PROVIDER).apply {
            latitude = lat
            longitude = lng
            time = System.currentTimeMillis()
            elapsedRealtimeNanos = android.os.SystemClock.elapsedRealtimeNanos()
        }
        shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager).simulateLocation(location)
    }

    private fun notificationText(viewId: Int): String {
        val notification = shadowOf(nm).getNotification(TaxiNotificationUtil.GPS_NOTIFICATION_ID)
        // Applies the big content view's RemoteViews to a throwaway FrameLayout so its TextViews
        // can be read.
        return notification.bigContentView.apply(app, FrameLayout(app)).findViewById<TextView>(viewId).text.toString()
    }

    @Test
    fun sendsEachFixAndKeepsItsNotification() {
        val running = startWorking()
        assertEquals(TaxiNotificationUtil.GPS_NOTIFICATION_ID, shadowOf(running).lastForegroundNotificationId)
        // Before any fix hasFix is false, so the state line reads no fix.
        assertEquals(app.getString(R.string.gps_state_no_fix), notificationText(R.id.notif_big_gps_state))

        fix(35.7, 51.4)
        waitFor("the fix at the server") { server.gpsFixes.isNotEmpty() }
        assertEquals(51.4, server.gpsFixes.last().getDouble("lng"), 1e-9)
        assertTrue(UserStoredData(app).getLastGpsJson().startsWith("{\"lat\":35.7,\"lng\":51.4"))
        // A successful send stores the send time and turns the state line to sending.
        assertTrue(UserStoredData(app).getLastGpsSendAt() > 0)
        assertEquals(app.getString(R.string.gps_state_sending), notificationText(R.id.notif_big_gps_state))

        nm.cancel(TaxiNotificationUtil.GPS_NOTIFICATION_ID)
        // The restore action, cancelled notification or not, must post the GPS notification again.
        service!!.withIntent(Intent(app, LocationUpdateService::class.java)
            .setAction("com.sytario.taxidriver.action.RESTORE_FOREGROUND")).startCommand(0, 2)
        assertNotNull(shadowOf(nm).getNotification(TaxiNotificationUtil.GPS_NOTIFICATION_ID))

        // A broadcast on ACTION_WEB_SOCKET_SEND reaches the socket log and arrives at the server
        // as a log line whose desc is the message.
        app.sendBroadcast(Intent("com.sytario.web_socket_send").putExtra("tag", "webViewConsole").putExtra("message", "page ready"))
        waitFor("the log line at the server") { server.logLines.any { it.optString("desc") == "page ready" } }
    }

    @Test
    fun fixThatCannotBeSentShowsNoInternet() {
        startWorking()
        // With the socket closed the send fails. The fix is still saved, which the wait below
        // relies on, but no send time is stored and the state is no internet.
        TaxiWebSocketObject.closeSocket()
        fix(35.7, 51.4)
        waitFor("the fix") { UserStoredData(app).getLastGpsJson().isNotEmpty() }
        assertEquals(app.getString(R.string.gps_state_no_internet), notificationText(R.id.notif_big_gps_state))
        assertEquals(0L, UserStoredData(app).getLastGpsSendAt())
    }

    @Test
    fun staleUnacknowledgedMessagesForceAReconnect() {
        startWorking()
        // What the socket sent on connecting is acked first; a threshold of -1 counts every unacked message.
        waitFor("the acks") { !TaxiWebSocketObject.hasStaleUnacked(-1) }
        // The last value, 1, is the off time, so any message left unacked for more than a
        // millisecond counts as stale.
        App.config = AppConfig(true, 5000, 50, 1)
        // The first fix reaches the server but is not acked; the short sleep below lets it age
        // past the 1 ms off time.
        server.ackMessages = false
        fix(35.7, 51.4)
        waitFor("the first fix") { server.gpsFixes.size == 1 }
        server.ackMessages = true
        Thread.sleep(20)
        // Fixes come no closer than the configured GPS interval.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(6))
        val introductions = server.driverInfos.size
        // This fix finds the first one stale, so onFix forces a reconnect, which the server sees
        // as a new driver introduction.
        fix(35.8, 51.5)
        waitFor("a new connection") { server.driverInfos.size > introductions }
        // The old connection's unacked fix is dropped with it, so the next fix goes out on the new one.
        waitFor("the acks") { !TaxiWebSocketObject.hasStaleUnacked(-1) }
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(6))
        fix(35.9, 51.6)
        // Two fixes at the server in all, and exactly one new introduction: one reconnect, not one
        // per fix.
        waitFor("the fix on the new connection") { server.gpsFixes.size == 2 }
        assertEquals(introductions + 1, server.driverInfos.size)
    }

    @Test
    fun socketIntroducesTheDriverAndAppliesWhatTheServerPushes() {
        startWorking()
        val info = server.driverInfos.last()
        assertEquals(driver.guid, info.getString("guid"))
        assertEquals(driver.token, info.getString("token"))

        waitFor("the status snapshot") { UserStoredData(app).hasDriverStatusSnapshot() }
        assertEquals("آزاد", UserStoredData(app).getDriverStatusText())
        waitFor("the notification") { notificationText(R.id.notif_big_status) == "آزاد" }
        // The stub's snapshot puts station 12 into the notification.
        assertEquals("12", notificationText(R.id.notif_station_value))

        // The pushed status code 1007 must reach the stored data, and priority 2 the notification.
        server.setStatus(driver.guid, 1007, 4, 2)
        waitFor("the new status") { UserStoredData(app).driverStatusCode == 1007 }
        waitFor("the notification") { notificationText(R.id.notif_priority_value) == "2" }

        server.pushConfig(false, 7000, 70, 45000)
        waitFor("the config") { App.config.gpsIntervalTime == 7000 }
        // A pushed config replaces App.config as a whole, flag included.
        assertEquals(AppConfig(false, 7000, 70, 45000), App.config)
    }

    @Test
    fun reopenedMainScreenBringsTheSocketBackForTripOffers() {
        startWorking()
        org.robolectric.shadows.ShadowSettings.setCanDrawOverlays(true)
        // Destroying the main screen closes the socket while the service keeps running.
        Robolectric.buildActivity(MainTaxiActivity::class.java).setup().destroy()
        waitFor("the socket to close") { !server.isConnected(driver.guid) }
        // Empties the queue of started services, so the next one read is the start sent by the
        // reopened screen.
        while (shadowOf(app).nextStartedService != null) Unit
        Robolectric.buildActivity(MainTaxiActivity::class.java).setup()
        // That start reaches the running service as a plain start, so the socket connects again. A
        // trip offer must then yield a notification that opens MainNewTripActivity.
        service!!.withIntent(shadowOf(app).nextStartedService).startCommand(0, 2)
        waitFor("the socket") { server.isConnected(driver.guid) }
        server.offerTrip(driver.guid, "میدان آزادی", "میدان ونک", "مریم")
        waitFor("the offer's notification") {
            shadowOf(nm).allNotifications.any {
                shadowOf(it.contentIntent).savedIntent.component?.className == MainNewTripActivity::class.java.name
            }
        }
    }

    @Test
    fun nextStartRequestsGpsWithTheServersConfig() {
        startWorking()
        server.pushConfig(true, 7000, 70, 45000)
        waitFor("the config") { App.config.gpsIntervalTime == 7000 }
        service!!.startCommand(0, 2)
        val request = shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
            .getLocationRequests(LocationManager.GPS_PROVIDER).single()
        assertEquals(7000L, request.intervalMillis)
        assertEquals(70f, request.minUpdateDistanceMeters, 0f)
    }

    @Test
    fun serverOrderedExitClicksThePagesExitButton() {
        startWorking()
        org.robolectric.shadows.ShadowSettings.setCanDrawOverlays(true)
        val main = Robolectric.buildActivity(MainTaxiActivity::class.java).setup().get()
        server.orderExit(driver.guid)
        waitFor("the exit script") {
            // The exit order arrives as script evaluated in the main screen's WebView, clicking
            // the page's exit button.
            shadowOf(main.webView).lastEvaluatedJavascript == "document.getElementById('ButtonExit').click();"
        }
    }

    @Test
    fun invalidatedAccountShowsAccountProblem() {
        startWorking()
        server.invalidateAccount(driver.guid)
        waitFor("the account problem") {
            // Account invalidation sets accountProblem, which outranks sending in the state line.
            notificationText(R.id.notif_big_gps_state) == app.getString(R.string.gps_state_account_problem)
        }
    }

    @Test
    fun droppedSocketReconnectsAfterABackoff() {
        startWorking()
        server.dropConnections()
        waitFor("the drop") { !TaxiWebSocketObject.isConnected && TaxiWebSocketObject.reconnectAttempt > 0 }
        // With no main-looper time passing there is no reconnect yet: after 300 ms the server
        // still counts one introduction.
        Thread.sleep(300)
        assertEquals(1, server.driverInfos.size)
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3))
        // After 3 s of main-looper time a second introduction arrives and the attempt counter is
        // back at 0.
        waitFor("the new connection") { server.driverInfos.size == 2 && TaxiWebSocketObject.reconnectAttempt == 0 }
    }

    @Test
    fun networkComingBackReconnectsAtOnce() {
        startWorking()
        server.dropConnections()
        waitFor("the drop") { !TaxiWebSocketObject.isConnected && TaxiWebSocketObject.reconnectAttempt > 0 }
        val connectivity = app.getSystemService(Context.CONNECTIVITY_SERVICE) as android.net.ConnectivityManager
        // Calling onAvailable on every registered callback, the service's included, reconnects
        // without waiting out the backoff.
        shadowOf(connectivity).networkCallbacks.forEach { it.onAvailable(connectivity.activeNetwork!!) }
        waitFor("the new connection") { server.driverInfos.size == 2 }
    }

    @Test
    fun withoutADriverNoConnectionIsTried() {
        // No logIn here, so with no stored driver the socket neither connects nor starts
        // connecting.
        service = Robolectric.buildService(LocationUpdateService::class.java).create().startCommand(0, 1)
        Thread.sleep(300)
        assertFalse(TaxiWebSocketObject.isConnected)
        assertFalse(TaxiWebSocketObject.connecting)
        assertTrue(server.driverInfos.isEmpty())
    }

    @Test
    fun olderSocketClientConnectsAndTakesConfig() {
        // The older socket client connects on creation and applies a config push too. It is closed
        // here because tearDown closes only TaxiWebSocketObject.
        val socket = TaxiWebSocketGenerator.getTaxiWebSocket(app)
        assertTrue(socket.isConnected())
        waitFor("the server's end of the socket") { server.openSockets.isNotEmpty() }
        server.pushConfig(true, 9000, 90, 60000)
        waitFor("the config") { App.config.gpsIntervalTime == 9000 }
        socket.closeSocket()
    }
}
