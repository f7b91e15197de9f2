/*
 * Robolectric tests of how messages pushed by the DispatchServer over the socket become
 * notifications, and of how the trip offer screen answers them. setUp starts the server and
 * readies the phone, gives ShadowMediaPlayer a media duration and logs in. It then opens the main
 * screen, opens the socket, waits until the server sees the driver connected, and drains every
 * activity started so far. Tests read the newest notification's tap intent and open the screen it
 * names. They then check the offer's recorded actions and which screen follows. tearDown closes
 * the socket before shutting the server down.
 */
package com.sytario.taxidriver

import android.app.NotificationManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.widget.TextView
import com.sytario.taxidriver.apis.TaxiWebSocketObject
import com.sytario.taxidriver.utils.UserStoredData
import dispatchstub.DispatchServer
import java.time.Duration
import java.util.Locale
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
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowSettings

@RunWith(RobolectricTestRunner::class)
class ServerNotificationsTest {
    private lateinit var server: DispatchServer
    private val app get() = RuntimeEnvironment.getApplication()
    private val driver get() = server.drivers[0]
    private val nm get() = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    @Before
    fun setUp() {
        server = DispatchServer().start()
        readyPhone()
        ShadowSettings.setCanDrawOverlays(true)
        // Any media the player opens gets a duration of 120000 ms and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(120_000, 0) }
        logIn()
        // The main screen listens for server notifications; the socket brings them.
        Robolectric.buildActivity(MainTaxiActivity::class.java).setup()
        // The test goes on only once the server counts the driver as connected, so pushed messages
        // have a route.
        TaxiWebSocketObject.initSocket()
        waitFor("the socket") { server.isConnected(driver.guid) }
        // Each call to nextStartedActivity removes one start. The empty loop empties the queue, so
        // startedMain sees only the starts made by the test itself.
        while (shadowOf(app).nextStartedActivity != null) Unit
    }

    @After
    fun tearDown() {
        // The socket is closed before the server it talks to goes away.
        TaxiWebSocketObject.closeSocket()
        server.shutdown()
    }

    /** What tapping the notification the server's message became would open. */
    private fun tapIntentOfNotification(): Intent {
        waitFor("the notification") { shadowOf(nm).allNotifications.isNotEmpty() }
        // The newest notification is used. The shadow of its PendingIntent holds the intent a tap
        // would start.
        return shadowOf(shadowOf(nm).allNotifications.last().contentIntent).savedIntent
    }

    /**
     * Pairs the server's offer with the offer screen built from the notification's tap intent.
     */
    private fun offeredTrip(): Pair<DispatchServer.Offer, MainNewTripActivity> {
        val offer = server.offerTrip(driver.guid, "میدان آزادی", "میدان ونک", "مریم")
        val intent = tapIntentOfNotification()
        return offer to Robolectric.buildActivity(MainNewTripActivity::class.java, intent).setup().get()
    }

    /**
     * Waits for any start, consumes it, and fails unless that start is the main screen.
     */
    private fun startedMain(): Intent {
        waitFor("the main screen") { shadowOf(app).peekNextStartedActivity() != null }
        val next = shadowOf(app).nextStartedActivity
        assertEquals(MainTaxiActivity::class.java.name, next.component?.className)
        return next
    }

    @Test
    fun tripOfferBecomesANotificationThatOpensTheOffer() {
        // The offer is sent before the locale switch. The finally block restores the locale even
        // if waiting for the notification fails.
        val offer = server.offerTrip(driver.guid, "میدان آزادی", "میدان ونک", "مریم")
        // A phone in Persian writes its digits in Persian; the receive time the server gets is Latin.
        val locale = Locale.getDefault()
        Locale.setDefault(Locale("fa"))
        val intent = try { tapIntentOfNotification() } finally { Locale.setDefault(locale) }
        assertEquals(MainNewTripActivity::class.java.name, intent.component?.className)
        assertEquals(offer.requestGuid, intent.getStringExtra("requestGUID"))
        assertEquals("میدان آزادی", intent.getStringExtra("originAddress"))
        assertEquals("مریم", intent.getStringExtra("passangerName"))
        assertTrue(intent.getStringExtra("receiveDateTime")!!.matches(Regex("[0-9]{4}-[0-9]{2}-[0-9]{2}T[0-9:.]+")))
        // Offers use notification id 500, and exactly one notification is showing.
        assertEquals(500, intent.getIntExtra("notificationID", 0))
        assertEquals(1, shadowOf(nm).allNotifications.size)
    }

    @Test
    fun webTripOpensTheMainScreenAtItsUrl() {
        val url = "https://taxi-dispatch.example/message/trip?id=9"
        server.sendWebTrip(driver.guid, url, "سفر جدید", "یک سفر برای شما")
        val tap = tapIntentOfNotification()
        assertEquals(MainNotificationActivity::class.java.name, tap.component?.className)
        // The opener forwards the URL to the main screen, removes notification 500 and finishes.
        val opener = Robolectric.buildActivity(MainNotificationActivity::class.java, tap).setup().get()
        assertEquals(url, startedMain().getStringExtra("url"))
        assertNull(shadowOf(nm).getNotification(500))
        assertTrue(opener.isFinishing)
    }

