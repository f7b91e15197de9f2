/*
 * Wraps optional typed data with a status and error; success holds only when the error code is
 * zero.
 */
package com.sytario.jik.back.models

data class SAIResponse<out T>(val status: String, val err: SAIError,  val data: T?){
    val success : Boolean
        get() = err.code == 0
}
