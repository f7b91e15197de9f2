/*
 * Holds the token that Gson reads from the "token" key.
 */
package com.sytario.taxidriver.apis.models

import com.google.gson.annotations.SerializedName

data class WebEntryTokenResponse(
        @SerializedName("token")
        val token: String? = null
)
