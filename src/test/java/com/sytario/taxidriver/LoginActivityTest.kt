/*
 * Exercises LoginActivity against a stub dispatch server along both login paths: username with
 * password, and mobile number with a one-time code. The helpers type into and click views of the
 * activity built in setUp, and read a field layout's error or the login flipper's page. The tests
 * check field errors shown without waiting for the server, and what a login stores in
 * UserStoredData. They also check which service and screen it starts, what the OkHttp log may
 * contain, and the toasts for refused logins.
 */
package com.sytario.taxidriver

import android.view.View
import android.widget.EditText
import android.widget.TextView
import android.widget.ViewFlipper
import com.google.android.material.textfield.TextInputLayout
import com.sytario.taxidriver.services.LocationUpdateService
import com.sytario.taxidriver.utils.UserStoredData
import dispatchstub.DispatchServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class LoginActivityTest {
    private lateinit var server: DispatchServer
    private lateinit var login: LoginActivity

    @Before
    fun setUp() {
        server = DispatchServer().start()
        login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
    }

    @After
    fun tearDown() {
        server.shutdown()
    }

    private fun type(id: Int, text: String) = login.findViewById<EditText>(id).setText(text)
    private fun click(id: Int) = login.findViewById<View>(id).performClick()
    private fun error(id: Int) = login.findViewById<TextInputLayout>(id).error?.toString()
    private fun page() = login.findViewById<ViewFlipper>(R.id.loginFlipper).displayedChild

    @Test
    fun emptyFieldsShowTheirErrors() {
        // Both empty fields are reported at once, and the activity does not finish.
        click(R.id.loginButton)
        assertEquals(login.getString(R.string.login_username_required), error(R.id.loginUsernameLayout))
        assertEquals(login.getString(R.string.login_password_required), error(R.id.loginPasswordLayout))
        assertFalse(login.isFinishing)
    }

    @Test
    fun rightCredentialsStoreTheSessionAndOpenMain() {
        type(R.id.loginUsernameET, "driver7")
        type(R.id.loginPasswordET, "secret7")
        click(R.id.loginButton)
        waitFor("the main screen") { login.isFinishing }
        val stored = UserStoredData(login)
        val driver = server.drivers[0]
        assertEquals(driver.guid, stored.driverGuid)
        assertEquals(driver.id, stored.driverId)
        assertEquals(driver.token, stored.serverToken)
        // The stored web entry token is the latest one the server issued for this driver.
        assertEquals(driver.webEntryTokens.last(), stored.webEntryToken)
        assertEquals("driver7", stored.userName)
        assertEquals("secret7", stored.userPassword)
        // The tracking flag is on, as LocationUpdateService.start would set it.
        // LocationUpdateService is the next started service, and the main screen opens.
        assertTrue(stored.isGpsTrackingEnabled)
        assertEquals(LocationUpdateService::class.java.name, shadowOf(login.application).nextStartedService.component?.className)
        assertEquals(MainTaxiActivity::class.java.name, shadowOf(login).nextStartedActivity.component?.className)
    }

    @Test
    fun credentialsAndTokensStayOutOfTheLog() {
        val logged = mutableListOf<String>()
        // OkHttp on the JVM logs through java.util.logging under the client's class name. The
        // handler records every message at all levels and keeps it from parent handlers.
        val okHttpLog = java.util.logging.Logger.getLogger(okhttp3.OkHttpClient::class.java.name)
        val handler = object : java.util.logging.Handler() {
            override fun publish(record: java.util.logging.LogRecord) { logged.add(record.message) }
            override fun flush() = Unit
            override fun close() = Unit
        }
        okHttpLog.level = java.util.logging.Level.ALL
        okHttpLog.useParentHandlers = false
        okHttpLog.addHandler(handler)
        try {
            type(R.id.loginUsernameET, "driver7")
            type(R.id.loginPasswordET, "secret7")
            click(R.id.loginButton)
            waitFor("the main screen") { login.isFinishing }
        } finally {
            okHttpLog.removeHandler(handler)
            okHttpLog.useParentHandlers = true
            okHttpLog.level = null
        }
        // The calls must show up in the log, so the empty match below is not mere silence. The
        // password and both tokens must appear on no line.
        assertTrue("the calls are logged", logged.any { "DriverAppLogin" in it })
        val secrets = listOf("secret7", server.drivers[0].token!!, UserStoredData(login).webEntryToken)
        assertEquals(emptyList<String>(), logged.filter { line -> secrets.any { it in line } })
    }

    @Test
    fun wrongCredentialsStayWithAToast() {
        type(R.id.loginUsernameET, "driver7")
        type(R.id.loginPasswordET, "wrong")
        click(R.id.loginButton)
        // Refused credentials leave no session and keep the screen open.
        waitFor("the answer") { ShadowToast.getLatestToast() != null }
        assertEquals(login.getString(R.string.login_failed), ShadowToast.getTextOfLatestToast())
        assertFalse(UserStoredData(login).isLoggedIn())
        assertFalse(login.isFinishing)
    }

    @Test
    fun mobileAndOneTimeCodeLogIn() {
        click(R.id.switchToMobileLogin)
        type(R.id.loginMobileET, "091200")
        click(R.id.sendOtpButton)
        // A number this short is refused at once, without waiting for the server.
        assertEquals(login.getString(R.string.login_mobile_required), error(R.id.loginMobileLayout))

        type(R.id.loginMobileET, "09120000007")
        click(R.id.sendOtpButton)
        // Page 2 of the flipper is the code page, whose description ends with the driver's name
        // from the server.
        waitFor("the OTP page") { page() == 2 }
        assertTrue(login.findViewById<TextView>(R.id.otpDescTV).text.endsWith(server.drivers[0].name))

        type(R.id.loginOtpET, "12")
        click(R.id.verifyOtpButton)
        // A two-digit code is refused by the same immediate check.
        assertEquals(login.getString(R.string.login_otp_required), error(R.id.loginOtpLayout))

        val code = server.otpSent.getValue("09120000007")
        // Picks a five-digit code that differs from the one sent: 99999, or 99998 when the sent
        // code is 99999.
        type(R.id.loginOtpET, if (code == "99999") "99998" else "99999")
        click(R.id.verifyOtpButton)
        waitFor("the answer") { ShadowToast.getTextOfLatestToast() == login.getString(R.string.login_otp_invalid) }
        assertFalse(UserStoredData(login).isLoggedIn())

        type(R.id.loginOtpET, code)
        click(R.id.verifyOtpButton)
        waitFor("the main screen") { login.isFinishing }
        assertEquals(server.drivers[0].guid, UserStoredData(login).driverGuid)
        // The mobile path stores the driver guid but leaves the username empty.
        assertEquals("", UserStoredData(login).userName)
        assertEquals(MainTaxiActivity::class.java.name, shadowOf(login).nextStartedActivity.component?.className)
    }

    @Test
    fun unknownMobileToastsTheServerMessage() {
        click(R.id.switchToMobileLogin)
        type(R.id.loginMobileET, "09129999999")
        click(R.id.sendOtpButton)
        waitFor("the answer") { ShadowToast.getLatestToast() != null }
        assertEquals("این شماره ثبت نشده است", ShadowToast.getTextOfLatestToast())
        // The server's own message is toasted as sent, and the flipper stays on page 1, the mobile
        // number page.
        assertEquals(1, page())
    }
}
