/*
 * Like TripResult, but the result is an Int.
 */
package com.sytario.taxidriver.apis.models

data class TripUrlResult(
        val result: Int,
        val tripUrl: String
)
