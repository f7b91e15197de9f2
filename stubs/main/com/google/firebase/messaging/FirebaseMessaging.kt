// Stand-in for Firebase Cloud Messaging: issues this install's push token; no push service behind it.
package com.google.firebase.messaging

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

/**
 * Stand-in for Firebase Cloud Messaging, whose push service can't be reached here: it has only
 * what SplashActivity calls, and issues this install's push token itself, as the service would.
 */
class FirebaseMessaging private constructor() {

    private val issuedToken: String = UUID.randomUUID().toString().replace("-", "")

    /** A completed task holding the token issued to this install. */
    val token: Task<String>
        get() = Tasks.forResult(issuedToken)

    companion object {
        private val instance = FirebaseMessaging()

        @JvmStatic
        fun getInstance(): FirebaseMessaging = instance
    }
}
