/*
 * Registers broadcast receivers, passing the exported flag that API 33 and later require and
 * falling back to the two-argument call on older versions.
 */
package com.sytario.taxidriver.utils

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build

class Extensions

/**
 * From API 33 a runtime receiver must say whether other apps may send to it.
 */
fun registerReceiverCompat(
    context: Context,
    receiver: BroadcastReceiver,
    filter: IntentFilter,
    exported: Boolean
): Intent? =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        val flag = if (exported) Context.RECEIVER_EXPORTED else Context.RECEIVER_NOT_EXPORTED
        context.registerReceiver(receiver, filter, flag)
    } else {
        // Below API 33 the exported argument has no effect.
        context.registerReceiver(receiver, filter)
    }

/**
 * Both functions compile to static methods of one class with the same parameters, Context first,
 * so this one needs its own JVM name.
 */
@JvmName("registerReceiverCompatOn")
fun Context.registerReceiverCompat(
    receiver: BroadcastReceiver,
    filter: IntentFilter,
    exported: Boolean
): Intent? = registerReceiverCompat(this, receiver, filter, exported)
