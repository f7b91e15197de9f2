/*
 * Holds one trip request as strings read from an org.json object. The secondary constructor copies
 * each key's text and stamps the moment of parsing as the receive time. The getters turn the three
 * date strings into Date values with the same pattern used for that stamp, and turn three flag
 * strings into booleans.
 */
package com.sytario.taxidriver.apis.models

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

import org.json.JSONException
import org.json.JSONObject

data class TripInfoMode(
        val _requestGUID: String?,
        val _timeToLive: String?,
        val _originAddress: String?,
        val _destinationAddress: String?,
        val _requestComment: String?,
        val _amanati: String?,
        val _totalServiceCount: String?,
        val _khadamat: String?,
        val _darEkhtiar: String?,
        val _selectedStationID: String?,
        val _passangerName: String?,
        val _typeProposedCode: String?,
        val _typeProposedTitle: String?,
        val _createDateTime: String?,
        val _receiveDateTime: String
) {


    // The receive time is the moment the JSON is parsed
    @Throws(JSONException::class)
    constructor(json: JSONObject) : this(
            json.get("RequestGUID").toString(),
            json.get("TimeToLive").toString(),
            json.get("OriginAddr").toString(),
            json.get("DestinationAddr").toString(),
            json.get("RequestComment").toString(),
            json.get("Amanati").toString(),
            if (json.has("TotalServiceCount")) json.get("TotalServiceCount").toString() else "3" ,
            json.get("Khadamat").toString(),
            json.get("DarEkhtiar").toString(),
            json.get("SelectedStationID").toString(),
            json.get("PassangerName").toString(),
            json.get("TypeProposedCode").toString(),
            json.get("TypeProposedTitle").toString(),
            json.get("CreateDateTime").toString(),
            SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SS", Locale.US).format(Calendar.getInstance().time)

    )

    /**
     * Parses with the same pattern as the receive stamp, so the server text must match it or parse
     * throws ParseException.
     */
    fun getCreateDateTime(): Date? {
        return SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SS", Locale.US).parse(_createDateTime)
    }
    @Throws(ParseException::class)
    fun getTimeToLive(): Date? {
        return SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SS", Locale.US).parse(_timeToLive)
    }

    @Throws(ParseException::class)
    fun getReceiveDateTime(): Date? {
        return SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SS", Locale.US).parse(_receiveDateTime)
    }


    fun getKhadamaty(): Boolean {
        // Only the exact text "false" gives false; "true", "1", "null" and a null field all give
        // true.
        return !_khadamat.equals("false")
    }

    fun getDarEkhtiar(): Boolean {
        return !_darEkhtiar.equals("false")
    }

    fun getAmanati(): Boolean {
        return !_amanati.equals("false")
    }
}
