/*
 * Hosts the driver web app in a WebView and connects it to native storage, location and messaging.
 * onCreate wires the views, receivers, prerequisite monitor and API client. It then either wipes
 * the web cache or goes straight to requesting a fresh web entry token, which is handed off to
 * RefreshWebEntryCallback before the page loads. Two main-looper handlers run in the background:
 * one pushes the stored GPS fix into the page every 3 seconds, and the other holds prerequisite
 * problems for 3 seconds before opening an alarm screen. Receivers are paired by lifecycle: the
 * socket-state receiver is registered in onResume and removed in onPause, and the notification
 * receiver is registered in onCreate and removed in onDestroy.
 */
package com.sytario.taxidriver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.net.Uri
import android.net.http.SslError
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.provider.Settings
import android.util.Log
import android.view.WindowManager
import android.webkit.ConsoleMessage
import android.webkit.CookieManager
import android.webkit.SslErrorHandler
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebStorage
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.Toast
import androidx.annotation.RequiresApi
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.net.toUri
import com.sytario.taxidriver.alarms.AlarmActivity
import com.sytario.taxidriver.alarms.AlarmType
import com.sytario.taxidriver.apis.Apis
import com.sytario.taxidriver.apis.SocketMessagesTypes
import com.sytario.taxidriver.receivers.NotificationReceiver
import com.sytario.taxidriver.services.LocationUpdateService
import com.sytario.taxidriver.utils.AppPrerequisiteMonitor
import com.sytario.taxidriver.utils.AppPrerequisites
import com.sytario.taxidriver.utils.DriverStatusHelper
import com.sytario.taxidriver.utils.PrerequisiteStatus
import com.sytario.taxidriver.utils.UserStoredData
import com.sytario.taxidriver.utils.registerReceiverCompat

/**
 * The overrides startSocket, saveURL, logout, getLastGpsJson and setDriverStatus come from
 * SocketCallInterface, and they persist what the page reports into UserStoredData.
 */
class MainTaxiActivity : AppCompatActivity(), SocketCallInterface {

    companion object {
        const val TAG = "MainTaxiActivity"

        /** Action that forces a web cache refresh */
        const val ACTION_REFRESH_PWA = "com.sytario.taxidriver.action.REFRESH_PWA"

        /** Extra that forces a web cache refresh */
        const val EXTRA_REFRESH_PWA = "extra_refresh_pwa"
    }


    /**
     * Assigned in findViews; any use before that throws UninitializedPropertyAccessException, so
     * findViews must run first in onCreate.
     */
    internal lateinit var webView: WebView
    private lateinit var refreshButton: Button


    private lateinit var api: Apis


    /**
     * Bundle key under which onSaveInstanceState stores the current page URL.
     */
    private val lastUrlTag = "lastUrl"
    /**
     * Set only by the exit dialog, just before the saved URL is cleared, so the onPause that
     * follows does not write the URL back.
     */
    private var isExit : Boolean = false

    /**
     * Request code passed with the overlay-permission settings screen.
     */
    private var ACTION_MANAGE_OVERLAY_PERMISSION_REQUEST_CODE = 5469
    private var prerequisiteMonitor: AppPrerequisiteMonitor? = null
    /**
     * Makes sure the alarm screen opens at most once per problem episode; it is reset only when a
     * status reports the device ready.
     */
    private var prerequisiteAlarmVisible = false
    /**
     * 0 means no problem is pending; otherwise it holds the wall-clock millis of the first
     * not-ready status in the current episode.
     */
    private var prerequisiteIssueSince: Long = 0L
    private val prerequisiteGraceMs = 3000L
    /**
     * Starts true, so the first status shows the offline toast only if the internet is already not
     * validated.
     */
    private var lastInternetValidated: Boolean = true
    /**
     * True for one page load after a forced cache clear; onPageFinished then
     * clears the Cache API / service workers and restores the default cache mode.
     */
    private var restoreCacheModeAfterLoad = false

    private val prerequisiteHandler = Handler(Looper.getMainLooper())
    /**
     * Re-polls the status once the grace period ends; it is posted on the main looper, so it runs
     * on the UI thread like the monitor callbacks.
     */
    private val recheckPrerequisitesRunnable = Runnable {
        handlePrerequisiteStatus(AppPrerequisites.getStatus(this))
    }

    /**
     * Filled in by provideUrl; it must be called before loadUrl reads this value.
     */
    internal lateinit var localUrl: String



