/*
 * Holds one notification's fields and builds them from either of two sources. The map constructor
 * is lenient: a missing id or type becomes -1, missing strings become empty, and a missing or
 * empty trip entry gives no trip. The JSON constructor is strict: any missing field except trip
 * throws JSONException, and a missing or null trip gives none.
 */
package com.sytario.taxidriver.services

import com.sytario.taxidriver.apis.models.TripInfoMode
import org.json.JSONException
import org.json.JSONObject

/**
 * Notification payload, built either from a string map or from a JSON object.
 * The trip part is optional.
 */
data class TaxiNotification(
    val id: Int,
    val type: Int,
    val url: String?,
    val content: String,
    val desc: String,
    val trip: TripInfoMode?
) {
    /**
     * A non-numeric id or type throws NumberFormatException from toInt, and a malformed trip
     * string throws JSONException from JSONObject.
     */
    @Throws(JSONException::class)
    constructor(json: Map<String, String>) : this(
        id = json["id"]?.toInt() ?: -1,
        type = json["type"]?.toInt() ?: -1,
        url = json["url"] ?: "",
        content = json["content"] ?: "",
        desc = json["desc"] ?: "",
        trip = json["trip"]?.let { if (it.isNotEmpty()) TripInfoMode(JSONObject(it)) else null }
    )

    @Throws(JSONException::class)
    constructor(json: JSONObject) : this(
        id = json.getInt("id"),
        type = json.getInt("type"),
        url = json.getString("url"),
        content = json.getString("content"),
        desc = json.getString("desc"),
        trip = if (json.isNull("trip")) null else TripInfoMode(json.getJSONObject("trip"))
    )
}
