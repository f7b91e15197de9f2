/*
 * These are the callbacks that TaxiOnPhoneInterface forwards web-page actions to.
 */
package com.sytario.taxidriver

interface TaxiCallInterface {
    fun onCancelCall()
    fun onResumeCall()
    fun onShowToast(text:String)
}
