/*
 * Gates the driver app's start-up. On create it asks for location permission (and notification
 * permission on Android 13+), asks the server for the version status and for a forbidden-app list,
 * and fetches the Firebase token, all at the same time. Each answer sets its own flag
 * (checkAppsDone, isVersionChecked, or the permission state) and then calls showMainActivity,
 * which goes on only when all three hold, so the answers may come back in any order. From there it
 * shows the unsafe-app dialog, the blocking prerequisite screen, or routes to the main screen or
 * login. A changed server webVersion is stored and passed on as a refresh action to the main
 * screen.
 */
package com.sytario.taxidriver

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.google.firebase.messaging.FirebaseMessaging
import com.sytario.jik.back.models.AppInfo
import com.sytario.jik.back.models.SAIResponse
import com.sytario.taxidriver.alarms.AlarmActivity
import com.sytario.taxidriver.apis.Apis
import com.sytario.taxidriver.apis.models.VersionInfo
import com.sytario.taxidriver.services.LocationUpdateService
import com.sytario.taxidriver.utils.ApkUpdateHelper
import com.sytario.taxidriver.utils.AppPrerequisites
import com.sytario.taxidriver.utils.TaxiNotificationUtil
import com.sytario.taxidriver.utils.UserStoredData
import com.sytario.taxidriver.utils.Utility
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class SplashActivity : AppCompatActivity() {

    /**
     * Set once the forbidden-app step has ended by any route: a finished check, a non-success HTTP
     * reply, or the network-error path. It is one of the three gates showMainActivity waits on.
     */
    private var checkAppsDone = false
    private val FINE_LOCATION_PERMISSION = 1000
    private val FINE_LOCATION_PERMISSION_AGAIN = 1001
    private val ACTION_OVERLAY_PERMISSION = 1002
    /**
     * Holds the server list. It stays null when the body or its data is null, and
     * checkUntrustedApps then blocks nothing.
     */
    var unsafeApps: List<AppInfo>? = null
    /**
     * Becomes true once location was already granted or the user has answered a request.
     * checkIfAppShouldExit closes the screen only after this, so early callbacks cannot close it
     * while the prompt is still open.
     */
    private var isLocationPermittedAsked = false
    /**
     * Marks that a network failure has already been handled in this startInit run.
     * showErrorInternetDialog therefore acts once, and the version-failure path can tell that a
     * forbidden-app failure came first.
     */
    var isNoServerDialogShown = false
    // The start goes on only once the version check has answered and no update is offered.
    private var isVersionChecked = false
    /**
     * Turned false only when Utility.isAppInstalled reports a hit on the list. showMainActivity
     * then shows the unsafe dialog instead of starting.
     */
    private var isSafeToRun = true
    private var firebaseToken: String? = null
    private lateinit var api: Apis
    private lateinit var userStoredData: UserStoredData
    private lateinit var getFirebaseTV: TextView
    private lateinit var locationPermissionTV: TextView
    private lateinit var getForbiddenAppsTV: TextView
    /**
     * In-memory copy of this run's refresh decision. The same decision is also written to
     * needPwaRefresh, and wantsRefreshPwa reads both.
     */
    private var pendingRefreshPwa = false

    private val TAG = "TaxiDriver Splash"
    /**
     * Set in onDestroy so that late network callbacks skip building dialogs on a destroyed
     * activity.
     */
    private var isActivityFinished = false

    /**
     * Re-read on every access, so a grant made meanwhile in system settings is seen without extra
     * state.
     */
    private val isLocationPermissionGranted: Boolean
        get() = ContextCompat.checkSelfPermission(
            this,
            Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
        userStoredData = UserStoredData(applicationContext)

        api = Apis("https://taxi-api.example/CallCenter/")
        Log.d(TAG, "onCreate Splash")

        getFirebaseTV = findViewById(R.id.as_tv_check_get_token)
        locationPermissionTV = findViewById(R.id.as_tv_check_permission)
        getForbiddenAppsTV = findViewById(R.id.as_tv_check_forbidden_apps)

        startInit()
        findViewById<TextView>(R.id.as_tv_version).text = App.context.getString(R.string.version, BuildConfig.VERSION_NAME)
    }

    /**
     * Fires every check at once; none waits for another. Resetting the failure flag lets a rerun
     * handle network errors again.
     */
    private fun startInit() {
        isNoServerDialogShown = false
        checkLocationPermissionAndStartService()
        checkVersion()
        setFireBaseToken()
        setDeviceID()
        getForbiddenApps()
    }

    private fun startMainWithoutCheck() {
        launchMainActivity()
    }

    private fun setDeviceID() {
        val deviceID = userStoredData.deviceID
    }

    /**
     * Any installed app from the list blocks the start. The step is then marked done either way,
     * and the start is attempted.
     */
    private fun checkUntrustedApps() {
        if (unsafeApps != null) {
            val isApp = Utility.isAppInstalled(applicationContext, unsafeApps!!)
            if (isApp) {
                isSafeToRun = false
            }
        }
        checkAppsDone = true
        showMainActivity()
    }

    /**
     * The token is not one of the gates: showMainActivity never waits for it, so firebaseToken may
     * still be null when it is logged. A failed task leaves the stored token untouched.
     */
    private fun setFireBaseToken() {
        FirebaseMessaging.getInstance().token
            .addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    val token = task.result
                    firebaseToken = token
                    setUserToken(token)
                }
            }
    }

    private fun setUserToken(token: String) {
        userStoredData.firebaseToken = token
    }

    private fun getForbiddenApps() {
        api.getForbiddenApps().enqueue(object : Callback<SAIResponse<List<AppInfo>>> {
            override fun onResponse(call: Call<SAIResponse<List<AppInfo>>>, response: Response<SAIResponse<List<AppInfo>>>) {
                // A non-success HTTP code lets the start go on with nothing blocked, just like an
                // empty list.
                if (!response.isSuccessful) {
                    checkAppsDone = true
                    showMainActivity()
                    return
                }
                val saiResponse = response.body()
                unsafeApps = saiResponse?.data
                checkUntrustedApps()
                // The label is hidden only after a successful HTTP reply; on the failure paths it
                // stays visible.
                getForbiddenAppsTV.visibility = View.GONE
            }

            override fun onFailure(call: Call<SAIResponse<List<AppInfo>>>, t: Throwable) {
                // A transport failure, such as no connection or a timeout, goes through
                // showErrorInternetDialog, which marks this step done so it does not hold the
                // start back.
                print("failed get Forbidden Apps")
                showErrorInternetDialog()
            }
        })
    }


    private fun checkVersion() {
        // The installed version code is sent, and the server decides whether an update is needed.
        val call = api.checkVersion(BuildConfig.VERSION_CODE)
        call.enqueue(object : Callback<SAIResponse<VersionInfo>> {
            override fun onResponse(call: Call<SAIResponse<VersionInfo>>, response: Response<SAIResponse<VersionInfo>>) {
                // A non-success HTTP code is treated as no update needed.
                if (!response.isSuccessful) {
                    getFirebaseTV.visibility = View.GONE
                    isVersionChecked = true
                    showMainActivity()
                    return
                }

                val saiResponse = response.body()
                val updateInfo = saiResponse?.data

                // Runs before the update choice, so the refresh flag is already stored even when
                // an update dialog follows.
                applyWebVersionPolicy(updateInfo)

                // The forced case is checked first, so a reply that passes both checks shows only
                // the forced dialog.
                if (updateInfo?.ifForceUpdate() != null) {
                    val url = updateInfo.linkUpdate
                    if (url != null) {
                        showForceUpdateDialog(url)
                    }
                } else if (updateInfo?.ifNeedUpdate() != null) {
                    val url = updateInfo.linkUpdate
                    if (url != null) {
                        showUpdateDialog(url)
                    }
                } else {
                    getFirebaseTV.visibility = View.GONE
                    isVersionChecked = true
                    showMainActivity()
                }
            }

            override fun onFailure(call: Call<SAIResponse<VersionInfo>>, t: Throwable) {
                print("failed check version")
                // A transport failure still counts as answered, so the version gate does not block
                // the start.
                isVersionChecked = true
                // A failed forbidden-app check may have come first and been held back here.
                if (isNoServerDialogShown) showMainActivity() else showErrorInternetDialog()
            }
        })
    }

    /**
     * Stores the server's webVersion and schedules a PWA refresh when there is
     * no local value yet or the local and server values differ.
     */
    private fun applyWebVersionPolicy(updateInfo: VersionInfo?) {
        // Null or whitespace-only values become empty. For example, " 12 " becomes "12".
        val serverWebVersion = updateInfo?.webVersion?.trim().orEmpty()
        if (serverWebVersion.isEmpty()) {
            // Without a webVersion the start goes on as before.
            return
        }

        val localWebVersion = userStoredData.webVersion
        val hasPreviousValue = localWebVersion.isNotEmpty()
        // Worked cases: local "" and server "12" means changed; local "11" and server "12" means
        // changed; local "12" and server "12" means unchanged, and nothing is written.
        val hasChanged = !hasPreviousValue || localWebVersion != serverWebVersion

        if (hasChanged) {
            pendingRefreshPwa = true
            userStoredData.needPwaRefresh = true
            userStoredData.webVersion = serverWebVersion

            Log.d(
                TAG,
                "PWA refresh scheduled: local='$localWebVersion' server='$serverWebVersion'"
            )
        }
    }

    /**
     * Shows no dialog itself. It marks the forbidden-app step done and retries the start, and the
     * guard makes it act once per startInit run.
     */
    private fun showErrorInternetDialog() {
        if (isNoServerDialogShown) return
        isNoServerDialogShown = true
        checkAppsDone = true
        showMainActivity()
    }

    /**
     * Not cancelable, and isVersionChecked is never set here. The start therefore stays held: the
     * user can only update or exit.
     */
    fun showForceUpdateDialog(url: String) {
        val builder = AlertDialog.Builder(this)
        builder.setTitle(getString(R.string.update_application))
        builder.setMessage(R.string.please_update_application)
        builder.setPositiveButton(R.string.update) { dialog, which -> startInAppUpdate(url) }
        builder.setNegativeButton(R.string.exit) { dialog, which -> finish() }
        builder.setCancelable(false)
        builder.show()
    }

    /**
     * Cancel sets the version gate and retries the start. Update leaves the gate unset.
     */
    private fun showUpdateDialog(url: String) {
        val builder = AlertDialog.Builder(this)
        builder.setTitle(getString(R.string.update_application))
        builder.setMessage(R.string.please_update_application)
        builder.setPositiveButton(R.string.update) { dialog, which -> startInAppUpdate(url) }
        builder.setNegativeButton(R.string.cancel) { dialog, which ->
            isVersionChecked = true
            showMainActivity()
        }
        builder.setCancelable(false)
        builder.show()
    }

    private fun startInAppUpdate(url: String) {
        // The lambda opens the link with ACTION_VIEW. When it is called is decided inside
        // ApkUpdateHelper.
        ApkUpdateHelper.startUpdate(this, url) { openUrl(url) }
    }

    private fun openUrl(url: String) {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        startActivity(intent)
    }

    private fun showAlarmToTheUserOfNoServer(desc: String, notificationID: Int) {
        TaxiNotificationUtil.createNotificationChannelAlarm(this).notify(
            TaxiNotificationUtil.NO_SERVER_NOTIFICATION_ID,
            TaxiNotificationUtil.createNotificationAlarm(this, "Server Alarm", desc, notificationID)
        )
    }

    /**
     * Closes the screen only after location was asked and is still denied, and opens this app's
     * details settings first so it can be granted there. Before the ask, calls here do nothing.
     */
    private fun checkIfAppShouldExit() {
        if (isLocationPermittedAsked && !isLocationPermissionGranted) {
            Toast.makeText(applicationContext, getString(R.string.location_problem), Toast.LENGTH_LONG).show()
            showLocationSetting()
            finish()
        }
    }

    private val deviceID: String
        private get() {
            return userStoredData.deviceID
        }

    private fun showLocationSetting() {
        val i = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
        i.data = Uri.fromParts("package", packageName, null)
        startActivity(i)
    }

    /**
     * Several paths call this (the permission result, the version check, the forbidden-app check,
     * and error handling). It goes on only once checkAppsDone is set, the version check has
     * answered and location is granted. Until then it falls through to checkIfAppShouldExit, which
     * does nothing before the location permission has been asked.
     */
    private fun showMainActivity() {
        Log.d(TAG, " && checkAppsDone: $checkAppsDone")
        if (checkAppsDone && isVersionChecked && isLocationPermissionGranted) {
            // Checked only after all gates hold, so the forbidden list has already been applied.
            if (!isSafeToRun) {
                showUnsafeDialog()
                return
            }
            Log.d(TAG, "fbToken: $firebaseToken")

            // Missing validated internet only shows a warning. deviceReady alone picks between
            // launching and the blocking alarm screen.
            val status = AppPrerequisites.getStatus(applicationContext)
            if (!status.internetValidated) {
                Toast.makeText(
                    applicationContext,
                    getString(R.string.internet_is_off),
                    Toast.LENGTH_SHORT
                ).show()
            }
            if (status.deviceReady) {
                launchTwa()
            } else {
                launchPrerequisiteAlarm()
            }
        } else {
            checkIfAppShouldExit()
        }
    }

    /** Shows the blocking prerequisite alarm screen. */
    private fun launchPrerequisiteAlarm() {
        // Skips when a launch is already under way.
        if (activityGoingToStart) return
        val intent = Intent(this, AlarmActivity::class.java)
        intent.putExtra("blocking", true)
        startActivityForResult(intent, PREREQUISITE_REQUEST)
    }

    /**
     * Set only by launchTwa and never reset here, so launchTwa goes on at most once per instance.
     */
    private var activityGoingToStart = false
    private val PREREQUISITE_REQUEST = 1003

    @Suppress("DEPRECATION")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // RESULT_OK from the alarm screen counts as prerequisites met and launches without
        // rerunning the checks. Any other result leaves the splash as it is.
        if (requestCode == PREREQUISITE_REQUEST && resultCode == RESULT_OK) {
            launchTwa()
        } else if (requestCode == ApkUpdateHelper.REQUEST_INSTALL_PERMISSION) {
            ApkUpdateHelper.onInstallPermissionResult(this)
        }
    }

    private fun launchTwa() {
        // Several checks may find the start ready; only the first goes on.
        if (activityGoingToStart) return
        activityGoingToStart = true
        // A logged-in driver gets the location service started before the main screen opens. The
        // login path starts no service.
        if (userStoredData.isLoggedIn()) {
            LocationUpdateService.start(applicationContext)
            launchMainActivity()
        } else {
            launchLoginActivity()
        }
    }

    private fun launchLoginActivity() {
        val intent = Intent(this, LoginActivity::class.java)
        startActivity(intent)
        finish()
    }

    private fun launchMainActivity() {
        val intent = Intent(this, MainTaxiActivity::class.java)
        val gpsIdentity = userStoredData.getGpsIdentity()
        // The GPS identity is used when it is non-empty; otherwise the device ID is used. For
        // example, an empty gpsIdentity sends deviceID under the "firebaseToken" key.
        val identity = gpsIdentity.ifEmpty { deviceID }
        intent.putExtra("firebaseToken", identity)

        // The refresh is marked twice, once as the intent action and once as a boolean extra.
        if (wantsRefreshPwa()) {
            intent.action = ACTION_REFRESH_PWA
            intent.putExtra("extra_refresh_pwa", true)
        }

        // If MainTaxiActivity is already in the task, the activities above it are cleared and it
        // receives onNewIntent instead of a new instance. finish then removes the splash.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        startActivity(intent)
        finish()
    }

    /**
     * Any one of four sources triggers a refresh, including this splash's own incoming intent, so
     * a refresh request sent here is passed on. For example, needPwaRefresh left true from an
     * earlier run still refreshes even when the version is unchanged.
     */
    private fun wantsRefreshPwa(): Boolean {
        return pendingRefreshPwa || userStoredData.needPwaRefresh ||
            intent?.action == ACTION_REFRESH_PWA ||
            intent?.getBooleanExtra("extra_refresh_pwa", false) == true
    }

    companion object {
        const val ACTION_REFRESH_PWA = "com.sytario.taxidriver.action.REFRESH_PWA"
    }

    /**
     * With location already granted, it marks the permission as asked and then either requests
     * notifications or tries the start directly.
     */
    private fun checkLocationPermissionAndStartService() {
        if (isLocationPermissionGranted) {
            locationPermissionTV.visibility = View.GONE
            isLocationPermittedAsked = true
            if (needsPostNotificationsPermission()) {
                requestPostNotificationsIfNeeded()
            } else {
                showMainActivity()
            }
        } else {
            requestPermission(FINE_LOCATION_PERMISSION)
        }
    }

    /** Android 13+: the notification permission is needed as well as location. */
    private fun needsPostNotificationsPermission(): Boolean {
        // Below API 33 there is no runtime notification permission to ask for.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return false
        return ContextCompat.checkSelfPermission(
            this,
            Manifest.permission.POST_NOTIFICATIONS
        ) != PackageManager.PERMISSION_GRANTED
    }

    private fun requestPostNotificationsIfNeeded() {
        if (!needsPostNotificationsPermission()) {
            showMainActivity()
            return
        }
        // The request reuses FINE_LOCATION_PERMISSION, so the answer lands in the location branch.
        // Location is already granted there, so it goes straight to showMainActivity whatever the
        // notification answer is.
        ActivityCompat.requestPermissions(
            this,
            arrayOf(Manifest.permission.POST_NOTIFICATIONS),
            FINE_LOCATION_PERMISSION
        )
    }

    private fun requestActionManagePermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            startActivityForResult(
                Intent(
                    Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:com.sytario.taxidriver")
                ),
                ACTION_OVERLAY_PERMISSION
            )
    }

    /**
     * One system prompt asks for location, plus notifications on 33+. The request code tells the
     * first attempt from the second.
     */
    private fun requestPermission(requestCode: Int) {
        val permissions = mutableListOf(Manifest.permission.ACCESS_FINE_LOCATION)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            permissions.add(Manifest.permission.POST_NOTIFICATIONS)
        }
        ActivityCompat.requestPermissions(
            this,
            permissions.toTypedArray(),
            requestCode
        )
    }

    override fun onDestroy() {
        isActivityFinished = true
        super.onDestroy()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            // On the first answer, a grant tries the start and a denial goes to the final check.
            FINE_LOCATION_PERMISSION -> {
                isLocationPermittedAsked = true
                if (isLocationPermissionGranted) {
                    showMainActivity()
                } else {
                    finalCheckForLocationPermission()
                }
            }
            // The answer to the second request is final: showMainActivity goes on, or exits when
            // location is still denied.
            FINE_LOCATION_PERMISSION_AGAIN -> {
                isLocationPermittedAsked = true
                showMainActivity()
            }
        }
    }

    /**
     * True usually means the user denied once without blocking further prompts, so it asks once
     * more under the second code. False leads to showMainActivity, which exits through
     * checkIfAppShouldExit while location is still denied.
     */
    private fun finalCheckForLocationPermission() {
        if (ActivityCompat.shouldShowRequestPermissionRationale(
                this,
                Manifest.permission.ACCESS_FINE_LOCATION
            )
        ) {
            requestPermission(FINE_LOCATION_PERMISSION_AGAIN)
        } else {
            showMainActivity()
        }
    }

    private fun showLocationDialog() {
        if (isActivityFinished) return
        val builder = AlertDialog.Builder(this)
        builder.setTitle(getString(R.string.gps_or_is_off))
        builder.setMessage(R.string.please_turn_on_internet_and_gps)
        builder.setCancelable(false)
        builder.setPositiveButton(R.string.ok) { dialog, b -> startInit() }
        builder.show()
    }

    /**
     * Joins the appName of each entry whose exist is true, with each name followed by ", ". A null
     * list gives an empty string.
     */
    private val names: String
        private get() {
            var name = ""
            if (unsafeApps != null) {
                for (info in unsafeApps!!) {
                    if (info.exist) name += info.appName + ", "
                }
            }
            return name
        }

    /**
     * Not cancelable, and its only button finishes the activity, so a flagged app ends the start.
     */
    private fun showUnsafeDialog() {
        if (isActivityFinished) return
        val builder = AlertDialog.Builder(this)
        builder.setTitle(getString(R.string.unsafe_app))
        builder.setMessage(getString(R.string.to_run_app_uninstall_unsafe_apps, names))
        builder.setPositiveButton(R.string.ok) { dialog, which -> finish() }
        builder.setCancelable(false)
        builder.show()
    }

    private fun showPleaseInstallGooglePlay() {
        val builder = AlertDialog.Builder(this)
        builder.setTitle(getString(R.string.no_google_play))
        builder.setMessage(getString(R.string.please_install_google_play))
        builder.setPositiveButton(R.string.ok) { dialog, which -> }
        builder.setCancelable(false)
        builder.show()
    }
}