    /**
     * Registered in onResume and unregistered in onPause, so the socket-state receiver is only
     * active while the activity is in the foreground.
     */
    private fun setIntentFilterForSocketProblem() {
        registerReceiverCompat(
            this,
            webSocketListener,
            IntentFilter("com.sytario.web_socket_state"),
            false
        )
    }

    private fun unsetIntentFilterForSocketProblem() {
        // unregisterReceiver throws if the receiver is not registered, which is why this stays
        // paired with the call made in onResume.
        unregisterReceiver(webSocketListener)
    }


    private val webSocketListener: BroadcastReceiver = object : BroadcastReceiver() {


        override fun onReceive(context: Context?, intent: Intent?) {

            // A missing extra gives -1, and a null intent gives a null type; both fall through to
            // the empty else branch.
            val type = intent?.getIntExtra("type", -1)

            // Only CallJSExit has an effect; every other socket message type is ignored here.
            when (type?.let { SocketMessagesTypes.fromInt(it) }) {

                SocketMessagesTypes.CallJSExit -> callExit()

                else -> {
                }
            }
        }
    }

    /**
     * Periodically forwards the locally stored GPS fix to the web app via
     * `window.onNativeGps`.
     */

    private val gpsPushHandler = Handler(Looper.getMainLooper())
    /**
     * Each run reschedules itself 3000 ms later, so the chain keeps going until removeCallbacks
     * runs in onDestroy, in logout, or in startNativeGpsPush.
     */
    private val gpsPushRunnable = object : Runnable {

        override fun run() {
            pushNativeGpsToWeb()
            gpsPushHandler.postDelayed(this, 3000L)
        }
    }

    /** Registered in onCreate and unregistered in onDestroy. */
    private val notificationReceiver = NotificationReceiver()

    /**
     * Its action matches the one used by broadcastMessage; onDestroy unregisters it.
     */
    private fun setNotificationReceiverService() {
        val intentFilter = IntentFilter("com.sytario.new_notification")

        registerReceiverCompat(this, notificationReceiver, intentFilter, false)
    }


//------------------------------------------------------------------------------
//------------------------------------------------------------------------------

//												Activity Life Cycle

//------------------------------------------------------------------------------
//------------------------------------------------------------------------------



