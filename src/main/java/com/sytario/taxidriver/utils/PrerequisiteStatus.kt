package com.sytario.taxidriver.utils

/**
 * Device-level readiness prerequisites.
 */
data class PrerequisiteStatus(
    val notificationsAllowed: Boolean,
    val locationPermissionGranted: Boolean,
    val gpsEnabled: Boolean,
    val internetValidated: Boolean,
) {
    /**
     * False unless the permission is granted and GPS is on; deviceReady can be true while allReady
     * is false.
     */
    val locationReady: Boolean
        get() = locationPermissionGranted && gpsEnabled

    /** All four device prerequisites. */
    val allReady: Boolean
        get() = notificationsAllowed && locationReady && internetValidated

    /** Notifications + location only; internet is not included. */
    val deviceReady: Boolean
        get() = notificationsAllowed && locationReady
}
