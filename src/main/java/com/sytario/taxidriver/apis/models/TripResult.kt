/*
 * Pairs a result text with a trip URL; it has no logic.
 */
package com.sytario.taxidriver.apis.models

data class TripResult(
        val result: String,
        val tripUrl: String
)