    //------------------------------------------------------------------------------
    //								onCreate
    //------------------------------------------------------------------------------


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main_taxi)

        print("main taxi started")
        Log.d( "main taxi" , "debug main taxi started")

        // Keeps the display on for as long as this window is visible.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setNotificationReceiverService()

        // Must come before initWebView and the load calls, because it assigns the lateinit
        // webView.
        findViews()
        startPrerequisiteMonitor()

        // The client has to exist before refreshWebEntryAndLoad calls api.issueWebEntryToken.
        api = Apis("https://taxi-dispatch.example/CallCenter/")

        // Snapshots the current Firebase token into the "previous" slot before anything in this
        // start can change it.
        savePrevFirebaseToken()

        checkPermission()

        // Clients, bridge and settings are installed before the first loadUrl, so the first page
        // already has JavaScript and the navigation rules.
        initWebView()

        ensureLocationServiceRunning()
        startNativeGpsPush()

        // Both branches end in refreshWebEntryAndLoad; the refresh path first wipes the web cache,
        // cookies and storage.
        if (wantsRefreshPwa(intent)) {
            clearPwaWebCacheAndReload()
        } else {
            refreshWebEntryAndLoad()
        }
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // Replacing the intent means a later provideUrl reads the "url" extra from this new
        // intent.
        setIntent(intent)
        // Only refresh requests cause a reload; any other new intent just replaces the stored
        // intent.
        if (wantsRefreshPwa(intent)) {
            clearPwaWebCacheAndReload()
        }
    }

    /**
     * True when the intent asks for a PWA refresh or a stored flag requests one.
     */
    private fun wantsRefreshPwa(intent: Intent?): Boolean {
        // Either the action or the boolean extra is enough; with a null intent both checks are
        // false.
        val byIntent = intent?.action == ACTION_REFRESH_PWA ||
                intent?.getBooleanExtra(EXTRA_REFRESH_PWA, false) == true
        // The stored flag lets a refresh be requested without any intent;
        // clearPwaWebCacheAndReload resets it to false.
        return byIntent || UserStoredData(applicationContext).needPwaRefresh
    }

    /**
     * Clears the WebView web cache, cookies and web storage and reloads the
     * entry page.
     *
     * Native login (token/guid in UserStoredData) is NOT touched.
     *
     * The WebView cache is set to LOAD_NO_CACHE until the next page finishes
     * loading; `onPageFinished` then resets the cache mode and unregisters any
     * service workers.
     */
    private fun clearPwaWebCacheAndReload() {
        Toast.makeText(this, R.string.shortcut_refresh_pwa_toast, Toast.LENGTH_SHORT).show()
        try {
            // If the WebView is not assigned yet, the cache steps are skipped but cookies and web
            // storage are still cleared.
            if (::webView.isInitialized) {
                webView.stopLoading()
                webView.clearCache(true)
                webView.clearHistory()
                webView.clearFormData()
                // Load the next page from the network only.
                webView.settings.cacheMode = WebSettings.LOAD_NO_CACHE
                // Tells onPageFinished to run its one-time cleanup on the next finished page.
                restoreCacheModeAfterLoad = true
            }
            // removeAllCookies is asynchronous and has no callback here; flush writes the cookie
            // store to disk.
            CookieManager.getInstance().removeAllCookies(null)
            CookieManager.getInstance().flush()
            // Removes localStorage, IndexedDB and similar origin data that was enabled by
            // domStorageEnabled.
            WebStorage.getInstance().deleteAllData()
            // The flag is reset inside the try, so if an earlier step throws, it stays true and
            // the next onCreate tries the refresh again.
            UserStoredData(applicationContext).needPwaRefresh = false
            Log.d(TAG, "PWA web cache cleared (native login kept)")
        } catch (e: Exception) {
            Log.e(TAG, "clearPwaWebCacheAndReload: ${e.message}")
        }
        // Runs outside the try, so the page reloads even when clearing failed.
        refreshWebEntryAndLoad()
    }

    /**
     * Requests a fresh web entry token for the stored driver, or loads the
     * provided URL directly when no driver is stored.
     */
    private fun refreshWebEntryAndLoad() {
        val savedData = UserStoredData(applicationContext)
        val guid = savedData.driverGuid
        // An empty guid means no driver is stored, so no token is requested.
        if (guid.isEmpty()) {
            // No driver: load the provided URL directly.
            provideUrl()
            // The URL comes from the intent extra or from the defaultUrl template with an
            // empty-or-stored entry token.
            webView.loadUrl(localUrl)
            return
        }
        // Clear the previously stored entry token before requesting a new one.
        savedData.webEntryToken = ""
        // The request runs asynchronously; loading the page is left to RefreshWebEntryCallback,
        // which gets the stored data and this activity.
        api.issueWebEntryToken(guid).enqueue(RefreshWebEntryCallback(savedData, this))
    }
    private fun startNativeGpsPush() {
        // Removing first keeps two push chains from running at once if this is called again.
        gpsPushHandler.removeCallbacks(gpsPushRunnable)
        // First push shortly after start.
        gpsPushHandler.postDelayed(gpsPushRunnable, 2000L)
    }

    private fun pushNativeGpsToWeb() {
        // An empty string means no fix is stored yet, and then nothing is sent.
        val json = UserStoredData(applicationContext).getLastGpsJson()
        if (json.isEmpty()) return
        // The stored JSON is inserted as is as the call argument; the && guard avoids a TypeError
        // before the page defines onNativeGps.
        callJavaScriptFunction("window.onNativeGps && window.onNativeGps($json)")
    }

    private fun startPrerequisiteMonitor() {
        // The old monitor is stopped before it is replaced, so only one monitor reports into
        // handlePrerequisiteStatus.
        prerequisiteMonitor?.stop()
        prerequisiteMonitor = AppPrerequisiteMonitor(this) { status ->
            handlePrerequisiteStatus(status)
        }.also { it.start() }
    }

    private fun stopPrerequisiteMonitor() {
        // Also cancels a pending grace-period recheck, so no alarm can open while the activity is
        // paused.
        prerequisiteHandler.removeCallbacks(recheckPrerequisitesRunnable)
        prerequisiteMonitor?.stop()
        prerequisiteMonitor = null
    }

    /**
     * Worked example: the first not-ready status at t=1000 sets issueSince to 1000 and posts a
     * recheck in 3000 ms. At t=4000 the age is 3000, which is not under the grace, so the alarm
     * opens once. A ready status at any point clears the episode.
     */
    private fun handlePrerequisiteStatus(status: PrerequisiteStatus) {
        // The toast appears only on the change to not validated; a recovery just updates the
        // stored value.
        if (status.internetValidated != lastInternetValidated) {
            lastInternetValidated = status.internetValidated
            if (!status.internetValidated) {
                Toast.makeText(this, getString(R.string.internet_is_off), Toast.LENGTH_SHORT).show()
            }
        }

        // A ready device ends the episode: the timer resets, the alarm may open again next time,
        // and the pending recheck is dropped.
        if (status.deviceReady) {
            prerequisiteIssueSince = 0L
            prerequisiteAlarmVisible = false
            prerequisiteHandler.removeCallbacks(recheckPrerequisitesRunnable)
            return
        }

        val now = System.currentTimeMillis()
        if (prerequisiteIssueSince == 0L) {
            prerequisiteIssueSince = now
        }
        val issueAge = now - prerequisiteIssueSince
        // Within the grace the single pending recheck is moved to the moment the grace ends, so
        // repeated reports never stack several runnables.
        if (issueAge < prerequisiteGraceMs) {
            prerequisiteHandler.removeCallbacks(recheckPrerequisitesRunnable)
            prerequisiteHandler.postDelayed(
                recheckPrerequisitesRunnable,
                prerequisiteGraceMs - issueAge
            )
            return
        }

        // Once the grace has passed, the alarm opens only the first time in this episode, even
        // though statuses keep arriving.
        if (!prerequisiteAlarmVisible) {
            prerequisiteAlarmVisible = true
            showAlarmActivity(AlarmType.Prerequisites)
        }
    }

    //------------------------------------------------------------------------------
    //								initWebView
    //------------------------------------------------------------------------------


    private fun initWebView()
    {

        // Each console message is logged and also sent through toastToScreen, which broadcasts it
        // to the web socket under the tag webViewConsole; no Toast is shown.
        webView.webChromeClient = object : WebChromeClient() {

            override fun onConsoleMessage(consoleMessage: ConsoleMessage?): Boolean {
                Log.d( "WebViewClient" , "${consoleMessage?.message()}: ${consoleMessage?.sourceId()}: ${consoleMessage?.lineNumber()} ")

                toastToScreen("${consoleMessage?.message()}: ${consoleMessage?.sourceId()}: ${consoleMessage?.lineNumber()} ")

                return super.onConsoleMessage(consoleMessage)
            }
        }

        webView.webViewClient = object : WebViewClient() {

            // The String overload is used by older platform versions; a null or empty URL is left
            // for the WebView to load.
            @Deprecated("Deprecated in Java")
            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                if (url.isNullOrEmpty()) return false
                return handleUrlNavigation(Uri.parse(url))
            }

            override fun shouldOverrideUrlLoading(
                view: WebView?,
                request: WebResourceRequest?
            ): Boolean {
                // A null request is left to the WebView.
                val uri = request?.url ?: return false
                // Only intercept top-level navigations.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N &&
                    request?.isForMainFrame == false
                ) {
                    return false
                }
                return handleUrlNavigation(uri)
            }

            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                Log.d("webView" , "page Url " + url)
                super.onPageStarted(view, url, favicon)
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                // One-shot: the flag is cleared first, so only the first page that finishes after
                // a cache wipe runs the cleanup.
                if (restoreCacheModeAfterLoad) {
                    restoreCacheModeAfterLoad = false
                    // Delete Cache API entries and unregister service workers,
                    // then restore the default cache mode.
                    view?.evaluateJavascript(
                        """
                        (async function(){
                          try {
                            if (window.caches) {
                              var keys = await caches.keys();
                              await Promise.all(keys.map(function(k){ return caches.delete(k); }));
                            }
                            if (navigator.serviceWorker) {
                              var regs = await navigator.serviceWorker.getRegistrations();
                              await Promise.all(regs.map(function(r){ return r.unregister(); }));
                            }
                          } catch (e) {}
                        })();
                        """.trimIndent(),
                        null
                    )
                    // The cache mode goes back to default right away, without waiting for the
                    // asynchronous script to finish.
                    view?.settings?.cacheMode = WebSettings.LOAD_DEFAULT
                }
                super.onPageFinished(view, url)
            }

            override fun onReceivedError(view: WebView?,
                                         request: WebResourceRequest?,
                                         error: WebResourceError?) {
                Log.e("webView Error" , "onReceivedError: " +error)
                // The error text is also broadcast to the web socket.
                sendLogToServer("onReceivedError: " +error)


                super.onReceivedError(view, request, error)
            }

            override fun onReceivedSslError(view: WebView?,
                                            handler: SslErrorHandler?,
                                            error: SslError?) {
                Log.e("webView Error" , "onReceivedSslError: " + error)

                // The base implementation cancels the load, so a page with a certificate error is
                // not shown.
                super.onReceivedSslError(view, handler, error)
            }
        }

        // Page scripts can reach the bridge object as window.appSocketInterface.
        webView.addJavascriptInterface(SocketCallOnPhoneInterface(this), "appSocketInterface")


        webView.settings.javaScriptEnabled = true
        // JavaScript and DOM storage are turned on for the web app; file access and automatic
        // window opening are enabled as well.
        webView.settings.allowFileAccess = true
        webView.settings.javaScriptCanOpenWindowsAutomatically = true
        webView.settings.domStorageEnabled = true


    }


    private fun findViews()
    {
        webView = findViewById(R.id.web_view)
        refreshButton = findViewById(R.id.amt_bt_refresh)


        // The button only broadcasts the fixed text "test button" to the web socket; it does not
        // reload the page.
        refreshButton.setOnClickListener {

            broadcastMessageForWebSocket("test button")

        }
    }



    /**
     * evaluateJavascript runs asynchronously on the UI thread; the callback logs the JSON-encoded
     * result, which is "null" for undefined.
     */
    private fun callJavaScriptFunction(functionCallString : String) {
        webView.evaluateJavascript(functionCallString) {
            Log.d(TAG, it)
        }
    }

