// Stand-in for the dispatch servers (HTTPS API and websocket), for the tests and the start command.
package dispatchstub

import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.random.Random
import okhttp3.Protocol
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import okio.Buffer
import org.json.JSONArray
import org.json.JSONObject

/**
 * Stand-in for the taxi app's dispatch servers, which can't be reached here: one small HTTPS and
 * websocket server on 127.0.0.1:443 for all the app's hosts (stubs/hosts maps their names to this
 * machine). It keeps its own drivers, versions, forbidden apps and trip offers, answers the app's
 * calls from them, keeps what the app sends over the socket, and makes the calls a dispatcher
 * would make (offers, notifications, config, exit, account checks).
 */
class DispatchServer {

    class Driver(
        val id: Int, val guid: String, val userName: String, val password: String,
        val mobile: String, val name: String,
        @Volatile var status: Int = 1005, @Volatile var station: Int = 0,
        @Volatile var priority: Int = 0, @Volatile var mande: Int = 0
    ) {
        @Volatile var token: String? = null
        @Volatile var lastFixAt = 0L
        val webEntryTokens = CopyOnWriteArrayList<String>()
    }

    class Offer(val requestGuid: String, val driver: Driver, val expiresAt: Long) {
        /** open, accepted, rejected, timeout, taken or cancelled */
        @Volatile var state = "open"
        val actions = CopyOnWriteArrayList<String>()
    }

    val drivers = CopyOnWriteArrayList(listOf(
        Driver(7, "5f1c2a7e-0007-4d1b-9a11-7a3c00000007", "driver7", "secret7", "09120000007", "رضا رانندگان",
            status = 1006, station = 12, priority = 3, mande = 150000)
    ))
    @Volatile var currentVersion = 101
    @Volatile var minimumVersion = 101
    @Volatile var webVersion = "1"
    val forbiddenPackages = CopyOnWriteArrayList<Pair<String, String>>()
    @Volatile var updateApk: ByteArray = emptyApk()

    /** The one-time codes sent, as the driver would read them, by mobile. */
    val otpSent = ConcurrentHashMap<String, String>()
    val offers = ConcurrentHashMap<String, Offer>()
    /** (guid, actionName) of each UserAction call. */
    val userActions = CopyOnWriteArrayList<Pair<String, String>>()
    val gpsFixes = CopyOnWriteArrayList<JSONObject>()
    val logLines = CopyOnWriteArrayList<JSONObject>()
    val driverInfos = CopyOnWriteArrayList<JSONObject>()
    private val sockets = ConcurrentHashMap<String, WebSocket>()
    val openSockets = CopyOnWriteArrayList<WebSocket>()
    private var nextNotificationId = 500

    /** How long a driver status update waits before its answer, as a loaded server would. */
    @Volatile var statusAnswerDelayMs = 0L

    /** Off, the socket keeps what the app sends without acknowledging it, as a stalled server would. */
    @Volatile var ackMessages = true

    private val server = MockWebServer()

