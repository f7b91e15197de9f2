/*
 * Gson model of the outcome of an OTP request.
 */
package com.sytario.taxidriver.apis.models

import com.google.gson.annotations.SerializedName

data class OtpRequestResult(
    @SerializedName("success") val success: Boolean = false,
    @SerializedName("errorCode") val errorCode: Int = 0,
    @SerializedName("message") val message: String? = null,
    @SerializedName("driverName") val driverName: String? = null,
)
