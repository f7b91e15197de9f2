/*
 * Maps socket message type codes to names; fromInt throws NoSuchElementException for unknown
 * codes.
 */
package com.sytario.taxidriver.apis

enum class SocketMessagesTypes(val value: Int) {
    NoSocket(20),
    HasSocket(21),
    CallJSExit(11);

    companion object {
        fun fromInt(value: Int) = values().first { it.value == value }
    }
}
