package com.sytario.taxidriver

import android.appwidget.AppWidgetManager
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.sytario.taxidriver.apis.TaxiWebSocketObject
import com.sytario.taxidriver.utils.UserStoredData
import com.sytario.taxidriver.widget.DriverStatusWidgetLargeProvider
import com.sytario.taxidriver.widget.DriverStatusWidgetProvider
import com.sytario.taxidriver.widget.DriverStatusWidgetUpdater
import dispatchstub.DispatchServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WidgetTest {
    private lateinit var server: DispatchServer
    private val app get() = RuntimeEnvironment.getApplication()
    private val widgets get() = shadowOf(AppWidgetManager.getInstance(app))
    /**
     * Widget ids returned by createWidget in setUp.
     */
    private var compact = 0
    private var large = 0

    @Before
    fun setUp() {
        // The server starts first so that logIn and the socket opened in a test have somewhere to
        // connect.
        server = DispatchServer().start()
        readyPhone()
        compact = widgets.createWidget(DriverStatusWidgetProvider::class.java, R.layout.widget_driver_status)
        large = widgets.createWidget(DriverStatusWidgetLargeProvider::class.java, R.layout.widget_driver_status_large)
    }

    @After
    fun tearDown() {
        // The app's socket is closed before the server, whose shutdown also closes any socket it
        // still holds open.
        TaxiWebSocketObject.closeSocket()
        server.shutdown()
    }

    /**
     * Each helper looks the view up again through getViewFor, so it reads what the latest update
     * drew.
     */
    private fun text(widget: Int, id: Int) = widgets.getViewFor(widget).findViewById<TextView>(id).text.toString()
    private fun textColor(widget: Int, id: Int) = widgets.getViewFor(widget).findViewById<TextView>(id).currentTextColor
    private fun shown(widget: Int, id: Int) = widgets.getViewFor(widget).findViewById<View>(id).visibility == View.VISIBLE
    private fun dot(widget: Int) =
        shadowOf(widgets.getViewFor(widget).findViewById<ImageView>(R.id.widget_live_dot).drawable).createdFromResId

    private fun snapshot(status: Int, text: String, station: Int, priority: Int) {
        // The remaining fields are saved as 0, "" and 0, and every widget is redrawn, so each call
        // is one full update.
        UserStoredData(app).saveDriverStatusSnapshot(status, text, station, priority, 0, "", 0)
        DriverStatusWidgetUpdater.updateAll(app)
    }

    @Test
    fun serverStatusShowsOnBothWidgets() {
        logIn()
        TaxiWebSocketObject.initSocket()
        // The socket's thread redraws the compact widget first, then the large one.
        waitFor("the status on both widgets") { listOf(compact, large).all { text(it, R.id.widget_status) == "آزاد" } }
        assertEquals(app.getColor(R.color.widget_status_free), textColor(compact, R.id.widget_status))
        assertEquals("12", text(large, R.id.widget_station_value))
        assertEquals(true, shown(large, R.id.widget_station_card))
        assertEquals(false, shown(compact, R.id.widget_priority_chip))
        assertEquals("150,000", text(compact, R.id.widget_mande_value))
    }

    @Test
    fun loggedOutDriverIsShownAsNotLoggedIn() {
        DriverStatusWidgetUpdater.updateAll(app)
        assertEquals(app.getString(R.string.widget_not_logged_in), text(compact, R.id.widget_status))
        assertEquals(R.drawable.widget_live_dot_gray, dot(compact))
        assertEquals(false, shown(large, R.id.widget_metrics_row))
    }

    @Test
    fun statusCodeDecidesColourStationAndPriority() {
        logIn()
        // Status 1007 shows the station and priority chips. Status 1008 below hides both chips and
        // the metrics row, though station 4 and priority 2 are unchanged.
        snapshot(1007, "در صف", 4, 2)
        assertEquals(app.getColor(R.color.widget_status_queue), textColor(compact, R.id.widget_status))
        assertEquals("2", text(compact, R.id.widget_priority_value))
        assertEquals(true, shown(compact, R.id.widget_station_chip))
        snapshot(1008, "در سفر", 4, 2)
        assertEquals(app.getColor(R.color.widget_status_trip), textColor(compact, R.id.widget_status))
        assertEquals(false, shown(compact, R.id.widget_station_chip))
        assertEquals(false, shown(compact, R.id.widget_priority_chip))
        assertEquals(false, shown(compact, R.id.widget_metrics_row))
    }

    @Test
    fun lastGpsSendAgeColoursTheDot() {
        logIn()
        snapshot(1006, "آزاد", 12, 0)
        // A send 10 s ago gives the green dot, 120 s yellow and 600 s red. The 600 000 ms is the
        // 10 minutes in the large widget's last-send text.
        UserStoredData(app).setLastGpsSendAt(System.currentTimeMillis() - 10_000)
        DriverStatusWidgetUpdater.updateAll(app)
        assertEquals(R.drawable.widget_live_dot_green, dot(compact))
        assertEquals(app.getString(R.string.widget_live), text(large, R.id.widget_live_label))
        UserStoredData(app).setLastGpsSendAt(System.currentTimeMillis() - 120_000)
        DriverStatusWidgetUpdater.updateAll(app)
        assertEquals(R.drawable.widget_live_dot_yellow, dot(compact))
        UserStoredData(app).setLastGpsSendAt(System.currentTimeMillis() - 600_000)
        DriverStatusWidgetUpdater.updateAll(app)
        assertEquals(R.drawable.widget_live_dot_red, dot(large))
        assertEquals("آخرین ارسال: 10 دقیقه پیش", text(large, R.id.widget_gps))
    }

    @Test
    fun offFreezesTheWidgetsUntilOn() {
        logIn()
        snapshot(1006, "آزاد", 12, 0)
        DriverStatusWidgetUpdater.OFF(app)
        assertEquals(app.getString(R.string.widget_status_off), text(compact, R.id.widget_status))
        // This snapshot still calls updateAll, yet the widget keeps the off text; ON then draws
        // this snapshot.
        snapshot(1008, "در سفر", 12, 0)
        assertEquals(app.getString(R.string.widget_status_off), text(compact, R.id.widget_status))
        DriverStatusWidgetUpdater.ON(app)
        assertEquals("در سفر", text(compact, R.id.widget_status))
    }

    @Test
    fun tapOpensTheApp() {
        DriverStatusWidgetUpdater.updateAll(app)
        widgets.getViewFor(large).performClick()
        assertEquals(SplashActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
    }
}