    fun start(): DispatchServer {
        val tls = tls()
        server.useHttps(tls.sslSocketFactory(), false)
        server.protocols = listOf(Protocol.HTTP_1_1)
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = synchronized(this@DispatchServer) { answer(request) }
        }
        server.start(InetAddress.getByName("127.0.0.1"), 443)
        return this
    }

    fun shutdown() {
        dropConnections()
        server.shutdown()
    }

    /** Closes every app's socket, as a restarting server would. */
    fun dropConnections() = openSockets.forEach { it.close(1001, "server restarts") }

    fun driver(guid: String) = drivers.first { it.guid == guid }

    // ── what a dispatcher does ──────────────────────────────────────────

    /** Offers a trip to a driver over the socket; it is open for [ttlMs]. */
    fun offerTrip(guid: String, origin: String, destination: String, passenger: String, ttlMs: Long = 30_000): Offer {
        val driver = driver(guid)
        val offer = Offer(UUID.randomUUID().toString(), driver, System.currentTimeMillis() + ttlMs)
        offers[offer.requestGuid] = offer
        val format = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SS", Locale.US)
        val trip = JSONObject()
            .put("RequestGUID", offer.requestGuid)
            .put("TimeToLive", format.format(offer.expiresAt))
            .put("OriginAddr", origin).put("DestinationAddr", destination)
            .put("RequestComment", "").put("Amanati", "false").put("TotalServiceCount", "4")
            .put("Khadamat", "false").put("DarEkhtiar", "true")
            .put("SelectedStationID", driver.station.toString()).put("PassangerName", passenger)
            .put("TypeProposedCode", "1").put("TypeProposedTitle", "سفر عادی")
            .put("CreateDateTime", format.format(System.currentTimeMillis()))
        notify(guid, "", "سفر جدید", "$origin ← $destination", trip)
        return offer
    }

    fun sendWebTrip(guid: String, url: String, content: String, desc: String) = notify(guid, url, content, desc, null)

    fun sendNotification(guid: String, content: String, desc: String) = notify(guid, "", content, desc, null)

    /** Sends the app settings to every connected app. */
    fun pushConfig(socketLog: Boolean, gpsTime: Int, gpsDistance: Int, serverOffTime: Int) {
        val message = JSONObject().put("type", 20).put("data", JSONObject().put("log_socket", socketLog)
            .put("gps_log_time", gpsTime).put("gps_log_distance", gpsDistance).put("server_off_time", serverOffTime))
        openSockets.forEach { it.send(message.toString()) }
    }

    fun orderExit(guid: String) = push(guid, JSONObject().put("type", 11))

    fun invalidateAccount(guid: String) {
        driver(guid).token = null
        push(guid, JSONObject().put("type", 12))
    }

    fun markOfferTaken(requestGuid: String) { offers.getValue(requestGuid).state = "taken" }

    fun markOfferCancelled(requestGuid: String) { offers.getValue(requestGuid).state = "cancelled" }

    /** The dispatcher moves a driver (status, station, priority); the driver's app is told. */
    fun setStatus(guid: String, status: Int, station: Int, priority: Int) {
        val driver = driver(guid)
        driver.status = status
        driver.station = station
        driver.priority = priority
        pushSnapshot(driver)
    }

    fun isConnected(guid: String) = sockets.containsKey(guid)

    private fun notify(guid: String, url: String, content: String, desc: String, trip: JSONObject?): Boolean {
        val data = JSONObject().put("id", nextNotificationId++).put("type", if (trip != null) 2 else 1)
            .put("url", url).put("content", content).put("desc", desc).put("trip", trip ?: JSONObject.NULL)
        return push(guid, JSONObject().put("type", 1).put("data", data))
    }

    private fun push(guid: String, message: JSONObject): Boolean = sockets[guid]?.send(message.toString()) ?: false

    private fun pushSnapshot(driver: Driver) {
        val age = if (driver.lastFixAt == 0L) 0 else ((System.currentTimeMillis() - driver.lastFixAt) / 1000).toInt()
        push(driver.guid, JSONObject().put("type", 31).put("data", JSONObject()
            .put("status", driver.status).put("statusText", STATUS_TEXTS[driver.status] ?: "")
            .put("stationId", driver.station).put("priority", driver.priority)
            .put("mande", driver.mande).put("mandeString", "%,d ریال".format(Locale.US, driver.mande))
            .put("serverGpsAgeSec", age)))
    }

    // ── what the app calls ──────────────────────────────────────────────

    private fun answer(request: RecordedRequest): MockResponse {
        val url = request.requestUrl ?: return MockResponse().setResponseCode(400)
        val form = if (request.method == "POST") parseForm(request.body.readUtf8()) else emptyMap()
        val query = { name: String -> url.queryParameter(name).orEmpty() }
        val apiKey = request.getHeader("api_key")
        return when (url.encodedPath) {
            "/ws" -> MockResponse().withWebSocketUpgrade(SocketListener())
            "/CallCenter/CheckVersion" -> {
                val version = query("myVersion").toIntOrNull() ?: 0
                sai(JSONObject().put("updateNeed", version < currentVersion).put("forceUpdate", version < minimumVersion)
                    .put("linkUpdate", "https://taxi-dispatch.example/download/taxi-driver.apk").put("webVersion", webVersion))
            }
            "/CallCenter/GetForbiddenPackage" -> sai(JSONArray(forbiddenPackages.map {
                JSONObject().put("packageName", it.first).put("appName", it.second)
            }))
            "/CallCenter/SetProposedResult2" -> proposedResult(query("ProposedGUID"), query("ActionName"))
            "/CallCenter/UserAction" -> {
                userActions.add(query("guid") to query("actionName"))
                sai("ok")
            }
            "/download/taxi-driver.apk" -> MockResponse().setBody(Buffer().write(updateApk))
                .setHeader("Content-Type", "application/vnd.android.package-archive")
            "/api/Driver/DriverAppLogin" ->
                login(drivers.firstOrNull { it.userName == form["UserName"] && it.password == form["Password"] })
            "/api/Driver/RequestOtpByMobile" -> {
                val driver = drivers.firstOrNull { it.mobile == form["mobile"] }
                if (driver == null) {
                    json(JSONObject().put("success", false).put("errorCode", 1).put("message", "این شماره ثبت نشده است"))
                } else {
                    otpSent[driver.mobile] = Random.nextInt(10000, 100000).toString()
                    json(JSONObject().put("success", true).put("driverName", driver.name))
                }
            }
            "/api/Driver/VerifyOtpLogin" -> {
                val mobile = form["mobile"].orEmpty()
                val code = otpSent[mobile]
                val driver = drivers.firstOrNull { it.mobile == mobile }?.takeIf { code != null && code == form["otp"] }
                if (driver != null) otpSent.remove(mobile)
                login(driver)
            }
            "/api/Driver/IssueWebEntryToken" -> {
                val driver = drivers.firstOrNull { it.guid == form["gu"] }
                    ?: return MockResponse().setResponseCode(404)
                json(JSONObject().put("token", newWebEntryToken(driver)))
            }
            "/api/Driver/GetInfoByGUID" -> {
                val driver = drivers.firstOrNull { it.guid == form["guid"] && it.token != null && it.token == apiKey }
                    ?: return MockResponse().setResponseCode(401)
                json(JSONObject().put("info", JSONObject().put("id", driver.id).put("guid", driver.guid)))
            }
            "/api/Driver/UpdateDriverStatus_New" -> {
                val driver = drivers.firstOrNull { it.id.toString() == form["driverID"] && it.token != null && it.token == apiKey }
                    ?: return MockResponse().setResponseCode(401)
                driver.status = form["Status"]?.toIntOrNull() ?: return MockResponse().setResponseCode(400)
                driver.station = form["targetStationID"]?.toIntOrNull() ?: driver.station
                pushSnapshot(driver)
                MockResponse().setBody(driver.status.toString())
                    .setHeadersDelay(statusAnswerDelayMs, TimeUnit.MILLISECONDS)
            }
            else -> MockResponse().setResponseCode(404)
        }
    }

    private fun proposedResult(requestGuid: String, action: String): MockResponse {
        val offer = offers[requestGuid] ?: return MockResponse().setResponseCode(404)
        offer.actions.add(action)
        var tripUrl = ""
        val result = when {
            offer.state == "taken" -> "3"
            offer.state == "cancelled" -> "4"
            offer.state != "open" || System.currentTimeMillis() > offer.expiresAt -> "2"
            action == "1" -> {
                offer.state = "accepted"
                tripUrl = "https://taxi-dispatch.example/trip/${offer.requestGuid}"
                "1"
            }
            else -> {
                offer.state = if (action == "2") "rejected" else "timeout"
                "0"
            }
        }
        return sai(JSONObject().put("result", result).put("tripUrl", tripUrl))
    }

    private fun login(driver: Driver?): MockResponse {
        if (driver == null) return json(JSONObject().put("errorCode", 1))
        driver.token = UUID.randomUUID().toString()
        val info = JSONObject().put("id", driver.id).put("guid", driver.guid).put("fName", driver.name)
            .put("lName", "").put("mobile", driver.mobile).put("username", driver.userName)
        return json(JSONObject().put("info", info).put("errorCode", 0).put("tk", driver.token)
            .put("webEntryToken", newWebEntryToken(driver)))
    }

    private fun newWebEntryToken(driver: Driver): String =
        UUID.randomUUID().toString().also { driver.webEntryTokens.add(it) }

    private inner class SocketListener : WebSocketListener() {
        @Volatile private var driver: Driver? = null

        override fun onOpen(webSocket: WebSocket, response: Response) {
            openSockets.add(webSocket)
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            val message = JSONObject(text)
            val data = message.optJSONObject("data") ?: JSONObject()
            if (ackMessages && message.has("message_id")) {
                webSocket.send(JSONObject().put("type", 10).put("message_id", message.getInt("message_id")).toString())
            }
            when (message.getInt("type")) {
                1 -> {
                    driverInfos.add(data)
                    val known = drivers.firstOrNull { it.guid == data.optString("guid") && it.token != null && it.token == data.optString("token") }
                    if (known == null) {
                        webSocket.send(JSONObject().put("type", 12).toString())
                    } else {
                        driver = known
                        sockets[known.guid] = webSocket
                        pushSnapshot(known)
                    }
                }
                GPS_TYPE -> {
                    gpsFixes.add(data)
                    driver?.lastFixAt = System.currentTimeMillis()
                }
                20 -> logLines.add(data)
            }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(1000, null)
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = forget(webSocket)

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = forget(webSocket)

        private fun forget(webSocket: WebSocket) {
            openSockets.remove(webSocket)
            driver?.let { sockets.remove(it.guid, webSocket) }
        }
    }

    companion object {
        /** The socket type the app sends GPS fixes under. */
        const val GPS_TYPE = 3
        val HOSTS = listOf("taxi-dispatch.example", "taxi-api.example", "driver-api.example",
            "driver-backend.example", "socket.example", "taxi-socket.example")
        private val STATUS_TEXTS = mapOf(1005 to "خاموش", 1006 to "آزاد", 1007 to "در صف", 1008 to "در سفر")

        private fun sai(data: Any) = json(JSONObject().put("status", "ok")
            .put("err", JSONObject().put("code", 0).put("msg", "")).put("data", data))

        private fun json(body: JSONObject) = MockResponse().setBody(body.toString())
            .setHeader("Content-Type", "application/json; charset=utf-8")

        private fun parseForm(body: String): Map<String, String> = body.split('&').filter { it.contains('=') }
            .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8") }

        /** A zip holding only a manifest entry: what the update link serves unless a test sets another. */
        private fun emptyApk(): ByteArray = ByteArrayOutputStream().also { bytes ->
            ZipOutputStream(bytes).use { it.putNextEntry(ZipEntry("AndroidManifest.xml")); it.closeEntry() }
        }.toByteArray()

        private val identityFile = File("target/stub-server.p12")
        private val trustFile = File("target/stub-trust.p12")
        private val password = "changeit".toCharArray()

        /**
         * One certificate for all the hosts, kept in target/ so every server in this JVM and the
         * trust store the app's clients read agree; the JVM is pointed at that trust store.
         */
        @Synchronized
        private fun tls(): HandshakeCertificates {
            val identity = KeyStore.getInstance("PKCS12")
            if (identityFile.exists()) {
                identityFile.inputStream().use { identity.load(it, password) }
            } else {
                val held = HeldCertificate.Builder().commonName("dispatch stand-in")
                    .apply { HOSTS.forEach { addSubjectAlternativeName(it) } }.build()
                identity.load(null, null)
                identity.setKeyEntry("server", held.keyPair.private, password, arrayOf(held.certificate))
                identityFile.parentFile.mkdirs()
                identityFile.outputStream().use { identity.store(it, password) }
                val trust = KeyStore.getInstance("PKCS12").apply { load(null, null) }
                trust.setCertificateEntry("server", held.certificate)
                trustFile.outputStream().use { trust.store(it, password) }
            }
            System.setProperty("javax.net.ssl.trustStore", trustFile.absolutePath)
            System.setProperty("javax.net.ssl.trustStorePassword", String(password))
            System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
            val key = identity.getKey("server", password) as java.security.PrivateKey
            val cert = identity.getCertificate("server") as java.security.cert.X509Certificate
            val held = HeldCertificate(java.security.KeyPair(cert.publicKey, key), cert)
            return HandshakeCertificates.Builder().heldCertificate(held).build()
        }
    }
}
