package com.sytario.taxidriver

import dispatchstub.DispatchServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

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

    @Test
    fun withoutSessionStartEndsInLogin() {
        readyPhone()
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        waitFor("the login screen") { shadowOf(splash).peekNextStartedActivity() != null }
        assertEquals(LoginActivity::class.java.name, shadowOf(splash).nextStartedActivity.component?.className)
    }
}
