/*
 * Maps the integer type field of server socket messages to named kinds, with Other for any
 * unmatched value.
 */
package com.sytario.taxidriver.apis

enum class WSMessageType(val value: Int) {
    Notification(1),
    AckConnected(10),
    AccountInvalid(12),
    Config(20),
    Other(2),
    CallExitOfMainUI(11),
    DriverStatusSnapshot(31);

    companion object {
        fun fromInt(value: Int) = WSMessageType.values().firstOrNull { it.value == value } ?: Other
    }
}
