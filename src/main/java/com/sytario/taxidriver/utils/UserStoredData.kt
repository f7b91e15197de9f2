/*
 * Persists the driver app's login session, device identity, tokens, driver status snapshot, last
 * GPS fix and assorted flags in one private SharedPreferences file. Each value is exposed as a
 * property or getter/setter pair that reads and writes a single key. The class keeps no copies of
 * its own, so every getter goes back to the preferences and sees the latest write. Most setters
 * use commit(), which writes to disk synchronously. The status snapshot, GPS send time and widget
 * flag use apply(), which updates memory at once and flushes later. clearSession() and
 * deleteUserData() are the two reset paths, and they differ in which keys survive.
 */
package com.sytario.taxidriver.utils

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import java.util.UUID

class UserStoredData(private val context: Context) {


    /**
     * Opened on first use rather than at construction, so creating the object touches no storage
     * until a value is read or written.
     */
    private val sharePreferences : SharedPreferences by lazy {
        context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE)
    }


    /**
     * Wipes every key in the file, including deviceId, so the next deviceID read generates and
     * stores a fresh UUID; clearSession instead keeps it.
     */
    fun deleteUserData() {
        val editor = sharePreferences.edit()
        editor.clear()
        editor.commit()
    }



    /**
     * Unlike the other string properties, this returns null rather than an empty string when no
     * URL has been stored.
     */
    var lastURL : String? get() {
        return sharePreferences.getString(LastURL, null)
    }
        set(lastUrl) {
            val editor = sharePreferences.edit()
            editor.putString("lastURL",lastUrl)
            editor.commit()
        }


    var firebaseToken : String get() {
        // A missing key yields an empty string; the elvis only satisfies the nullable return type
        // of getString.
        return sharePreferences.getString(USER_TOKEN, "")?:""
    }
        set(token) {
            val editor = sharePreferences.edit()
            editor.putString("userToken",token)
            editor.commit()
        }

    var prevFirebaseToken : String get() {
        return sharePreferences.getString(USER_LAST_TOKEN, "")?:""
    }
        set(token) {
            val editor = sharePreferences.edit()
            editor.putString("userLastToken",token)
            editor.commit()
        }



    var userName : String get() {
        return sharePreferences.getString(USER_NAME, "") ?: ""
    }
        set(pass) {
            val editor = sharePreferences.edit()
            editor.putString(USER_NAME,pass)
            editor.commit()
        }


    var userPassword : String get() {
        return sharePreferences.getString(USER_PASSWORD, "") ?: ""
    }
        set(pass) {
            val editor = sharePreferences.edit()
            editor.putString(USER_PASSWORD,pass)
            editor.commit()
        }


    var serverToken : String get() {
        return sharePreferences.getString(SERVER_TOKEN, "") ?: ""
    }
        set(serverToken) {
            val editor = sharePreferences.edit()
            editor.putString(SERVER_TOKEN,serverToken)
            editor.commit()
        }


    // ─── شناسه درایور + توکن ورود وب ───
    var driverGuid: String
        get() = sharePreferences.getString(DRIVER_GUID, "") ?: ""
        set(guid) {
            val editor = sharePreferences.edit()
            editor.putString(DRIVER_GUID, guid)
            editor.commit()
        }

    /**
     * Reads 0 when no id was stored, so 0 also stands for not set.
     */
    var driverId: Int
        get() = sharePreferences.getInt(DRIVER_ID, 0)
        set(id) {
            val editor = sharePreferences.edit()
            editor.putInt(DRIVER_ID, id)
            editor.commit()
        }

    var webEntryToken: String
        get() = sharePreferences.getString(WEB_ENTRY_TOKEN, "") ?: ""
        set(token) {
            val editor = sharePreferences.edit()
            editor.putString(WEB_ENTRY_TOKEN, token)
            editor.commit()
        }

    /**
     * Shares the DRIVER_STATUS key with saveDriverStatusSnapshot, so saving a snapshot also
     * changes this value; with nothing stored it falls back to DriverStatusHelper.STATUS_OFF.
     */
    var driverStatusCode: Int
        get() = sharePreferences.getInt(DRIVER_STATUS, DriverStatusHelper.STATUS_OFF)
        set(code) {
            val editor = sharePreferences.edit()
            editor.putInt(DRIVER_STATUS, code)
            editor.commit()
        }

    /** ذخیرهٔ تصویر وضعیت درایور همراه با زمان ذخیره */
    fun saveDriverStatusSnapshot(
        status: Int,
        statusText: String,
        stationId: Int,
        priority: Int,
        mande: Int,
        mandeString: String,
        serverGpsAgeSec: Int
    ) {
        // All fields go through one editor so they are applied together, and the snapshot time is
        // stamped here rather than passed in; apply() returns before the disk write finishes.
        sharePreferences.edit().apply {
            putInt(DRIVER_STATUS, status)
            putString(STATUS_TEXT, statusText)
            putInt(STATUS_STATION_ID, stationId)
            putInt(STATUS_PRIORITY, priority)
            putInt(STATUS_MANDE, mande)
            putString(STATUS_MANDE_STRING, mandeString)
            putInt(STATUS_SERVER_GPS_AGE_SEC, serverGpsAgeSec)
            putLong(STATUS_SNAPSHOT_TS, System.currentTimeMillis())
            apply()
        }
    }

    fun getDriverStatusText(): String = sharePreferences.getString(STATUS_TEXT, "") ?: ""
    fun getDriverStatusStationId(): Int = sharePreferences.getInt(STATUS_STATION_ID, 0)
    fun getDriverStatusPriority(): Int = sharePreferences.getInt(STATUS_PRIORITY, 0)
    fun getDriverStatusMande(): Int = sharePreferences.getInt(STATUS_MANDE, 0)
    fun getDriverStatusMandeString(): String = sharePreferences.getString(STATUS_MANDE_STRING, "") ?: ""
    fun getDriverStatusSnapshotTs(): Long = sharePreferences.getLong(STATUS_SNAPSHOT_TS, 0L)

    /**
     * A snapshot counts only when both a timestamp and non-empty status text exist, so one saved
     * with empty statusText, or removed by clearSession, reports false.
     */
    fun hasDriverStatusSnapshot(): Boolean =
        getDriverStatusSnapshotTs() > 0L && getDriverStatusText().isNotEmpty()

    /**
     * Defaults to now, but callers may pass their own timestamp; getLastGpsSendAt returns 0 until
     * the first call.
     */
    fun setLastGpsSendAt(ts: Long = System.currentTimeMillis()) {
        sharePreferences.edit().putLong(LAST_GPS_SEND_AT, ts).apply()
    }

    fun getLastGpsSendAt(): Long = sharePreferences.getLong(LAST_GPS_SEND_AT, 0L)

    fun setWidgetFrozen(frozen: Boolean) {
        sharePreferences.edit().putBoolean(WIDGET_FROZEN, frozen).apply()
    }

    fun isWidgetFrozen(): Boolean = sharePreferences.getBoolean(WIDGET_FROZEN, false)

    fun saveLastGps(lat: Double, lng: Double, bearing: Float, speed: Float) {
        sharePreferences.edit().apply {
            // SharedPreferences has no double type, so coordinates are kept as their decimal
            // string rather than losing precision through putFloat.
            putString(LAST_GPS_LAT, lat.toString())
            putString(LAST_GPS_LNG, lng.toString())
            putFloat(LAST_GPS_BEARING, bearing)
            putFloat(LAST_GPS_SPEED, speed)
            putLong(LAST_GPS_TS, System.currentTimeMillis())
            // commit() blocks until the write reaches disk, unlike the apply() used by the status
            // snapshot.
            commit()
        }
    }

    /** آخرین موقعیت به‌عنوان JSON رشته */
    fun getLastGpsJson(): String {
        // Returns an empty string, not JSON, when either coordinate is missing, as before the
        // first saveLastGps.
        val lat = sharePreferences.getString(LAST_GPS_LAT, null) ?: return ""
        val lng = sharePreferences.getString(LAST_GPS_LNG, null) ?: return ""
        val bearing = sharePreferences.getFloat(LAST_GPS_BEARING, 0f)
        val speed = sharePreferences.getFloat(LAST_GPS_SPEED, 0f)
        val ts = sharePreferences.getLong(LAST_GPS_TS, 0L)
        // The stored strings are spliced in unquoted as JSON numbers; e.g. lat "35.7", lng "51.4",
        // bearing 90.0, speed 12.5 and ts 1000 give
        // {"lat":35.7,"lng":51.4,"bearing":90.0,"speed":12.5,"ts":1000}.
        return """{"lat":$lat,"lng":$lng,"bearing":$bearing,"speed":$speed,"ts":$ts}"""
    }

    /**
     * Both the driver guid and the server token must be non-empty; either one blank, as after
     * clearSession, means logged out.
     */
    fun isLoggedIn(): Boolean = driverGuid.isNotEmpty() && serverToken.isNotEmpty()

    /** شناسهٔ GPS — فقط guid درایور — نه deviceID */
    fun getGpsIdentity(): String = driverGuid

    /**
     * Ends the login session in one synchronous commit. Credentials, tokens, the status snapshot
     * fields, the send time and the widget flag are removed, and GPS tracking is explicitly set to
     * false. deviceId, the Firebase tokens, the stored status code, the last GPS fix, VPN state
     * and the web and PWA flags stay in place.
     */
    fun clearSession() {
        sharePreferences.edit().apply {
            remove(DRIVER_GUID)
            remove(DRIVER_ID)
            remove(SERVER_TOKEN)
            remove(WEB_ENTRY_TOKEN)
            remove(USER_NAME)
            remove(USER_PASSWORD)
            putBoolean(GPS_TRACKING_ENABLED, false)
            remove(LastURL)
            remove(STATUS_TEXT)
            remove(STATUS_STATION_ID)
            remove(STATUS_PRIORITY)
            remove(STATUS_MANDE)
            remove(STATUS_MANDE_STRING)
            remove(STATUS_SERVER_GPS_AGE_SEC)
            remove(STATUS_SNAPSHOT_TS)
            remove(LAST_GPS_SEND_AT)
            remove(WIDGET_FROZEN)
            commit()
        }
    }

    /**
     * Generated lazily: a missing or empty stored id triggers setDeviceID, which stores a new UUID
     * and returns it, so the id stays stable across reads until deleteUserData or resetDeviceID.
     */
    val deviceID: String get() {
        return sharePreferences
            .getString(DEVICE_ID, "")
            .let {
                if (it.isNullOrEmpty()) setDeviceID() else it
            }
    }



    /**
     * Unconditionally replaces the stored id with a new UUID and logs it under TAG.
     */
    fun resetDeviceID() {
        Log.d(TAG,setDeviceID())
    }

    private fun setDeviceID() : String {
        val uuid = UUID.randomUUID().toString()
        val editor = sharePreferences.edit()
        editor.putString(DEVICE_ID, uuid)
        editor.commit()
        return uuid
    }


    fun setIsVPNOn(state: Boolean) {
        val editor = sharePreferences.edit()
        editor.putBoolean(VPN_STATE, state)
        editor.commit()
    }

    fun getIsVPNOn(): Boolean = sharePreferences.getBoolean(VPN_STATE, false)

    var isGpsTrackingEnabled: Boolean
        get() = sharePreferences.getBoolean(GPS_TRACKING_ENABLED, false)
        set(enabled) {
            sharePreferences.edit().putBoolean(GPS_TRACKING_ENABLED, enabled).commit()
        }

    var isBatteryOptimizationAsked: Boolean
        get() = sharePreferences.getBoolean(BATTERY_OPTIMIZATION_ASKED, false)
        set(asked) {
            sharePreferences.edit().putBoolean(BATTERY_OPTIMIZATION_ASKED, asked).commit()
        }

    /** نسخهٔ وب ذخیره‌شده */
    var webVersion: String
        get() = sharePreferences.getString(WEB_VERSION, "") ?: ""
        set(v) { sharePreferences.edit().putString(WEB_VERSION, v).commit() }

    /** پرچم نیاز به تازه‌سازی PWA */
    var needPwaRefresh: Boolean
        get() = sharePreferences.getBoolean(NEED_PWA_REFRESH, false)
        set(v) { sharePreferences.edit().putBoolean(NEED_PWA_REFRESH, v).commit() }

    /**
     * Preference keys; renaming one leaves values already stored under the old name unreadable.
     */
    companion object {
        const val PREFERENCE_NAME = "userPreferences"
        const val USER_TOKEN = "userToken"
        const val USER_LAST_TOKEN = "userLastToken"
        const val USER_NAME = "userName"
        const val USER_PASSWORD = "userPassword"
        const val SERVER_TOKEN = "serverToken"
        const val LastURL = "lastURL"
        const val TAG = "UserStoredData"

        const val VPN_STATE = "vpnState"
        const val DEVICE_ID = "deviceId"
        const val GPS_TRACKING_ENABLED = "gpsTrackingEnabled"
        const val BATTERY_OPTIMIZATION_ASKED = "batteryOptimizationAsked"
        const val WEB_VERSION = "webVersion"
        const val NEED_PWA_REFRESH = "needPwaRefresh"

        const val DRIVER_GUID = "driverGuid"
        const val DRIVER_ID = "driverId"
        const val WEB_ENTRY_TOKEN = "webEntryToken"
        const val LAST_GPS_LAT = "lastGpsLat"
        const val LAST_GPS_LNG = "lastGpsLng"
        const val LAST_GPS_BEARING = "lastGpsBearing"
        const val LAST_GPS_SPEED = "lastGpsSpeed"
        const val LAST_GPS_TS = "lastGpsTs"
        // driver status snapshot
        const val DRIVER_STATUS = "driverStatusCode"
        const val STATUS_TEXT = "driverStatusText"
        const val STATUS_STATION_ID = "driverStatusStationId"
        const val STATUS_PRIORITY = "driverStatusPriority"
        const val STATUS_MANDE = "driverStatusMande"
        const val STATUS_MANDE_STRING = "driverStatusMandeString"
        const val STATUS_SERVER_GPS_AGE_SEC = "driverStatusServerGpsAgeSec"
        const val STATUS_SNAPSHOT_TS = "driverStatusSnapshotTs"
        const val LAST_GPS_SEND_AT = "lastGpsSendAt"
        const val WIDGET_FROZEN = "widgetFrozen"
    }
}
