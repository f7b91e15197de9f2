/*
 * Shows a screen with two device prerequisites, notification permission and location (permission
 * plus GPS service), and closes itself with RESULT_OK once a status reports the device ready. A
 * monitor created in onStart and stopped in onStop hands each status to applyStatus, which redraws
 * both cards and then checks for completion. A button tap either launches a runtime permission
 * request, whose callback asks the monitor to refresh, or opens a system settings screen. When
 * started with the blocking extra, back presses are ignored.
 */
package com.sytario.taxidriver.alarms

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.sytario.taxidriver.R
import com.sytario.taxidriver.utils.AppPrerequisiteMonitor
import com.sytario.taxidriver.utils.AppPrerequisites
import com.sytario.taxidriver.utils.PrerequisiteStatus

class AlarmActivity : AppCompatActivity() {
    private lateinit var notificationsStatusTV: TextView
    private lateinit var gpsStatusTV: TextView

    private lateinit var notificationsBT: Button
    private lateinit var gpsBT: Button

    private lateinit var notificationsLL: LinearLayout
    private lateinit var gpsLL: LinearLayout

    /**
     * Read from EXTRA_BLOCKING in onCreate; when true, onBackPressed returns without closing the
     * screen.
     */
    private var blocking: Boolean = false
    /**
     * Non-null only between onStart and onStop, so a permission result that arrives while stopped
     * is passed over by the safe calls.
     */
    private var prerequisiteMonitor: AppPrerequisiteMonitor? = null
    private lateinit var checkingPB: ProgressBar

    /**
     * Registered as a field initializer so registration happens before the activity starts. The
     * granted flag is ignored, and the monitor recomputes the whole status instead.
     */
    private val notificationPermissionLauncher: ActivityResultLauncher<String> =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) {
            prerequisiteMonitor?.refresh()
        }

    private val locationPermissionLauncher: ActivityResultLauncher<String> =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) {
            prerequisiteMonitor?.refresh()
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_alarm)
        blocking = intent.getBooleanExtra(EXTRA_BLOCKING, false)
        bindViews()
        wireButtons()
    }

    override fun onStart() {
        super.onStart()
        // A fresh monitor is built on each start, so status callbacks only run while the screen is
        // visible.
        prerequisiteMonitor =
            AppPrerequisiteMonitor(this) { status -> applyStatus(status) }.also { monitor ->
                monitor.start()
            }
    }

    override fun onStop() {
        prerequisiteMonitor?.stop()
        prerequisiteMonitor = null
        super.onStop()
    }

    override fun onBackPressed() {
        if (blocking) return
        super.onBackPressed()
    }

    private fun bindViews() {
        notificationsStatusTV = findViewById(R.id.aa_tv_notifications_status)
        gpsStatusTV = findViewById(R.id.aa_tv_gps_status)
        notificationsBT = findViewById(R.id.aa_bt_notifications)
        gpsBT = findViewById(R.id.aa_bt_gps)
        notificationsLL = findViewById(R.id.aa_ll_notifications)
        gpsLL = findViewById(R.id.aa_ll_gps)
        checkingPB = findViewById(R.id.aa_pb)
        // The layout also has internet and server rows, which this screen hides.
        findViewById<LinearLayout>(R.id.aa_ll_internet).visibility = View.GONE
        findViewById<LinearLayout>(R.id.aa_ll_server).visibility = View.GONE
    }

    private fun wireButtons() {
        notificationsBT.setOnClickListener {
            openNotificationSettings()
        }

        gpsBT.setOnClickListener {
            openLocationSettings()
        }
    }

    private fun applyStatus(status: PrerequisiteStatus) {
        checkingPB.visibility = View.VISIBLE
        updateCard(
            card = notificationsLL,
            statusView = notificationsStatusTV,
            actionButton = notificationsBT,
            isReady = status.notificationsAllowed,
            missingText = getString(R.string.notification_permission_missing),
            readyText = getString(R.string.notification_permission_ready),
        )
        updateCard(
            card = gpsLL,
            statusView = gpsStatusTV,
            actionButton = gpsBT,
            isReady = status.locationReady,
            missingText = when {
                // Permission is checked before the GPS switch. For example, with permission denied
                // and GPS off, the card shows the permission text, because the button must obtain
                // permission first.
                !status.locationPermissionGranted -> getString(R.string.location_permission_missing)
                !status.gpsEnabled -> getString(R.string.location_service_disabled)
                else -> getString(R.string.location_service_ready)
            },
            readyText = getString(R.string.location_service_ready)
        )

        checkingPB.visibility = View.GONE

        tryFinishIfReady(status)
    }

    private fun updateCard(
        card: LinearLayout,
        statusView: TextView,
        actionButton: Button,
        isReady: Boolean,
        missingText: String,
        readyText: String,
    ) {
        statusView.text = if (isReady) readyText else missingText
        statusView.setTextColor(
            ContextCompat.getColor(
                this,
                if (isReady) R.color.enabled else R.color.disabled,
            ),
        )
        actionButton.visibility = if (isReady) View.GONE else View.VISIBLE
        // A ready card is dimmed to 75% opacity with its button hidden, while a missing one stays
        // fully opaque with its button shown.
        card.alpha = if (isReady) 0.75f else 1f
    }

    /**
     * Finishing depends on deviceReady, not on the two card flags. When no status is passed, it is
     * read directly from AppPrerequisites.
     */
    private fun tryFinishIfReady(status: PrerequisiteStatus = AppPrerequisites.getStatus(this)) {
        if (status.deviceReady) {
            setResult(RESULT_OK)
            finish()
        }
    }

    private fun openNotificationSettings() {
        // On Android 13 and later, a missing POST_NOTIFICATIONS permission is requested at runtime
        // first. Settings open only once it is granted, or on older versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.POST_NOTIFICATIONS
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
            return
        }

        // The per-app notification settings screen is used from Android 8. Earlier versions fall
        // back to the app details page.
        val intent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS).apply {
                putExtra(Settings.EXTRA_APP_PACKAGE, packageName)
            }
        } else {
            Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                data = Uri.fromParts("package", packageName, null)
            }
        }
        startActivity(intent)
    }

    private fun openLocationSettings() {
        if (!AppPrerequisites.hasLocationPermission(this)) {
            // When the system says a rationale should be shown, the runtime prompt is launched
            // again. Otherwise the app details page opens, where the permission can be granted
            // manually.
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this,
                    Manifest.permission.ACCESS_FINE_LOCATION
                )
            ) {
                locationPermissionLauncher.launch(Manifest.permission.ACCESS_FINE_LOCATION)
            } else {
                startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                    data = Uri.fromParts("package", packageName, null)
                })
            }
            return
        }

        // With permission already held, the location service toggle screen is opened.
        startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
    }

    companion object {
        const val EXTRA_TYPE: String = "type"
        const val EXTRA_BLOCKING = "blocking"
    }
}
