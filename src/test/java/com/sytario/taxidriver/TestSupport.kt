package com.sytario.taxidriver

import android.Manifest
import android.app.Application
import android.content.Context
import android.location.LocationManager
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Runs the main looper until [condition] holds, as the phone would while the network answers. */
fun waitFor(what: String, timeoutMs: Long = 15_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
}

/** A phone whose user granted location and notifications and has GPS on. */
fun readyPhone(): Application {
    val app = RuntimeEnvironment.getApplication()
    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.POST_NOTIFICATIONS)
    shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
        .setProviderEnabled(LocationManager.GPS_PROVIDER, true)
    return app
}

/** The dialog the app showed last (the app's dialogs are AppCompat ones). */
fun latestDialog(): androidx.appcompat.app.AlertDialog =
    org.robolectric.shadows.ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog

fun androidx.appcompat.app.AlertDialog.message(): String =
    findViewById<android.widget.TextView>(android.R.id.message)!!.text.toString()

/** Logs the stand-in server's driver in through LoginActivity, as the driver would. */
fun logIn(userName: String = "driver7", password: String = "secret7"): LoginActivity {
    val login = org.robolectric.Robolectric.buildActivity(LoginActivity::class.java).setup().get()
    login.findViewById<android.widget.EditText>(R.id.loginUsernameET).setText(userName)
    login.findViewById<android.widget.EditText>(R.id.loginPasswordET).setText(password)
    login.findViewById<android.view.View>(R.id.loginButton).performClick()
    // Only the login's own failure toasts count: a late answer to an earlier test's screen may toast too.
    val failures = listOf(login.getString(R.string.login_failed), login.getString(R.string.login_network_error))
    waitFor("the login answer") { login.isFinishing || org.robolectric.shadows.ShadowToast.getTextOfLatestToast() in failures }
    // What the login started is behind the test; later checks look at what comes next.
    val app = shadowOf(RuntimeEnvironment.getApplication())
    while (app.nextStartedActivity != null || app.nextStartedService != null) Unit
    return login
}

/** Presses one of the dialog's buttons; the dialog handles the press on the main looper. */
fun androidx.appcompat.app.AlertDialog.press(which: Int) {
    getButton(which).performClick()
    shadowOf(Looper.getMainLooper()).idle()
}