//------------------------------------------------------------------------------
//------------------------------------------------------------------------------

//												PERMISSIONS

//------------------------------------------------------------------------------
//------------------------------------------------------------------------------

    //------------------------------------------------------------------------------
    //								checkPermission
    //------------------------------------------------------------------------------


    private fun checkPermission() {
        // Overlay permission is a runtime setting only from API 23 on; older devices are not
        // asked.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(this)) {
                showPermissionDialog()
            }
        }
    }

    private fun showPermissionActivity() {
        // The result is not examined; if permission is still missing, the dialog appears again on
        // the next onCreate.
        startActivityForResult(
            Intent(
                Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:" + this.packageName)
            ), ACTION_MANAGE_OVERLAY_PERMISSION_REQUEST_CODE
        )
    }

    private fun showPermissionDialog() {

        val dialog = AlertDialog.Builder(this)

        dialog.setTitle(getString(R.string.overlay_permission_))
        dialog.setMessage(R.string.overlay_permission_msg_)
        // The dialog cannot be cancelled and has only an OK button, so the only way out leads to
        // the overlay settings screen.
        dialog.setCancelable(false)

        dialog.setPositiveButton(R.string.ok) { _, _ -> showPermissionActivity() }


        dialog.show()
    }


    //------------------------------------------------------------------------------
    //								savePrevFirebaseToken
    //------------------------------------------------------------------------------


    private fun savePrevFirebaseToken() {
        val prevToken = UserStoredData(applicationContext).firebaseToken

        // A null current token is stored as an empty previous token, so prevFirebaseToken never
        // holds null.
        if(prevToken == null){
            UserStoredData(applicationContext).prevFirebaseToken = ""
        }
        else{
            UserStoredData(applicationContext).prevFirebaseToken = prevToken
        }


    }


    //------------------------------------------------------------------------------
    //								onSaveInstanceState
    //------------------------------------------------------------------------------


    override fun onSaveInstanceState(outState: Bundle) {
        // webView.url may be null when no page has loaded yet.
        outState.putString(lastUrlTag , webView.url)
        super.onSaveInstanceState(outState)
    }





    private fun isPwaUrl(url: String): Boolean {
        val uri = Uri.parse(url)
        val scheme = uri.scheme?.lowercase()
        if (scheme != "https" && scheme != "http") return false
        val host = uri.host?.lowercase() ?: return false
        val pwaHost = getString(R.string.hostName).lowercase()
        return host == pwaHost || host.endsWith(".$pwaHost")
    }

    // Keep links to our own PWA host inside the embedded WebView; anything
    // else (external site / deep link / 3rd party) goes to a system app via
    // ACTION_VIEW.
    private fun handleUrlNavigation(uri: Uri): Boolean {

        val urlStr = uri.toString()

        // ACTION_DIAL only opens the dialer with the number filled in; it does not place the call.
        if (urlStr.startsWith("tel:")) {
            val intent = Intent(Intent.ACTION_DIAL, uri)
            startActivity(intent)
            return true
        }

        // Any URL that contains this substring opens the device's current position in the map app,
        // and the link's own contents are ignored.
        if (urlStr.contains("neshan.")) {
            getGPSLocationAndShowMap()
            return true
        }

        // keep our own PWA host inside the WebView
        val host = (uri.host?.lowercase() ?: "")
        val pwaHost = getString(R.string.hostName).lowercase()
        // This uses the same host rule as isPwaUrl but has no scheme check; returning false lets
        // the WebView load the URL itself.
        if (host == pwaHost || host.endsWith(".$pwaHost")) {
            return false
        }

        // any other (external) link -> open in the user's default browser
        try {
            // A launch failure is only logged; true is still returned, so the WebView does not
            // load the link either.
            startActivity(Intent(Intent.ACTION_VIEW, uri))
        } catch (e: Exception) {
            Log.e(TAG, "open external url failed: ${e.message}")
        }
        return true
    }

    private fun getGPSLocationAndShowMap() {

        val locationManager = this.getSystemService(Context.LOCATION_SERVICE) as LocationManager

        // One-shot listener: it shows the first fix it receives and then removes itself.
        val locationListener: LocationListener = object : LocationListener {
            override fun onLocationChanged(location: Location)
            {

                showMap(location.latitude , location.longitude)

                locationManager.removeUpdates(this)
            }
            @RequiresApi(Build.VERSION_CODES.Q)
            override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {
                super.onStatusChanged(provider, status, extras)
            }
        }

        // Without location permission a SecurityException is swallowed, and nothing happens for
        // the tap.
        try {
            // The fused provider exists from API 31 on; older phones ask GPS.
            locationManager.requestLocationUpdates(
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) LocationManager.FUSED_PROVIDER else LocationManager.GPS_PROVIDER,
                0,
                0f,
                locationListener)
        } catch(ignored: SecurityException) {

        }
    }


    /**
     * Back never moves through WebView history; it always opens the exit dialog.
     */
    override fun onBackPressed() {
        showExitDialog()
    }

    //------------------------------------------------------------------------------
    //								showExitDialog
    //------------------------------------------------------------------------------


    private fun showExitDialog() {

        val dialog = AlertDialog.Builder(this)

        dialog.setTitle(getString(R.string.exit_app))
        dialog.setMessage(R.string.are_you_sure_to_exit)

        dialog.setPositiveButton(R.string.ok) { _, _ ->
            Thread {
                try {
                    DriverStatusHelper.turnOff(applicationContext)
                } catch (_: Exception) {
                }
                // finish and the other UI steps have to run back on the main thread.
                runOnUiThread {
                    // Clearing the saved URL means the next start does not restore the last page;
                    // isExit keeps onPause from saving it again.
                    isExit = true
                    saveLastURL(null)
                    endMain()
                    finish()
                }
            }.start()
        }

        dialog.setNegativeButton(R.string.cancel) { _, _ -> }

        dialog.show()
    }

    private fun endMain() {

        // Only the prerequisite monitor stops here; the location service and the GPS push are left
        // as they are.
        stopPrerequisiteMonitor()
    }

