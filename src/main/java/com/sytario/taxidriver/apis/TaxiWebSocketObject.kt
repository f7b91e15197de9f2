/*
 * Keeps one WebSocket connection to the taxi server open for the driver app and routes what the
 * server sends. Callers go through ensureConnected or initSocket, which build a client only when a
 * driver identity is stored and no connect is in flight. onOpen sends the device and token info,
 * while onClose and onError schedule backoff reconnects unless closeSocket set intentionalClose.
 * Each outgoing message gets a new ID and stays in messageSent until the server acks that ID, so
 * hasStaleUnacked and lastHealthyAt let outside checks decide when to call forceReconnect.
 * Incoming JSON is dispatched by its type to broadcasts, config, stored driver status and the
 * registered callbacks.
 */
package com.sytario.taxidriver.apis

import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.sytario.jik.back.models.WSMessage
import com.sytario.taxidriver.App
import com.sytario.taxidriver.BuildConfig
import com.sytario.taxidriver.R
import com.sytario.taxidriver.utils.UserStoredData
import com.sytario.taxidriver.widget.DriverStatusWidgetUpdater
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLParameters
import javax.net.ssl.SSLSocket
import kotlin.math.min
import kotlin.random.Random
import org.java_websocket.client.WebSocketClient
import org.java_websocket.handshake.ServerHandshake
import org.json.JSONObject
import java.net.Socket
import java.net.URI
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

object TaxiWebSocketObject {

    /**
     * Reconnect timers are posted on the main looper, so the scheduled ensureConnected runs on the
     * main thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Holds the pending reconnect so it can be removed; scheduleReconnect cancels any earlier one
     * before posting, so at most one is pending.
     */
    private var reconnectRunnable: Runnable? = null

    /**
     * Set by closeSocket and cleared by initSocket and forceReconnect; while true, onClose,
     * onError, scheduleReconnect and onNetworkAvailable do not reconnect.
     */
    internal var intentionalClose = false
    /**
     * Exponent for the backoff delay; reset to 0 on open, on network availability and on a forced
     * reconnect.
     */
    internal var reconnectAttempt = 0
    /**
     * True from createWebSocket until open, close, error or a failed connect; it stops
     * ensureConnected from starting a second client.
     */
    internal var connecting = false
    /**
     * forceReconnect ignores calls within 5 seconds of the last accepted one.
     */
    @Volatile private var lastForceReconnectAt = 0L

    /**
     * Updated on open, on each non-null message and on each ack; it starts at load time so a new
     * process does not look unhealthy at once.
     */
    @Volatile internal var lastHealthyAt: Long = System.currentTimeMillis()

    fun millisSinceLastHealthy(): Long =
        System.currentTimeMillis() - lastHealthyAt

    /**
     * True when any message still waiting for an ack was sent longer ago than the limit, e.g. one
     * sent 12 s ago against a 10 s limit; an empty map gives false.
     */
    fun hasStaleUnacked(serverOffTimeMs: Long): Boolean {
        val now = System.currentTimeMillis()
        return messageSent.values.any { now - it.timeStamp > serverOffTimeMs }
    }

    const val WEB_SOCKET_URL = "wss://socket.example/ws"

    @Volatile
    var onSocketOpened: (() -> Unit)? = null

    @Volatile
    var onSocketConnectionChanged: ((Boolean) -> Unit)? = null

    @Volatile
    var onAccountInvalid: (() -> Unit)? = null

    @Volatile
    var onDriverStatusSnapshot: (() -> Unit)? = null
    private var webSocketClient: WebSocketClient? = null
    const val TAG = "taxi socket"

    // Acks arrive on the socket's thread while other threads send and check.
    private var messageSent: ConcurrentHashMap<Int, WSMessage> = ConcurrentHashMap()
    /**
     * Source of message IDs; getAndIncrement gives every send its own ID for ack matching.
     */
    private val messageCounter = AtomicInteger()

    val isConnected: Boolean
        get() = webSocketClient?.isOpen == true

    fun toastToScreen(message: String) {
        Log.d(TAG, message)
    }