    @Test
    fun plainNotificationOpensTheApp() {
        server.sendNotification(driver.guid, "پیام", "جلسه رانندگان فردا")
        // A plain message opens the splash screen, and its body becomes the notification's text.
        assertEquals(SplashActivity::class.java.name, tapIntentOfNotification().component?.className)
        assertEquals("جلسه رانندگان فردا", shadowOf(shadowOf(nm).getNotification(500)).contentText)
    }

    @Test
    fun acceptedOfferOpensTheTripInTheMainScreen() {
        val (offer, trip) = offeredTrip()
        assertEquals("مریم", trip.findViewById<TextView>(R.id.amnt_passenger_tv).text)
        // Accepting records action "1" and opens the main screen at the trip URL built from the
        // request GUID.
        trip.findViewById<android.view.View>(R.id.amnt_bt_accept).performClick()
        assertEquals("https://taxi-dispatch.example/trip/${offer.requestGuid}", startedMain().getStringExtra("url"))
        assertEquals(listOf("1"), offer.actions)
        assertTrue(trip.isFinishing)
    }

    @Test
    fun rejectedOfferIsReportedAndReturnsToMain() {
        val (offer, trip) = offeredTrip()
        // Rejecting records action "2" and opens the main screen without a URL.
        trip.findViewById<android.view.View>(R.id.amnt_bt_reject).performClick()
        assertNull(startedMain().getStringExtra("url"))
        assertEquals(listOf("2"), offer.actions)
        assertTrue(trip.isFinishing)
        // The answered offer's countdown is over: no timeout follows.
        val counter = trip.findViewById<TextView>(R.id.amnt_counter_tv)
        // The counter is read after the reject. Thirty-one seconds later it has not moved, so no
        // timeout was sent.
        val shown = counter.text.toString()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31))
        assertEquals(shown, counter.text.toString())
    }

    @Test
    fun failedAcceptHidesTheLoadingAndTheCountdownGoesOn() {
        server.offerTrip(driver.guid, "میدان آزادی", "میدان ونک", "مریم")
        // The GUID is swapped for one the server does not know, so the accept fails.
        val intent = tapIntentOfNotification().putExtra("requestGUID", "an-offer-the-server-does-not-know")
        val trip = Robolectric.buildActivity(MainNewTripActivity::class.java, intent).setup().get()
        trip.findViewById<android.view.View>(R.id.amnt_bt_accept).performClick()
        waitFor("the failed answer") { trip.findViewById<android.view.View>(R.id.amnt_loadin_pb).visibility != android.view.View.VISIBLE }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        // The countdown starts at 30 and loses one per second. After the 2 s of idling it shows 30
        // − 2 = 28, and the screen stays open.
        assertEquals("28", trip.findViewById<TextView>(R.id.amnt_counter_tv).text)
        assertFalse(trip.isFinishing)
    }

    @Test
    fun offerScreenWithoutATripReturnsToMain() {
        // Without trip extras, the offer screen finishes at once and starts the main screen.
        val trip = Robolectric.buildActivity(MainNewTripActivity::class.java).setup().get()
        assertTrue(trip.isFinishing)
        startedMain()
    }

    @Test
    fun unansweredOfferTimesOutAfterThirtySeconds() {
        val (offer, trip) = offeredTrip()
        // At 29 s the counter reads 30 − 29 = 1. Two more seconds pass 30, so the timeout is
        // recorded as "3" and the main screen opens.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(29))
        assertEquals("1", trip.findViewById<TextView>(R.id.amnt_counter_tv).text)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        startedMain()
        assertEquals(listOf("3"), offer.actions)
    }

    @Test
    fun offerTakenOrCancelledShowsWhy() {
        // The same flow runs once per server mark, each with its expected message, on a fresh
        // offer each pass.
        for ((mark, message) in listOf<Pair<(String) -> Unit, Int>>(
            server::markOfferTaken to R.string.trip_got_by_another,
            server::markOfferCancelled to R.string.trip_cancelled_by_passenger
        )) {
            val (offer, trip) = offeredTrip()
            mark(offer.requestGuid)
            trip.findViewById<android.view.View>(R.id.amnt_bt_accept).performClick()
            // The test waits for both the recorded action and a showing dialog, since the two can
            // arrive in either order.
            waitFor("the answer") { offer.actions.isNotEmpty() && org.robolectric.shadows.ShadowDialog.getLatestDialog()?.isShowing == true }
            val dialog = latestDialog()
            assertEquals(trip.getString(message), dialog.message())
            dialog.press(DialogInterface.BUTTON_POSITIVE)
            assertTrue(trip.isFinishing)
            startedMain()
        }
    }

    @Test
    fun backReportsToTheServerAndReturnsToMain() {
        val (_, trip) = offeredTrip()
        // Back reports the device ID with "backNotif" to the server and returns to the main
        // screen.
        trip.onBackPressed()
        startedMain()
        waitFor("the report") { server.userActions.isNotEmpty() }
        assertEquals(UserStoredData(app).deviceID to "backNotif", server.userActions.last())
    }
}