//------------------------------------------------------------------------------
//------------------------------------------------------------------------------

//											Activity Life Cycle

//------------------------------------------------------------------------------
//------------------------------------------------------------------------------

    //------------------------------------------------------------------------------
    //								onPause
    //------------------------------------------------------------------------------


    override fun onPause() {

        // Stores the current page so it can be restored, unless the exit dialog has just cleared
        // it.
        if (!isExit) {
            saveLastURL(webView.url)
        }
        // This must be undone in onResume, which restarts the monitor and registers the receiver
        // again.
        stopPrerequisiteMonitor()
        unsetIntentFilterForSocketProblem()

        super.onPause()
    }

    override fun onDestroy() {
        // Stops the GPS push chain and removes the receiver registered in onCreate.
        gpsPushHandler.removeCallbacks(gpsPushRunnable)
        unregisterReceiver(notificationReceiver)
        super.onDestroy()
    }


    override fun onResume() {
        // The immediate status check shows a problem at once, without waiting for the monitor's
        // first callback.
        ensureLocationServiceRunning()
        startPrerequisiteMonitor()
        handlePrerequisiteStatus(AppPrerequisites.getStatus(this))
        setIntentFilterForSocketProblem()

        super.onResume()
    }

//------------------------------------------------------------------------------
//------------------------------------------------------------------------------

