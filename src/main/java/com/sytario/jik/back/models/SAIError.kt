/*
 * Error code and message, defaulting to zero and an empty string.
 */
package com.sytario.jik.back.models

data class SAIError(var code: Int = 0, var msg: String = "")
