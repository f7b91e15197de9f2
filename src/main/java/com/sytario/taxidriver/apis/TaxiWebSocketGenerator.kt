/*
 * Creates a single TaxiWebSocket lazily and connects it on the first request, then returns that
 * same instance on every later call. Only the first call blocks while initSocket connects; later
 * calls just log.
 */
package com.sytario.taxidriver.apis

import android.content.Context

object TaxiWebSocketGenerator {

    private const val TAG = "TaxiWebSocketGenerator"
    private var taxiWebSocket: TaxiWebSocket? = null

    fun getTaxiWebSocket(appContext: Context): TaxiWebSocket {
        if (taxiWebSocket == null) {
            System.out.print("web socket init")
            TaxiWebSocket.toastToScreen("web socket init")
            // The stored instance lives as long as this object and keeps this context, so pass the
            // application context.
            taxiWebSocket = TaxiWebSocket(appContext)
            System.out.print("web socket created " + taxiWebSocket)
            taxiWebSocket?.initSocket()
            System.out.print("web socket initialised: " + taxiWebSocket)
            taxiWebSocket?.log(TAG, "web socket initialised:")
        } else {
            TaxiWebSocket.toastToScreen("singleton recalled")
            taxiWebSocket?.log(TAG, "singleton re called")
        }

        return taxiWebSocket!!
    }
}