//											Last Visited link

//------------------------------------------------------------------------------
//------------------------------------------------------------------------------


    //------------------------------------------------------------------------------
    //								readLastURL
    //------------------------------------------------------------------------------



    private fun readLastURL() : String?{

        return UserStoredData( applicationContext ) .lastURL

    }


    //------------------------------------------------------------------------------
    //								saveLastURL
    //------------------------------------------------------------------------------


    private fun saveLastURL(lastURL: String?){

        UserStoredData(applicationContext).lastURL = lastURL

    }

    //------------------------------------------------------------------------------
    //								startLocationUpdateService
    //------------------------------------------------------------------------------


    private fun startLocationUpdateService() {
        LocationUpdateService.start(applicationContext)
    }

    /** Called on start/resume so the location service runs while logged in. */
    private fun ensureLocationServiceRunning() {
        val saved = UserStoredData(applicationContext)
        // Nothing starts until the driver is logged in; startSocket starts the service once a
        // token has been stored.
        if (!saved.isLoggedIn()) return
        LocationUpdateService.start(applicationContext)
    }

    //------------------------------------------------------------------------------
    //								stopLocationUpdateService
    //------------------------------------------------------------------------------



    private fun stopLocationUpdateService() {
        LocationUpdateService.stop(this)
    }

    /**
     * Asks once for an "ignore battery optimizations" exemption unless the app
     * is already exempt.
     */
    private fun requestIgnoreBatteryOptimizationsIfNeeded() {
        // Battery optimizations do not exist before API 23.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return

        val savedData = UserStoredData(applicationContext)
        // The stored flag limits the prompt to one time while app data is kept.
        if (savedData.isBatteryOptimizationAsked) return

        val pm = getSystemService(Context.POWER_SERVICE) as PowerManager
        if (pm.isIgnoringBatteryOptimizations(packageName)) {
            return
        }

        try {
            // The flag is set before the launch, so a failed launch is not retried later.
            savedData.isBatteryOptimizationAsked = true
            val intent = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)
            intent.data = Uri.parse("package:$packageName")
            startActivity(intent)
        } catch (e: Exception) {
            Log.e(TAG, "battery optimization request failed", e)
        }
    }