    private fun callExitOfMainUI() {
        broadcastOfSocketState(SocketMessagesTypes.CallJSExit)
    }

    /**
     * When closed it starts a connect and returns false without sending; the message is not
     * queued, so the caller must resend it. On success the message is recorded as awaiting an ack.
     */
    fun sendMessage(message: String, type: Int): Boolean {
        if (!isConnected) {
            ensureConnected("sendMessage-type-$type")
            return false
        }

        val wsMessage = WSMessage(type, message, messageCounter.getAndIncrement(), System.currentTimeMillis())
        return try {
            webSocketClient?.send(wsMessage.getMessageString())
            // Recorded only after send did not throw, so failed sends never count as unacked.
            messageSent[wsMessage.messageID] = wsMessage
            true
        } catch (e: Exception) {
            Log.e(TAG, "send failed: ${e.message}")
            ensureConnected("send-failed")
            false
        }
    }

    /**
     * Does nothing without a stored driver identity, since the server init message needs it; from
     * is used only for logging.
     */
    fun ensureConnected(from: String = "ensure") {
        if (getGpsIdentity().isEmpty()) {
            Log.d(TAG, "skip connect: no driverGuid ($from)")
            return
        }
        if (!isConnected && !connecting) {
            createWebSocket(URI(WEB_SOCKET_URL), from)
        }
    }

    /**
     * Clears intentionalClose so an earlier closeSocket no longer blocks reconnects; if the socket
     * is already open, onOpen will not run again, so the init info is sent here.
     */
    fun initSocket() {
        intentionalClose = false
        ensureConnected("initSocket")
        if (isConnected) {
            setFireBaseTokenAndSendInfo("initSocket-already-open")
        }
    }

