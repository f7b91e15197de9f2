package com.sytario.taxidriver

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.core.app.NotificationManagerCompat

/**
 * Opened from a notification: clears it and shows its "content" URL in the main screen.
 */
class MainNotificationActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        NotificationManagerCompat.from(this).cancel(intent.getIntExtra("notificationID", -1))
        startActivity(Intent(this, MainTaxiActivity::class.java).apply {
            putExtra("url", intent.getStringExtra("content"))
        })
        finish()
    }
}
