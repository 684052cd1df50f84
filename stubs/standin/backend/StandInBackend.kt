// Stand-in for the app's backend (a dispatch server that can't be had here): an in-process HTTP
// server (JDK HttpServer) on 127.0.0.1 that answers the app's calls (bootstrap, api, booking, Google and HERE place
// hosts) from state kept in memory, so what the app sends is what it later shows. The dispatcher's
// own decisions (a driver accepts, arrives, ...) are made by a run calling the public methods in
// Booking.kt, which write the steps into the Firebase Realtime Database stand-in.
package standin.backend

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import java.util.concurrent.atomic.AtomicLong
import javax.imageio.ImageIO

/**
 * Usage from a run:
 * ```
 * val backend = StandInBackend().start()
 * LMAPIConstants.BOOTSTRAP_HOST = backend.url            // the splash's getBootConfig reply hands out apiUrl = bookingUrl = backend.url
 * LMAPIConstants.BASE_URL_PLACE = backend.url + "/"
 * LMAPIConstants.HERE_AUTOSUGGEST_HOST = backend.url
 * LMAPIConstants.HERE_REVGEOCODE_HOST = backend.url
 * LMAPIConstants.HERE_GEOCODE_HOST = backend.url
 * LMAPIConstants.ADYEN_CSE_PUBLIC_KEY = backend.csePublicKey
 * // without the splash screen: LMUserAuthPreference.setBaseUrlApi(ctx, backend.url); setBaseUrlBooking(ctx, backend.url)
 * ...
 * val tripId = backend.driverAccepts()                   // after the app's request/build
 * backend.driverArrives(tripId); backend.tripStarts(tripId); backend.tripEnds(tripId)
 * backend.shutdown()
 * ```
 * All paths are served under url: "/api/<path>" (api, booking and bootstrap clients), the Google
 * paths ("/maps/api/...", "/distancematrix"), the HERE paths ("/v1/..."), and uploaded files
 * ("/files/<id>"), and the tutorial pictures ("/cdn/<name>", PNG). Every JSON reply is HTTP 200
 * with {statusCode, message, data}.
 */
class StandInBackend {

    private var server: HttpServer? = null
    private var pool: ExecutorService? = null
    internal val gson = Gson()
    private val ids = AtomicLong(1000)

    /** Base URL without a trailing slash, e.g. "http://127.0.0.1:41234". Valid after start(). */
    val url: String get() = "http://127.0.0.1:${server?.address?.port ?: 0}"

    /** Adyen client-side encryption key ("exponent|modulus", hex) whose private half this server holds. */
    val csePublicKey: String get() = cse.publicKey

    internal val cse = CseKeys()
    internal val accounts = Accounts(this)
    internal val booking = Booking(this)
    internal val places = Places(this)

    // ---- state shared by the areas ----
    internal val users = LinkedHashMap<String, JsonObject>()          // userId -> user (LMUserData keys)
    internal val sessions = HashMap<String, String>()                 // sessionId -> userId
    internal var lastUserId: String? = null                           // for calls that carry no sessionId
    internal val files = HashMap<String, Pair<String, ByteArray>>()   // fileId -> (content type, bytes)

    /** Every call the app made, in order: "METHOD path" and the body as received. */
    val calls: MutableList<Pair<String, String>> = java.util.Collections.synchronizedList(ArrayList())

