/*
 * Holds app settings for socket logging, GPS logging time and distance, and server-off time,
 * filled by Gson through the serialized names or from a JSONObject.
 */
package com.sytario.jik.back.models

import com.google.gson.annotations.SerializedName
import org.json.JSONObject

data class AppConfig(
    @SerializedName("log_socket") var socketLog: Boolean,
    @SerializedName("gps_log_time") var gpsIntervalTime:Int,
    @SerializedName("gps_log_distance") var gpsIntervalDistance:Int,
    @SerializedName("server_off_time") var serverOffTime:Int
) {
    /**
     * Reads with getBoolean and getInt, so a missing or mistyped key throws JSONException.
     */
    constructor(json : JSONObject) : this(
        json.getBoolean("log_socket"),
        json.getInt("gps_log_time"),
        json.getInt("gps_log_distance"),
        json.getInt("server_off_time")
    )
}