//------------------------------------------------------------------------------
//------------------------------------------------------------------------------

//										    Other Methods

//------------------------------------------------------------------------------
//------------------------------------------------------------------------------

    //------------------------------------------------------------------------------
    //								getFirebaseToken
    //------------------------------------------------------------------------------


    private fun getFirebaseToken(): String {
        // With no Firebase token stored this is "", and provideUrl puts that in the URL.
        return UserStoredData(applicationContext).firebaseToken
    }
    //------------------------------------------------------------------------------
    //								getDeviceID
    //------------------------------------------------------------------------------


    private fun getDeviceID(): String {
        return UserStoredData(applicationContext).deviceID
    }

    /**
     * provideUrl prefers this identity and falls back to getDeviceID when it is empty.
     */
    private fun getGpsIdentity(): String {
        return UserStoredData(applicationContext).getGpsIdentity()
    }

    private fun getPrevFirebaseToken(): String {
        return UserStoredData(applicationContext).prevFirebaseToken
    }


    //------------------------------------------------------------------------------
    //									provideUrl
    //------------------------------------------------------------------------------


    internal fun provideUrl() {

        // An intent URL is used only when it passes isPwaUrl; otherwise the default template is
        // filled in.
        val extraUrl = if (intent.hasExtra("url")) intent.getStringExtra("url") else null
        if(extraUrl != null && isPwaUrl(extraUrl)){
            localUrl = extraUrl
        }
        else{

            // Attach the stored one-time web entry token (may be empty).
            val identity = getGpsIdentity().ifEmpty { getDeviceID() }
            val wt = UserStoredData(applicationContext).webEntryToken
            // The argument order must match the placeholders in R.string.defaultUrl: identity,
            // entry token, version code, Firebase token, codename, SDK level, model, brand,
            // manufacturer, display and hardware.
            localUrl = getString( R.string.defaultUrl ,
                identity, wt, BuildConfig.VERSION_CODE, getFirebaseToken(),
                Build.VERSION.CODENAME,
                Build.VERSION.SDK_INT,
                Build.MODEL,
                Build.BRAND,
                Build.MANUFACTURER,
                Build.DISPLAY,
                Build.HARDWARE
            )

        }


    }