    fun start(): StandInBackend {
        val s = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0)
        s.createContext("/") { ex -> serve(ex) }
        pool = Executors.newFixedThreadPool(4) { r -> Thread(r, "standin-backend").also { it.isDaemon = true } }
        s.executor = pool
        s.start()
        server = s
        return this
    }

    fun shutdown() {
        server?.stop(0)
        pool?.shutdownNow()
        server = null
    }

    private class Answer(val code: Int, val contentType: String, val bytes: ByteArray)

    private fun serve(ex: HttpExchange) {
        try {
            val a = try {
                val headers = ex.requestHeaders.entries.associate { (k, v) -> k.lowercase() to (v.firstOrNull() ?: "") }
                handle(ex.requestMethod, ex.requestURI.rawPath ?: "/", ex.requestURI.rawQuery,
                    headers["content-type"] ?: "", ex.requestBody.readBytes(), headers)
            } catch (e: Throwable) {
                e.printStackTrace()
                Answer(500, "text/plain", e.toString().toByteArray())
            }
            ex.responseHeaders.add("Content-Type", a.contentType)
            ex.sendResponseHeaders(a.code, if (a.bytes.isEmpty()) -1 else a.bytes.size.toLong())
            if (a.bytes.isNotEmpty()) ex.responseBody.use { it.write(a.bytes) }
        } finally {
            ex.close()
        }
    }

    // ---- for a run: the dispatcher's steps and a look at the state ----

    /** The OTP last issued for a mobile ("+<dial><digits>"), as the SMS would carry it. */
    @Synchronized fun otpFor(mobile: String): String? = accounts.normMobile(mobile)?.let { accounts.otps[it] }

    /**
     * Registers a user as userRegister would (for a run that starts logged in) and returns a copy
     * with id, sessionId, apiToken and firebaseToken. mobile is "+<dial><digits>".
     */
    @Synchronized fun registerUser(
        mobile: String, fName: String = "Test", lName: String = "Rider", email: String = "rider@example.org",
        countryCode: String = "+41",
    ): JsonObject {
        val body = jobj("mobile" to mobile, "fName" to fName, "lName" to lName, "email" to email, "title" to "Mr",
            "mobileCountryCode" to countryCode, "mobileExceptCode" to mobile.removePrefix(countryCode), "recievePromoAndOffers" to 1)
        val reply = accounts.handle(Call("POST", "userRegister", emptyMap(), body, emptyMap()))!!
        if (reply.int("statusCode") != 10000) throw IllegalStateException(reply.str("message"))
        return reply.getAsJsonObject("data").deepCopy()
    }

    /** Issues a new sessionId for the user (the old one then gets 30000), as a login would. */
    @Synchronized fun login(userId: String): String = newSession(userId)

    /** The id of the user registered with this mobile, or null. */
    @Synchronized fun userIdOf(mobile: String): String? = accounts.userByMobile(mobile)?.str("id")

    /** A copy of the stored user (LMUserData keys plus the stand-in's "_" keys). */
    @Synchronized fun user(userId: String): JsonObject? = users[userId]?.deepCopy()

    @Synchronized fun trip(tripId: String): JsonObject? = booking.trip(tripId)?.deepCopy()

    val lastRequestId: String? @Synchronized get() = booking.lastRequestId

    @Synchronized fun tripOf(requestId: String?): String? = booking.tripOf(requestId)

    fun driverAccepts(requestId: String? = lastRequestId, driverId: String? = null): String = booking.driverAccepts(requestId, driverId)
    /** The driver enters a toll paid on the trip: its fare and the receipt photos (links), as the trip's actualFare.toll. */
    @Synchronized fun tollOnTrip(tripId: String, fare: Double, imageUrls: List<String>) {
        val af = booking.trip(tripId)?.obj("fare")?.obj("actualFare") ?: throw IllegalArgumentException("no ended trip $tripId")
        af.add("toll", jobj("fare" to money(fare), "expired" to false,
            "images" to jarr(imageUrls.map { jobj("id" to newId("toll"), "image" to it, "type" to "toll") })))
    }

    /** Moves a trip's booking time the given minutes into the past (the app's tip window counts from it). */
    @Synchronized fun bookedMinutesAgo(tripId: String, minutes: Int) {
        val t = booking.trip(tripId) ?: throw IllegalArgumentException("no trip $tripId")
        t.addProperty("bookingTime", SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date(System.currentTimeMillis() - minutes * 60_000L)))
    }

    fun allDriversReject(requestId: String? = lastRequestId) = booking.allDriversReject(requestId)
    fun driverArrives(tripId: String) = booking.driverArrives(tripId)
    fun tripStarts(tripId: String) = booking.tripStarts(tripId)
    fun tripEnds(tripId: String) = booking.tripEnds(tripId)
    fun driverCancels(tripId: String, fee: Double = 0.0) = booking.driverCancels(tripId, fee)
    fun driverAnswersDestinationChange(tripId: String, accept: Boolean) = booking.driverAnswersDestinationChange(tripId, accept)
    fun driverMoves(driverId: String, lat: Double, lng: Double) = booking.driverMoves(driverId, lat, lng)
    fun cashPaymentFails(tripId: String) = booking.cashPaymentFails(tripId)
    fun setPendingAmount(userId: String, amount: Double) = booking.setPendingAmount(userId, amount)

    /** How many drivers a search finds near the pick-up (0: every search answers "no vehicle"). */
    var driversNearby: Int
        @Synchronized get() = booking.driversNearby
        @Synchronized set(v) { booking.driversNearby = v }

    @Synchronized fun addPlace(p: Place) { places.known.add(p) }

    /** Recorded side effects, as JSON copies. */
    @Synchronized fun issues(): List<JsonObject> = accounts.issues.map { it.deepCopy() }
    @Synchronized fun lostItems(): List<JsonObject> = booking.lostItems.map { it.deepCopy() }
    @Synchronized fun receiptEmails(): List<JsonObject> = booking.receiptEmails.map { it.deepCopy() }
    @Synchronized fun tripReports(): List<JsonObject> = booking.tripReports.map { it.deepCopy() }
    @Synchronized fun cards(userId: String): List<JsonObject> = accounts.cards[userId].orEmpty().map { it.deepCopy() }
    @Synchronized fun notifications(userId: String): List<JsonObject> = accounts.notifications[userId].orEmpty().map { it.deepCopy() }

    internal fun newId(prefix: String): String = prefix + ids.incrementAndGet()

    internal fun now(): String = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date())

    // ---- request handling ----

    internal class Call(
        val method: String,
        val path: String,
        val query: Map<String, String>,
        val body: JsonObject,
        val parts: Map<String, Part>,
        /** Request headers, names in lower case (the app's interceptor sends language, api_token, deviceType). */
        val headers: Map<String, String> = emptyMap(),
    ) {
        /** The user of the call: from sessionId when the body has one, else the last active user. */
        var userId: String? = null
    }

    internal class Part(val contentType: String?, val fileName: String?, val bytes: ByteArray) {
        val text: String get() = String(bytes, Charsets.UTF_8)
    }

    /** Thrown by handlers to answer with a status code other than 10000. */
    internal class Reply(val code: Int, message: String, val data: JsonElement? = null) : Exception(message)

    @Synchronized
    private fun handle(method: String, rawPath: String, rawQuery: String?, contentType: String, bodyBytes: ByteArray, headers: Map<String, String>): Answer {
        val bodyText = String(bodyBytes, Charsets.UTF_8)
        calls.add("$method $rawPath" to bodyText)
        val query = HashMap<String, String>()
        for (kv in (rawQuery ?: "").split("&")) {
            if (kv.isEmpty()) continue
            val i = kv.indexOf('=')
            val k = URLDecoder.decode(if (i < 0) kv else kv.substring(0, i), "UTF-8")
            query[k] = if (i < 0) "" else URLDecoder.decode(kv.substring(i + 1), "UTF-8")
        }

        if (rawPath.startsWith("/cdn/")) return tutorialPicture(rawPath.removePrefix("/cdn/"))
        if (rawPath.startsWith("/files/")) {
            val f = files[rawPath.removePrefix("/files/")] ?: return Answer(404, "text/plain", ByteArray(0))
            return Answer(200, f.first, f.second)
        }

        var body = JsonObject()
        var parts: Map<String, Part> = emptyMap()
        if (contentType.startsWith("multipart/")) {
            parts = parseMultipart(contentType, bodyBytes)
            for ((k, p) in parts) if (p.fileName == null) body.addProperty(k, p.text)
        } else if (bodyText.isNotBlank()) {
            try {
                val e = JsonParser().parse(bodyText)
                if (e.isJsonObject) body = e.asJsonObject
            } catch (e: Exception) {
            }
        }

        val path = rawPath.removePrefix("/api/").removePrefix("/")
        val call = Call(method, path, query, body, parts, headers)
        val reply: JsonObject = try {
            // Place hosts answer in their own formats.
            places.handle(call)?.let { return json(it) }
            resolveUser(call)
            val data = accounts.handle(call) ?: booking.handle(call)
                ?: throw Reply(20000, "Unknown call $path")
            if (data is JsonObject && data.has("statusCode") && data.has("message")) data
            else ok(if (data === NO_DATA) null else data)
        } catch (r: Reply) {
            val o = JsonObject()
            o.addProperty("statusCode", r.code)
            o.addProperty("message", r.message)
            if (r.data != null) o.add("data", r.data)
            o
        } catch (e: Exception) {
            e.printStackTrace()
            val o = JsonObject()
            o.addProperty("statusCode", 20000)
            o.addProperty("message", "Stand-in error: $e")
            o
        }
        return json(reply)
    }

    /**
     * A tutorial page's picture ("rider_<lang>_tutorials<n>" under the bootstrap's cdnUrl): one solid
     * rectangle in the colour of the app's placeholder drawable on_board_<n>.
     */
    private fun tutorialPicture(name: String): Answer {
        val page = Regex("rider_[a-z]{2}_tutorials([1-6])").matchEntire(name)?.groupValues?.get(1)?.toInt()
            ?: return Answer(404, "text/plain", ByteArray(0))
        val image = BufferedImage(360, 640, BufferedImage.TYPE_INT_RGB)
        image.createGraphics().apply { color = Color(PAGE_COLOURS[page - 1]); fillRect(0, 0, 360, 640); dispose() }
        val png = ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }
        return Answer(200, "image/png", png.toByteArray())
    }

    private fun json(o: JsonElement) = Answer(200, "application/json; charset=utf-8", o.toString().toByteArray(Charsets.UTF_8))

    internal fun ok(data: JsonElement?, message: String = "Success"): JsonObject {
        val o = JsonObject()
        o.addProperty("statusCode", 10000)
        o.addProperty("message", message)
        if (data != null) o.add("data", data)
        return o
    }

    /** A handler's reply with a message and no data. */
    internal fun done(message: String): JsonObject = ok(null, message)

    private fun resolveUser(call: Call) {
        val sid = call.body.str("sessionId")
        if (call.path in OPEN_PATHS) {
            // Calls made before login: a stale sessionId here is no reason to log out.
            call.userId = sid?.let { sessions[it] } ?: lastUserId?.takeIf { users.containsKey(it) }
            return
        }
        if (sid != null) {
            val uid = sessions[sid] ?: throw Reply(30000, "Your session has expired. Please log in again.")
            call.userId = uid
            lastUserId = uid
        } else {
            call.userId = lastUserId?.takeIf { users.containsKey(it) }
        }
    }

    /** The caller's user, or 30000 when there is none. */
    internal fun me(call: Call): JsonObject =
        call.userId?.let { users[it] } ?: throw Reply(30000, "Your session has expired. Please log in again.")

    internal fun newSession(userId: String): String {
        sessions.entries.removeIf { it.value == userId }
        val sid = UUID.randomUUID().toString().replace("-", "")
        sessions[sid] = userId
        users[userId]?.addProperty("sessionId", sid)
        lastUserId = userId
        firebaseSet("userSession/$userId", sid)
        return sid
    }

    /** Ends every session of a user; a later call with its old sessionId gets 30000. */
    fun expireSessions(userId: String) {
        sessions.entries.removeIf { it.value == userId }
        if (lastUserId == userId) lastUserId = null
    }

    internal fun storeFile(part: Part?): Pair<String, String> {
        val id = newId("f")
        files[id] = (part?.contentType ?: "application/octet-stream") to (part?.bytes ?: ByteArray(0))
        return id to "$url/files/$id"
    }

    // ---- Firebase stand-in (public API only) ----

    internal fun firebaseSet(path: String, value: Any?) {
        try {
            val ref = com.google.firebase.database.FirebaseDatabase.getInstance().reference.child(path)
            if (value == null) ref.removeValue() else ref.setValue(value)
        } catch (e: Throwable) {
            System.err.println("stand-in backend: Firebase write $path failed: $e")
        }
    }

    // ---- multipart ----

    private fun parseMultipart(contentType: String, bytes: ByteArray): Map<String, Part> {
        val boundary = Regex("boundary=\"?([^\";]+)\"?").find(contentType)?.groupValues?.get(1) ?: return emptyMap()
        val s = String(bytes, Charsets.ISO_8859_1)
        val out = LinkedHashMap<String, Part>()
        for (chunk in s.split("--$boundary")) {
            val sep = chunk.indexOf("\r\n\r\n")
            if (sep < 0) continue
            val head = chunk.substring(0, sep)
            var content = chunk.substring(sep + 4)
            if (content.endsWith("\r\n")) content = content.substring(0, content.length - 2)
            val name = Regex("name=\"([^\"]*)\"").find(head)?.groupValues?.get(1) ?: continue
            val fileName = Regex("filename=\"([^\"]*)\"").find(head)?.groupValues?.get(1)
            val ct = Regex("(?i)content-type:\\s*([^\\r\\n]+)").find(head)?.groupValues?.get(1)
            out[name] = Part(ct, fileName, content.toByteArray(Charsets.ISO_8859_1))
        }
        return out
    }

    companion object {
        /** The colours of src/main/res/drawable/on_board_1 … on_board_6. */
        private val PAGE_COLOURS = intArrayOf(0x1B2A41, 0x2F5D8A, 0x2E9E5B, 0xE0A526, 0xE07B1A, 0x8E24AA)

        private val OPEN_PATHS = setOf("getBootConfig", "createOTP", "validateOTP", "userRegister", "versionCheck")

        /** Returned by a handler for a 10000 reply without data. */
        internal val NO_DATA: JsonElement = JsonNull.INSTANCE
    }
}

