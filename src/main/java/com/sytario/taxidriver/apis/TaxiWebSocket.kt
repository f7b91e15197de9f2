/*
 * Holds one WebSocket connection to a fixed server URL and turns incoming JSON messages into app
 * broadcasts or configuration updates. initSocket, or sendMessage after the socket has closed,
 * creates the client and connects it, blocking for up to four seconds. Received text flows from
 * onMessage to analyzeMessage, which dispatches on the integer type field. Outgoing text goes
 * through sendMessage, and log sends diagnostics only when App.config.socketLog is set.
 */
package com.sytario.taxidriver.apis

import android.content.Context
import android.content.Intent
import android.util.Log
import com.sytario.taxidriver.App
import com.sytario.taxidriver.utils.UserStoredData
import java.net.URI
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLParameters
import org.java_websocket.client.WebSocketClient
import org.java_websocket.handshake.ServerHandshake
import org.json.JSONException
import org.json.JSONObject

class TaxiWebSocket(val context: Context) {
    private var webSocketClient: WebSocketClient? = null

    private fun createWebSocket(uri: URI) {
        webSocketClient = object : WebSocketClient(uri) {
            override fun onOpen(handshakedata: ServerHandshake?) {
                Log.d(TAG, "onOpen")
                log("TaxiWebSocket", "$deviceID is open")
            }

            override fun onMessage(message: String?) {
                Log.d(TAG, "onMessage")
                message?.let {
                    toastToScreen(it)
                    Log.d(TAG, "message is $it")
                    analyzeMessage(it)
                }
            }

            override fun onClose(code: Int, reason: String?, remote: Boolean) {
                Log.d(TAG, "onClose")
            }

            override fun onError(ex: Exception?) {
                Log.d(TAG, "onError")
            }

            override fun onSetSSLParameters(sslParameters: SSLParameters) {
                super.onSetSSLParameters(sslParameters)
            }
        }

        // Blocks the calling thread until the handshake completes or four seconds pass; the
        // boolean result is ignored, so callers check isOpen afterwards.
        webSocketClient?.connectBlocking(4, TimeUnit.SECONDS)
    }

    internal fun analyzeMessage(message: String) {
        // A message that is not JSON is dropped.
        val jsonObject = try { JSONObject(message) } catch (_: JSONException) { return }
        toastToScreen(message)
        try {
            // Expected shape is {"type": <int>, "data": "<text>"}; a missing field or a failing
            // type lookup throws into the empty catch below, so such messages are ignored.
            val messageType = WSMessageType.fromInt(jsonObject.getInt("type"))
            when (messageType) {
                WSMessageType.Notification -> {
                    val msg: String = jsonObject.getString("data")
                    broadcastMessage(msg)
                }
                WSMessageType.Config -> {
                    val msg: String = jsonObject.getString("data")
                    App.setAppConfig(msg)
                }
                else -> { }
            }
        } catch (_: Exception) { }
    }

    private fun broadcastMessage(message: String) {
        Log.d(TAG, "broadcast $message")
        val broadcastIntent = Intent()
        // Receivers must register for this exact action string and read the text from the
        // "message" extra.
        broadcastIntent.action = "com.sytario.new_notification"
        broadcastIntent.putExtra("message", message)
        context.sendBroadcast(broadcastIntent)
    }

    private fun setFireBaseTokenAndSendInfo(from: String) {
    }

    fun isConnected(): Boolean {
        return (webSocketClient != null && webSocketClient!!.isOpen)
    }

    fun initSocket() {
        val uri = URI(WEB_SOCKET_URL)
        createWebSocket(uri)

        if (webSocketClient != null && webSocketClient!!.isOpen) {
            setFireBaseTokenAndSendInfo("initSocket, webSocketClient: ${webSocketClient?.isOpen}, isConnected: ${isConnected()}")
        }
    }

    fun sendMessage(message: String) {
        // A closed client is replaced by a new one and connected again; when no client exists yet,
        // nothing is created and the send below is skipped.
        if (webSocketClient != null && !webSocketClient!!.isOpen)
            createWebSocket(URI(WEB_SOCKET_URL))

        toastToScreen(message)
        try {
            webSocketClient?.send(message)
        } catch (_: Exception) {
            // ignore
        }
    }

    fun closeSocket() {
        webSocketClient?.close()
    }

    /**
     * Each access builds a new UserStoredData and reads the stored value again.
     */
    private val deviceID: String
        get() {
            return UserStoredData(context).deviceID
        }

    private val fireBaseToken: String
        get() {
            return UserStoredData(context).firebaseToken
        }

    fun log(tag: String, message: String) {
        if (App.config.socketLog)
            // JSONObject.quote escapes both strings into JSON literals, so quotes or newlines in a
            // tag or message keep the frame valid JSON.
            sendMessage("{\"type\": 20,\"data\" : {\"TAG\": ${JSONObject.quote(tag)}, \"desc\": ${JSONObject.quote(message)}}}")
    }

    companion object {
        const val TAG = "taxi socket"
        const val WEB_SOCKET_URL = "wss://taxi-socket.example/ws"
        /**
         * Despite its name, this only writes to Logcat at debug level.
         */
        fun toastToScreen(message: String) {
            Log.d(TAG, message)
        }
    }
}
