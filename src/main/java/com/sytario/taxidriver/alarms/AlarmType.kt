/*
 * Gives each alarm kind a fixed integer code, and fromInt maps a code back, throwing
 * NoSuchElementException when none matches.
 */
package com.sytario.taxidriver.alarms

enum class AlarmType(private val value: Int) {
    Prerequisites(0),
    GPS(1),
    Internet(2),
    VPN(3);

    public fun getValue(): Int {
        return value
    }

    companion object {
        fun fromInt(value: Int): AlarmType = values().first { it.getValue() == value }
    }
}
