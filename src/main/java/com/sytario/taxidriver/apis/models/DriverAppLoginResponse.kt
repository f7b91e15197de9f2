/*
 * Gson model of a driver login reply; JSON keys that are absent stay null.
 */
package com.sytario.taxidriver.apis.models

import com.google.gson.annotations.SerializedName

data class DriverAppLoginResponse(
    @SerializedName("info") val info: DriverLoginInfo? = null,
    @SerializedName("car") val car: Any? = null,
    @SerializedName("errorCode") val errorCode: Int? = null,
    @SerializedName("tk") val tk: String? = null,
    @SerializedName("webEntryToken") val webEntryToken: String? = null,
)