// ---- small JSON helpers ----

internal fun JsonObject.str(k: String): String? {
    val e = get(k) ?: return null
    if (e.isJsonNull) return null
    return if (e.isJsonPrimitive) e.asString else e.toString()
}

internal fun JsonObject.num(k: String): Double? {
    val e = get(k) ?: return null
    return try {
        if (e.isJsonNull) null else e.asString.toDouble()
    } catch (x: Exception) {
        null
    }
}

internal fun JsonObject.int(k: String): Int? = num(k)?.toInt()

internal fun JsonObject.obj(k: String): JsonObject? {
    val e = get(k) ?: return null
    if (e.isJsonObject) return e.asJsonObject
    if (e.isJsonPrimitive) try {
        val p = JsonParser().parse(e.asString)
        if (p.isJsonObject) return p.asJsonObject
    } catch (x: Exception) {
    }
    return null
}

internal fun JsonObject.arr(k: String): JsonArray {
    val e = get(k)
    return if (e != null && e.isJsonArray) e.asJsonArray else JsonArray()
}

internal fun jobj(vararg pairs: Pair<String, Any?>): JsonObject {
    val o = JsonObject()
    for ((k, v) in pairs) o.put(k, v)
    return o
}

internal fun JsonObject.put(k: String, v: Any?) {
    when (v) {
        null -> remove(k)
        is JsonElement -> add(k, v)
        is String -> addProperty(k, v)
        is Number -> addProperty(k, v)
        is Boolean -> addProperty(k, v)
        is Collection<*> -> add(k, JsonArray().also { a -> v.forEach { a.add(toJson(it)) } })
        else -> addProperty(k, v.toString())
    }
}

internal fun toJson(v: Any?): JsonElement = when (v) {
    null -> JsonNull.INSTANCE
    is JsonElement -> v
    is String -> JsonPrimitive(v)
    is Number -> JsonPrimitive(v)
    is Boolean -> JsonPrimitive(v)
    else -> JsonPrimitive(v.toString())
}

internal fun jarr(items: Iterable<Any?>): JsonArray = JsonArray().also { a -> items.forEach { a.add(toJson(it)) } }

/** A copy without the stand-in's own bookkeeping keys (those starting with "_"). */
internal fun JsonObject.public(): JsonObject {
    val o = JsonObject()
    for ((k, v) in entrySet()) if (!k.startsWith("_")) o.add(k, v)
    return o
}

internal fun money(v: Double): String = String.format(Locale.US, "%.2f", v)
