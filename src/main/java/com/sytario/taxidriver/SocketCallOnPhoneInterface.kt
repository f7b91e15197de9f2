/*
 * Exposes its methods to WebView JavaScript, forwarding each one to the SocketCallInterface it was
 * given. WebView invokes these methods on a background thread, not the main thread.
 */
package com.sytario.taxidriver

import android.webkit.JavascriptInterface

class SocketCallOnPhoneInterface (private val call: SocketCallInterface) {
    @JavascriptInterface
    fun startSocket(token:String) {
        call.startSocket(token)
    }
    @JavascriptInterface
    fun saveURL(url:String) {
        call.saveURL(url)
    }
    @JavascriptInterface
    fun logout() {
        call.logout()
    }
    @JavascriptInterface
    fun getLastGps(): String {
        return call.getLastGpsJson()
    }
    @JavascriptInterface
    fun setDriverStatus(code: Int) {
        call.setDriverStatus(code)
    }
}
