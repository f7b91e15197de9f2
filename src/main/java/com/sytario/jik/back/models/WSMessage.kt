/*
 * Renders a socket message as JSON text; type and id become quoted strings, and message is
 * embedded unquoted, so it must already be valid JSON.
 */
package com.sytario.jik.back.models

data class WSMessage(val type: Int, val message: String, val messageID:Int, val timeStamp:Long) {
    fun getMessageString() : String{
        return "{\"type\": \"${type}\",\"message_id\": \"${messageID}\",\"data\" : ${message}}"
    }
}
