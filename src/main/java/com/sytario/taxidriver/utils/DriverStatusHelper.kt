/*
 * Marks the driver as off duty on the server through blocking HTTP form posts. turnOff first
 * resolves a driver id, either from local storage or by looking it up with the stored GUID and
 * saving the result. It then posts the status change, sending the stored token as an api_key
 * header when one exists. Success is recorded locally; every failure path, thrown exceptions
 * included, returns false.
 */
package com.sytario.taxidriver.utils

import android.content.Context
import android.util.Log
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import java.util.concurrent.TimeUnit

/**
 * Updates the driver's status on the server.
 */
object DriverStatusHelper {
    private const val TAG = "DriverStatusHelper"
    private const val DRIVER_API_BASE = "https://driver-backend.example/api/Driver/"
    const val STATUS_OFF = 1005

    /**
     * The same client is shared by both requests, and each phase gives up after 5 seconds. That
     * bounds how long turnOff blocks its thread.
     */
    private val httpClient = OkHttpClient.Builder()
        .connectTimeout(5, TimeUnit.SECONDS)
        .readTimeout(5, TimeUnit.SECONDS)
        .writeTimeout(5, TimeUnit.SECONDS)
        .build()

    /**
     * Sends STATUS_OFF. Returns true on success. Must be called off the main thread.
     */
    fun turnOff(context: Context): Boolean {
        val appContext = context.applicationContext
        // Network errors from execute and JSON parse errors both end in the catch below, so they
        // return false instead of reaching the caller.
        return try {
            val driverId = resolveDriverId(appContext)
            if (driverId <= 0) {
                Log.w(TAG, "turnOff skipped: driverId unavailable")
                return false
            }
            val token = UserStoredData(appContext).serverToken
            val result = postUpdateStatus(driverId, STATUS_OFF, 0, token)
            // postUpdateStatus returns -1 for a non-2xx reply or a non-numeric body. So a body of
            // "0" counts as success, while "abc" or a 500 response fails.
            if (result >= 0) {
                UserStoredData(appContext).driverStatusCode = STATUS_OFF
                Log.d(TAG, "turnOff ok driverId=$driverId result=$result")
                true
            } else {
                Log.w(TAG, "turnOff failed driverId=$driverId result=$result")
                false
            }
        } catch (e: Exception) {
            Log.e(TAG, "turnOff error", e)
            false
        }
    }

    private fun resolveDriverId(context: Context): Int {
        val userData = UserStoredData(context)
        val cached = userData.driverId
        // A stored positive id avoids any network call.
        if (cached > 0) return cached

        val guid = userData.driverGuid
        // With no GUID there is nothing to look up, and 0 makes turnOff skip the update.
        if (guid.isEmpty()) return 0

        val fetched = fetchDriverIdByGuid(guid, userData.serverToken)
        // Only a positive id is stored, so a failed lookup is tried again on the next call.
        if (fetched > 0) userData.driverId = fetched
        return fetched
    }

    private fun fetchDriverIdByGuid(guid: String, token: String): Int {
        val formBody = FormBody.Builder().add("guid", guid).build()
        val requestBuilder = Request.Builder()
            .url(DRIVER_API_BASE + "GetInfoByGUID")
            .post(formBody)
        if (token.isNotEmpty()) {
            requestBuilder.header("api_key", token)
        }
        val request = requestBuilder.build()
        httpClient.newCall(request).execute().use { response ->
            if (!response.isSuccessful) return 0
            val body = response.body?.string().orEmpty()
            if (body.isEmpty()) return 0
            val json = JSONObject(body)
            // Expects a body such as {"info":{"id":42}}, which yields 42. A missing info object or
            // id yields 0.
            val info = json.optJSONObject("info") ?: return 0
            return info.optInt("id", 0)
        }
    }

    private fun postUpdateStatus(
        driverId: Int,
        status: Int,
        targetStationId: Int,
        token: String
    ): Int {
        val formBody = FormBody.Builder()
            .add("driverID", driverId.toString())
            .add("Status", status.toString())
            .add("targetStationID", targetStationId.toString())
            .build()
        val requestBuilder = Request.Builder()
            .url(DRIVER_API_BASE + "UpdateDriverStatus_New")
            .post(formBody)
        if (token.isNotEmpty()) {
            requestBuilder.header("api_key", token)
        }
        val request = requestBuilder.build()
        httpClient.newCall(request).execute().use { response ->
            if (!response.isSuccessful) return -1
            // Trimming lets a reply like " 7\n" parse as 7.
            val body = response.body?.string()?.trim().orEmpty()
            return body.toIntOrNull() ?: -1
        }
    }
}
