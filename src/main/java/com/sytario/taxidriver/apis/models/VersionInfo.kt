/*
 * Gson model for a version check that accepts either the camelCase or the capitalised key for each
 * field. The two helpers return the update link only for their own case.
 */
package com.sytario.taxidriver.apis.models

import com.google.gson.annotations.SerializedName

data class VersionInfo(
        @SerializedName(value = "updateNeed",alternate = ["UpdateNeed"]) var updateNeed: Boolean = false,//true: update
        @SerializedName(value = "forceUpdate", alternate = ["ForceUpdate"]) var forceUpdate: Boolean? = null,//true: forceUpdate
        @SerializedName(value = "linkUpdate",alternate = ["LinkUpdate"]) var linkUpdate: String? = null,
        @SerializedName(value = "webVersion",alternate = ["WebVersion"]) var webVersion: String? = null
) {


    /**
     * With updateNeed true and forceUpdate null, both helpers return null.
     */
    fun ifForceUpdate(): String? {
        if (updateNeed && forceUpdate == true) {
            return linkUpdate
        }
        return null
    }

    fun ifNeedUpdate(): String? {
        if (updateNeed && forceUpdate == false) {
            return linkUpdate
        }
        return null

    }
}