//------------------------------------------------------------------------------
//------------------------------------------------------------------------------

//                             Broadcast Func

//------------------------------------------------------------------------------
//------------------------------------------------------------------------------



    private fun showAlarmActivity(type: AlarmType) {
        val intent = Intent(this, AlarmActivity::class.java)
        // The alarm is started as non-blocking, and the type travels as its integer value.
        intent.putExtra("type", type.getValue())
        intent.putExtra("blocking", false)
        startActivity(intent)
    }

    /**
     * Logs reach the server only as a web socket broadcast.
     */
    private fun sendLogToServer(message :String)
    {
        broadcastMessageForWebSocket(message)


    }



    /**
     * The tag is fixed to MainTaxiActivity; the two-argument overload lets the caller pick it.
     * App.context is used, so sending does not depend on this activity's state.
     */
    private fun broadcastMessageForWebSocket(message: String) {
        Log.d("MainTaxiActivity", "broadcast $message")
        val intent = Intent()
        intent.action = "com.sytario.web_socket_send"
        intent.putExtra("message", message)
        intent.putExtra("tag", "MainTaxiActivity")
        App.context.sendBroadcast(intent)
    }
    private fun broadcastMessageForWebSocket(tag: String, message: String) {
        Log.d("MainTaxiActivity", "broadcast $message"  )
        val intent = Intent()
        intent.action = "com.sytario.web_socket_send"
        intent.putExtra("message", message)
        intent.putExtra("tag", tag)
        App.context.sendBroadcast(intent)
    }

//------------------------------------------------------------------------------
//------------------------------------------------------------------------------

//                                showMap

//------------------------------------------------------------------------------
//------------------------------------------------------------------------------



    private fun showMap(lat: Double, lng: Double) {

        try {
            // If no app handles the nshn scheme, startActivity throws, and the toast tells the
            // driver instead.
            val uri = "nshn:$lat,$lng".toUri()
            val intent = Intent(Intent.ACTION_VIEW, uri)
            startActivity(intent)
        }
        catch (e: Exception) {
            Toast.makeText(
                applicationContext,
                getString(R.string.neshan_not_available),
                Toast.LENGTH_LONG
            ).show()
        }
    }


    override fun startSocket(token: String) {
        val savedData = UserStoredData(App.context)

        // An empty token keeps the one already stored, so a repeat call without a token does not
        // log the driver out.
        if (token.isNotEmpty()) {
            savedData.serverToken = token
        }

        // The location service and the battery prompt are started only once isLoggedIn accepts the
        // stored data.
        if (savedData.isLoggedIn()) {
            startLocationUpdateService()
            requestIgnoreBatteryOptimizationsIfNeeded()
        }
    }

    override fun saveURL(url: String) {
        UserStoredData(App.context).lastURL = url
    }

    override fun logout() {
        // The push chain stops first, so no stored fix is sent into the page while logout clears
        // the data.
        gpsPushHandler.removeCallbacks(gpsPushRunnable)

        LogoutActivity.performLogout(applicationContext)

        val intent = Intent(this, LoginActivity::class.java)
        intent.flags =
            Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
        startActivity(intent)
        finish()
    }

    override fun getLastGpsJson(): String {
        return UserStoredData(applicationContext).getLastGpsJson()
    }

    override fun setDriverStatus(code: Int) {
        UserStoredData(applicationContext).driverStatusCode = code
    }
    /**
     * Despite its name, it shows nothing on screen; the message is broadcast to the web socket
     * under the tag webViewConsole.
     */
    fun toastToScreen(message: String) {

        broadcastMessageForWebSocket("webViewConsole" , message)

    }
    fun callExit() {
        // Clicks the page's element with id ButtonExit; if the page has no such element, the
        // script throws inside the page and the logged result is null.
        callJavaScriptFunction("document.getElementById('ButtonExit').click();")

    }
    /**
     * It uses the same action as the notification receiver's filter.
     */
    private fun broadcastMessage(message: String) {
        Log.d("taxi socket", "broadcast $message")
        val intent = Intent()
        intent.action = "com.sytario.new_notification"
        intent.putExtra("message", message)
        App.context.sendBroadcast(intent)
    }
    val testTrip  : String = """{"type": 20,
      "id": 441829,
      "content": "سفر جدید",
      "desc": "یک سفر جدید برای شما آماده می باشد",
      "url": "https://taxi-dispatch.example/message/exitq?id=7"
      }""".trimIndent()



}