    /**
     * Synchronized so two threads that both passed ensureConnected's check cannot both build
     * clients; the check is repeated inside the lock.
     */
    @Synchronized
    private fun createWebSocket(uri: URI, from: String) {
        if (connecting || isConnected) return
        connecting = true
        Log.d(TAG, "createWebSocket from=$from")

        try {
            // The old client is closed and dropped first; its later callbacks see it is no longer
            // current and do nothing.
            webSocketClient?.close()
        } catch (_: Exception) {}
        webSocketClient = null

        webSocketClient = object : WebSocketClient(uri) {
            override fun onOpen(handshakedata: ServerHandshake) {
                // Below API 24 the endpoint identification in onSetSSLParameters is skipped, so
                // the host name is checked here and the connection closed on a mismatch.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N && !isHostVerified(socket, uri.host)) {
                    Log.e(TAG, "host name mismatch for ${uri.host}")
                    close()
                    return
                }
                Log.d(TAG, "onOpen")
                // What an earlier connection left unacknowledged can never be acknowledged on this
                // one; kept, it would call for a reconnect on every check.
                messageSent.clear()
                connecting = false
                reconnectAttempt = 0
                cancelScheduledReconnect()
                lastHealthyAt = System.currentTimeMillis()
                setFireBaseTokenAndSendInfo("onOpen")
                onSocketConnectionChanged?.invoke(true)
                onSocketOpened?.invoke()
            }

            override fun onMessage(message: String?) {
                Log.d(TAG, "onMessage")
                if (message != null) {
                    lastHealthyAt = System.currentTimeMillis()
                    analyzeMessage(message)
                }
            }

            override fun onClose(code: Int, reason: String?, remote: Boolean) {
                Log.d(TAG, "onClose code=$code reason=$reason remote=$remote")
                // A client that is no longer the current one (replaced, or dropped by closeSocket or
                // a forced reconnect) leaves the state alone.
                if (webSocketClient !== this) return
                connecting = false
                onSocketConnectionChanged?.invoke(false)
                if (!intentionalClose) scheduleReconnect()
            }

            override fun onError(ex: Exception?) {
                Log.d(TAG, "onError ${ex?.message}")
                // A client that is no longer the current one (replaced, or dropped by closeSocket or
                // a forced reconnect) leaves the state alone.
                if (webSocketClient !== this) return
                connecting = false
                onSocketConnectionChanged?.invoke(false)
                if (!intentionalClose) scheduleReconnect()
            }

            // Endpoint identification needs API 24+; older devices verify the host name in onOpen
            override fun onSetSSLParameters(sslParameters: SSLParameters) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    super.onSetSSLParameters(sslParameters)
                }
            }
        }

        try {
            // connect starts the handshake on the library's own thread and returns; the outcome
            // arrives through the callbacks above.
            webSocketClient?.connect()
        } catch (e: Exception) {
            // A failure to even start connecting is handled like a close: the flag is cleared and
            // a retry scheduled.
            connecting = false
            Log.e(TAG, "connect failed: ${e.message}")
            scheduleReconnect()
        }
    }

    private fun isHostVerified(socket: Socket?, host: String?): Boolean {
        // A non-TLS socket or one without a session counts as not verified.
        val session = (socket as? SSLSocket)?.session ?: return false
        return HttpsURLConnection.getDefaultHostnameVerifier().verify(host, session)
    }

    internal fun scheduleReconnect() {
        if (intentionalClose || getGpsIdentity().isEmpty()) return
        cancelScheduledReconnect()
        // The delay doubles per attempt from 1 s and is capped at 30 s: attempts 0 to 5 give 1, 2,
        // 4, 8, 16 and 30 s, plus up to 0.5 s of jitter.
        val baseDelayMs = (1000L * (1 shl min(reconnectAttempt, 5))).coerceAtMost(30_000L)
        val jitterMs = Random.nextLong(0, 500)
        val delayMs = baseDelayMs + jitterMs
        reconnectAttempt++
        Log.d(TAG, "scheduleReconnect attempt=$reconnectAttempt delayMs=$delayMs")
        // The runnable clears its own reference first, so a later cancel does not try to remove a
        // task that already ran.
        reconnectRunnable = Runnable {
            reconnectRunnable = null
            ensureConnected("reconnect")
        }
        mainHandler.postDelayed(reconnectRunnable!!, delayMs)
    }

    internal fun cancelScheduledReconnect() {
        reconnectRunnable?.let { mainHandler.removeCallbacks(it) }
        reconnectRunnable = null
    }

    /**
     * A regained network restarts backoff at 1 s and connects at once instead of waiting out a
     * long scheduled delay.
     */
    fun onNetworkAvailable() {
        if (intentionalClose || getGpsIdentity().isEmpty()) return
        reconnectAttempt = 0
        cancelScheduledReconnect()
        if (!isConnected) ensureConnected("network-available")
    }

    /**
     * Drops the current client even if it still reports open and builds a new one; calls within 5
     * s of the last accepted one are ignored.
     */
    fun forceReconnect(reason: String) {
        val now = System.currentTimeMillis()
        if (now - lastForceReconnectAt < 5_000L) return
        lastForceReconnectAt = now
        Log.d(TAG, "forceReconnect: $reason")
        try {
            intentionalClose = false
            webSocketClient?.close()
        } catch (_: Exception) {}
        // Cleared before the old client's onClose arrives, so that callback is ignored and does
        // not schedule a second reconnect.
        webSocketClient = null
        connecting = false
        reconnectAttempt = 0
        cancelScheduledReconnect()
        ensureConnected("force-$reason")
    }

    /**
     * The socket stays closed until initSocket or forceReconnect clears intentionalClose.
     */
    fun closeSocket() {
        intentionalClose = true
        cancelScheduledReconnect()
        connecting = false
        try {
            webSocketClient?.close()
        } catch (_: Exception) {}
        webSocketClient = null
        // The dropped client's own onClose no longer reports, so the drop is reported here.
        onSocketConnectionChanged?.invoke(false)
    }

    /**
     * Sends only when the config enables socket logging; tag and message are JSON-quoted so quotes
     * in them cannot break the payload.
     */
    fun log(tag: String, message: String) {
        if (App.config.socketLog)
            sendMessage("{\"TAG\": ${JSONObject.quote(tag)}, \"desc\": ${JSONObject.quote(message)}}", 20)
    }

    /**
     * Any parse error or missing field is logged and the message dropped; unknown types map to
     * Other and are ignored.
     */
    internal fun analyzeMessage(message: String) {
        try {
            val json = JSONObject(message)
            val msgType = WSMessageType.fromInt(json.getInt("type"))
            when (msgType) {
                WSMessageType.Notification -> broadcastMessage(json.getString("data"))
                WSMessageType.AckConnected -> applyReceivedAck(json.getInt("message_id"))
                WSMessageType.Config -> App.setAppConfig(json.getString("data"))
                WSMessageType.CallExitOfMainUI -> callExitOfMainUI()
                // optJSONObject gives null when data is missing or not an object, and
                // applyDriverStatusSnapshot then returns without change.
                WSMessageType.DriverStatusSnapshot -> applyDriverStatusSnapshot(json.optJSONObject("data"))
                WSMessageType.AccountInvalid -> {
                    Log.w(TAG, "account invalid received from server")
                    onAccountInvalid?.invoke()
                }
                else -> {}
            }
        } catch (e: Exception) {
            Log.e(TAG, "$message: ${e.message}")
        }
    }

    private fun applyDriverStatusSnapshot(data: JSONObject?) {
        if (data == null) return
        try {
            // Missing fields fall back to 0 or an empty string.
            val mande = cleanJsonString(data.optString("mandeString", ""))
            val userData = UserStoredData(App.context)
            userData.saveDriverStatusSnapshot(
                data.optInt("status", 0),
                cleanJsonString(data.optString("statusText", "")),
                data.optInt("stationId", 0),
                data.optInt("priority", 0),
                data.optInt("mande", 0),
                mande,
                data.optInt("serverGpsAgeSec", 0)
            )
            try {
                // A failed widget update is swallowed so the snapshot callback still runs.
                DriverStatusWidgetUpdater.ON(App.context)
            } catch (_: Exception) {}
            onDriverStatusSnapshot?.invoke()
        } catch (e: Exception) {
            Log.e(TAG, "applyDriverStatusSnapshot: ${e.message}")
        }
    }

    private fun cleanJsonString(value: String?): String {
        // Blank values and the literal text null, in any case, are stored as empty.
        if (value.isNullOrBlank() || value.equals("null", ignoreCase = true)) return ""
        return value
    }

    private fun applyReceivedAck(messageID: Int) {
        // Removing an ID that is not present changes nothing; any ack still counts as proof of a
        // live link.
        messageSent.remove(messageID)
        lastHealthyAt = System.currentTimeMillis()
    }

    /**
     * Fills the data_for_socket_init string resource with identity, tokens, version and device
     * details and sends it as type 1; skipped without a driver identity.
     */
    internal fun setFireBaseTokenAndSendInfo(from: String) {
        val driverGuid = getGpsIdentity()
        if (driverGuid.isEmpty()) {
            Log.d(TAG, "skip socket init: no driverGuid")
            return
        }
        val customerInfo = App.context.getString(
            R.string.data_for_socket_init,
            driverGuid,
            getServerToken(),
            BuildConfig.VERSION_CODE,
            getFireBaseToken(),
            Build.VERSION.CODENAME,
            Build.VERSION.SDK_INT,
            Build.MODEL,
            Build.BRAND,
            Build.MANUFACTURER,
            Build.DISPLAY,
            Build.HARDWARE,
            from
        )
        // When the socket is closed this only starts a connect, and onOpen calls back here once
        // connected.
        sendMessage(customerInfo, 1)
    }

    private fun getGpsIdentity(): String =
        UserStoredData(App.context).getGpsIdentity()

    private fun getServerToken(): String =
        UserStoredData(App.context).serverToken

    private fun broadcastMessage(message: String) {
        Log.d(TAG, "broadcast $message")
        App.context.sendBroadcast(Intent().apply {
            action = "com.sytario.new_notification"
            putExtra("message", message)
        })
    }

    private fun broadcastOfSocketState(type: SocketMessagesTypes) {
        Log.d(TAG, "broadcast socket state ${type.value}")
        App.context.sendBroadcast(Intent().apply {
            action = "com.sytario.web_socket_state"
            putExtra("type", type.value)
        })
    }

    private fun getFireBaseToken(): String =
        UserStoredData(App.context).firebaseToken
}
