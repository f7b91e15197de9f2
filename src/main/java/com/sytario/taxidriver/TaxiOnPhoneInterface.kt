/*
 * Exposes cancel, resume and showText to WebView JavaScript. It forwards them to onCancelCall,
 * onResumeCall and onShowToast of the given TaxiCallInterface.
 */
package com.sytario.taxidriver

import android.webkit.JavascriptInterface

class TaxiOnPhoneInterface (private val call: TaxiCallInterface) {


    @JavascriptInterface
    fun cancel(){
        call.onCancelCall()

    }
    @JavascriptInterface
    fun resume(){
        call.onResumeCall()

    }

    @JavascriptInterface
    fun showText(text:String){
        call.onShowToast(text)

    }

}
