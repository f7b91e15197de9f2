/*
 * Pairs an integer type code with optional typed payload data.
 */
package com.sytario.jik.back.models

data class WSResponse<out T>(val type: Int, val data: T?) {
}
