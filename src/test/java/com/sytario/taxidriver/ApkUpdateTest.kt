/*
 * Runs the splash screen's optional-update flow against a stub dispatch server that reports
 * version 102. Pressing Update leads to taxi_update.apk in the cache, and each test sets what
 * Android reads from that archive. A matching package and signer goes to the installer. A mismatch
 * falls back to the browser link. A missing install permission is asked for first. Each test
 * starts a fresh server and shuts it down afterwards.
 */
package com.sytario.taxidriver

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.provider.Settings
import dispatchstub.DispatchServer
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ApkUpdateTest {
    private lateinit var server: DispatchServer
    private val app get() = RuntimeEnvironment.getApplication()
    private val packages get() = shadowOf(app.packageManager)
    private val link = "https://taxi-dispatch.example/download/taxi-driver.apk"

    @Before
    fun setUp() {
        server = DispatchServer().start()
        server.currentVersion = 102
        readyPhone()
        // Gives the installed app a signer, so the downloaded archive's signer has something to be
        // compared with.
        packages.getInternalMutablePackageInfo(app.packageName).signatures = arrayOf(Signature("c0ffee"))
        // FileProvider keeps its roots for the process; each test has a new cache folder.
        androidx.core.content.FileProvider::class.java.getDeclaredField("sCache")
            .apply { isAccessible = true }.let { (it.get(null) as MutableMap<*, *>).clear() }
    }

    @After
    fun tearDown() {
        server.shutdown()
    }

    /** The archive Android would read from the downloaded file: its package and signer. */
    private fun downloadedArchiveIs(packageName: String, signer: String) {
        val info = PackageInfo().apply {
            this.packageName = packageName
            signatures = arrayOf(Signature(signer))
        }
        // Registered under the path the update file uses: the external cache when there is one,
        // else the internal cache.
        packages.setPackageArchiveInfo(File(app.externalCacheDir ?: app.cacheDir, "taxi_update.apk").absolutePath, info)
    }

    /** The splash screen's optional-update dialog, answered with Update. */
    private fun pressUpdate(): SplashActivity {
        // Reset first, so the wait below sees this activity's dialog and not one left from an
        // earlier pass of the loop test.
        ShadowDialog.reset()
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        waitFor("the update dialog") { ShadowDialog.getLatestDialog() != null }
        latestDialog().press(DialogInterface.BUTTON_POSITIVE)
        return splash
    }

    private fun nextStarted(action: String): Intent {
        var next: Intent? = null
        // Each started activity read while polling is consumed, so ones with another action are
        // skipped for good.
        waitFor(action) {
            next = shadowOf(app).nextStartedActivity
            next != null && next!!.action == action
        }
        return next!!
    }

    @Test
    fun updateOfThisAppSignedAlikeGoesToTheInstaller() {
        packages.setCanRequestPackageInstalls(true)
        downloadedArchiveIs(app.packageName, "c0ffee")
        pressUpdate()
        val install = nextStarted(Intent.ACTION_VIEW)
        assertEquals("application/vnd.android.package-archive", install.type)
        // The installer gets a content URI from the app's file provider, with read permission. The
        // bytes behind it equal the server's APK.
        assertEquals("content", install.data?.scheme)
        assertEquals("com.sytario.taxidriver.fileprovider", install.data?.authority)
        assertTrue(install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        app.contentResolver.openInputStream(install.data!!)!!.use {
            assertTrue(it.readBytes().contentEquals(server.updateApk))
        }
    }

    @Test
    fun archiveOfAnotherPackageOrSignerFallsBackToTheBrowser() {
        packages.setCanRequestPackageInstalls(true)
        // Two cases in one test: another package with the right signer, then this package with
        // another signer. Each must open the download link in the browser, toast the failure and
        // leave no update file.
        for ((name, signer) in listOf("com.example.other" to "c0ffee", app.packageName to "bad5eed0")) {
            downloadedArchiveIs(name, signer)
            pressUpdate()
            val browser = nextStarted(Intent.ACTION_VIEW)
            assertEquals(link, browser.dataString)
            assertEquals(app.getString(R.string.apk_download_failed), ShadowToast.getTextOfLatestToast())
            assertTrue(!File(app.externalCacheDir ?: app.cacheDir, "taxi_update.apk").exists())
        }
    }

    @Test
    fun missingInstallPermissionIsAskedAndTheUpdateKept() {
        packages.setCanRequestPackageInstalls(false)
        downloadedArchiveIs(app.packageName, "c0ffee")
        val splash = pressUpdate()
        // Without install permission the splash asks for it through the unknown-sources settings
        // screen and waits for the result.
        val ask = shadowOf(splash).nextStartedActivityForResult
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, ask.intent.action)
        assertEquals(app.getString(R.string.apk_install_permission_hint), ShadowToast.getTextOfLatestToast())

        packages.setCanRequestPackageInstalls(true)
        // Once permission is granted, an OK result resumes with the kept file and opens the
        // installer.
        shadowOf(splash).receiveResult(ask.intent, Activity.RESULT_OK, null)
        val install = nextStarted(Intent.ACTION_VIEW)
        assertEquals("application/vnd.android.package-archive", install.type)
    }
}
