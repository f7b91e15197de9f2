/*
 * Gson model of the driver details held under a login reply's info key.
 */
package com.sytario.taxidriver.apis.models

import com.google.gson.annotations.SerializedName

data class DriverLoginInfo(
    @SerializedName("id") val id: Int? = null,
    @SerializedName(value = "guid", alternate = ["GUID", "gUID"]) val guid: String? = null,
    @SerializedName("fName") val fName: String? = null,
    @SerializedName("lName") val lName: String? = null,
    @SerializedName("driverCode") val driverCode: String? = null,
    @SerializedName("mobile") val mobile: String? = null,
    @SerializedName("username") val username: String? = null,
)
