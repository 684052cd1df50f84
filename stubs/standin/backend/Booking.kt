// Stand-in for the app's backend (a dispatch server that can't be had here): drivers near the
// pick-up, fares from the straight-line route distance, ride requests, and the dispatcher's steps
// (a driver accepts, arrives, starts, ends with a receipt, or cancels). The steps are not taken on
// their own: a run calls the public methods below, and each writes what the real dispatcher would
// into the Firebase Realtime Database stand-in at the paths the app listens to. Trips a user rode
// are kept for history, details, receipts, ratings, tips, split fare, lost items and cancellations.
package standin.backend

import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import standin.backend.Accounts.Companion.CURRENCY
import standin.backend.StandInBackend.Reply
import java.util.Calendar
import kotlin.math.max
import kotlin.math.roundToLong

/**
 * Answers each app path that handle knows with a JSON reply, reports errors by throwing Reply, and
 * returns null for any other path; the dispatcher methods below handle leave the backend's state
 * and the database in the shape the app expects at each stage. Driver.busyWith holds the request
 * id and later the trip id, and search and build pass over any driver with busyWith set.
 * driverAccepts turns an open request into a trip in status 1 and frees the request's other
 * drivers. Through step, driverArrives, tripStarts and tripEnds each move the trip on only from
 * the status before, so they must run in that order (2, 3, 4), and status 4 frees the driver.
 * finishTrip sets status 5 and the cancellations set 6; the dispatcher methods lock on b.
 */
internal class Booking(private val b: StandInBackend) {

    class Driver(
        val id: String, val fName: String, val lName: String, val category: Int,
        val make: String, val model: String, val year: Int, val plate: String, val rating: Double,
    ) {
        var lat = 0.0
        var lng = 0.0
        var busyWith: String? = null // requestId or tripId
    }

    /** Vehicle categories: id -> (name, fare multiplier). */
    private val categories = mapOf(1 to ("Standard" to 1.0), 2 to ("Premium" to 1.6), 3 to ("Taxi" to 1.1), 4 to ("Van" to 1.4))

    val drivers = listOf(
        Driver("drv1", "Luca", "Meier", 1, "Toyota", "Prius", 2021, "ZH 101 001", 4.8),
        Driver("drv2", "Anna", "Keller", 1, "Skoda", "Octavia", 2020, "ZH 202 002", 4.6),
        Driver("drv3", "Marco", "Rossi", 2, "Mercedes-Benz", "E-Class", 2022, "ZH 303 003", 4.9),
        Driver("drv4", "Sara", "Weber", 2, "BMW", "5 Series", 2021, "ZH 404 004", 4.7),
        Driver("drv5", "Jonas", "Frei", 3, "Volkswagen", "Passat", 2019, "ZH 505 005", 4.5),
        Driver("drv6", "Nina", "Huber", 4, "Mercedes-Benz", "V-Class", 2020, "ZH 606 006", 4.8),
    )

    /** How many drivers a search finds near the pick-up (0 makes every search answer "no vehicle"). */
    var driversNearby = drivers.size

    val requests = LinkedHashMap<String, JsonObject>()
    val trips = LinkedHashMap<String, JsonObject>()
    var lastRequestId: String? = null
    val receiptEmails = mutableListOf<JsonObject>()
    val tripReports = mutableListOf<JsonObject>()
    val lostItems = mutableListOf<JsonObject>()
    val networkLogs = JsonArray()

    private fun ok(d: Any?, m: String = "Success") = b.ok(if (d == null) null else toJson(d), m)

    fun handle(c: StandInBackend.Call): JsonObject? {
        val q = c.body
        return when (c.path) {
            "request/v2/best/cars" -> ok(search(c, q, grouped = false), "Drivers found")
            "request/v2/best/drivers/all" -> ok(search(c, q, grouped = true), "Drivers found")
            "request/v2/driver/list" -> {
                val d = search(c, q, grouped = true)
                val all = JsonArray()
                d.obj("drivers")?.entrySet()?.forEach { (_, v) -> v.asJsonArray.forEach { all.add(it) } }
                d.add("drivers", all)
                ok(d, "Drivers found")
            }
            "request/build" -> build(c, q)
            "request/drivers/release" -> {
                // Shown drivers are not held by a search (only request/build holds them), so there is nothing to free.
                b.done("${q.arr("driversToRelease").size()} driver(s) released")
            }
            "user/cancel/request" -> {
                val u = b.me(c)
                val rid = q.str("requestId") ?: lastRequestId
                val r = requests[rid]?.takeIf { it.str("_userId") == u.str("id") } ?: throw Reply(20000, "Request not found")
                r.addProperty("_status", "cancelled")
                releaseDrivers(rid!!)
                b.firebaseSet("request/$rid/userCancellationAcceptance", 1L)
                b.firebaseSet("user/${u.str("id")}/request", null)
                b.done("Request cancelled")
            }
            "user/active/incentives" -> ok(jobj("hasIncentive" to false), "No active incentive")
            "user/zoneInfo" -> {
                val lat = q.num("latitude") ?: throw Reply(20000, "Location missing")
                val lng = q.num("longitude") ?: throw Reply(20000, "Location missing")
                val p = b.places.nearest(lat, lng)
                ok(jobj("zoneId" to 1, "latitude" to lat, "longitude" to lng, "cityName" to p?.city))
            }
            "getAirportDetails" -> {
                val lat = q.num("latitude") ?: throw Reply(20000, "Location missing")
                val lng = q.num("longitude") ?: throw Reply(20000, "Location missing")
                val ap = b.places.known.filter { it.airport }.firstOrNull { Places.km(lat, lng, it.lat, it.lng) < 3.0 }
                    ?: throw Reply(20000, "No preferred pick-up points here")
                ok(jobj("name" to ap.name, "regionDescription" to "Meet your driver at one of the exits",
                    "taxiImage" to "", "normalImage" to "",
                    "exits" to jarr((1..3).map { i ->
                        jobj("id" to "${ap.id}-exit$i", "name" to "${ap.name} Exit $i", "address" to ap.address, "city" to ap.city,
                            "countryCode" to ap.countryCode, "latitude" to ap.lat + 0.001 * i, "longitude" to ap.lng + 0.001 * i, "terminalName" to "Arrivals")
                    })))
            }
            "user/makeOnline" -> {
                val id = q.str("id") ?: c.userId
                if (id == null || !b.users.containsKey(id)) throw Reply(30000, "Your session has expired. Please log in again.")
                b.done("Online")
            }
            "user/add/network-log" -> {
                q.arr("logs").forEach { networkLogs.add(it) }
                b.done("Logged")
            }
            "trip/v2/user/eta/calibrated" -> {
                val ri = q.obj("routeInfo") ?: throw Reply(20000, "Route missing")
                val pts = routePoints(ri)
                if (pts.size < 2) throw Reply(20000, "Route missing")
                val m = routeKm(pts) * 1000
                val s = Places.seconds(m).toDouble()
                ok(jobj("durationSeconds" to s, "distanceMeters" to m, "distanceKM" to m / 1000, "durationMinutes" to s / 60))
            }

            // ---- during a trip ----
            "user/cancel/details" -> {
                val t = currentTrip(c) ?: throw Reply(20000, "No active trip")
                val price = if ((t.int("status") ?: 0) >= 2) CANCEL_FEE else 0.0
                ok(jobj("price" to price, "currency" to CURRENCY))
            }
            "user/cancelTrip" -> {
                val t = trip(q.str("tripId")) ?: throw Reply(20000, "Trip not found")
                val st = t.int("status") ?: 0
                if (st >= 3) throw Reply(20000, "The trip has already started")
                val amount = q.str("amount")?.toDoubleOrNull() ?: 0.0
                val fee = if (st >= 2) CANCEL_FEE else 0.0
                t.addProperty("status", 6)
                t.add("cancelFare", jobj("cancelTypeSlug" to if (st >= 2) "CancelAfterArrival" else "CancelBeforeArrival",
                    "finalFare" to money(fee), "time" to "0", "timeRate" to "0", "timeFare" to "0", "minFare" to money(fee),
                    "currency" to CURRENCY, "reducedToMininumTimeCharge" to false, "reducedToMininumFare" to false, "additionalCharge" to "0"))
                t.add("fare", jobj("actualFare" to fareObj(fee, 0.0, 0.0, tip = null), "estimatedFare" to t.obj("fare")?.get("estimatedFare")))
                if (max(fee, amount) > 0 && t.obj("payment")?.int("type") != 2) addPending(t.str("_userId"), max(fee, amount))
                val tid = t.str("id")!!
                drivers.firstOrNull { it.id == t.str("_driverId") }?.busyWith = null
                b.firebaseSet("trip/$tid/cancelStatus", 100L)
                b.firebaseSet("trip/$tid/status", 6L)
                // Emptied, not removed: the rider's node stays (the app reads an empty currentTrip as "no trip").
                b.firebaseSet("user/${t.str("_userId")}/currentTrip", "")
                b.done("Your trip has been cancelled")
            }
            "user/v1/changedestination/estimate" -> {
                val t = activeTrip(q.str("tripId"))
                val drop = q.obj("routeInfo")?.obj("dropOff") ?: throw Reply(20000, "New destination missing")
                if (drop.num("latitude") == null || drop.num("longitude") == null) throw Reply(20000, "New destination missing")
                val pts = listOfNotNull(t.obj("pickUp")) + t.arr("via").map { it.asJsonObject } + drop
                val km = routeKm(pts.map { it.num("latitude")!! to it.num("longitude")!! })
                val price = fare(km, Places.seconds(km * 1000), categoryOf(t))
                val id = b.newId("cd")
                t.add("_pendingDest", jobj("id" to id, "dropOff" to drop, "price" to price, "km" to km))
                ok(jobj("changeDestinationId" to id, "amount" to money(price), "currency" to CURRENCY, "totalPrice" to price,
                    "basePrice" to price, "minPrice" to price * 0.9, "maxPrice" to price * 1.1, "minimumPrice" to price * 0.9,
                    "maximumPrice" to price * 1.1, "tripDistance" to km, "distance" to km, "duration" to Places.seconds(km * 1000) / 60.0,
                    "timeInTraffic" to 0.0))
            }
            "user/v1/changedestination/confirm" -> {
                val t = activeTrip(q.str("tripId"))
                val p = t.obj("_pendingDest") ?: throw Reply(20000, "Please get an estimate first")
                if (p.str("id") != q.str("changeDestinationId")) throw Reply(20000, "The estimate has changed, please try again")
                p.addProperty("confirmed", true)
                writeDestinationRequest(t, 1)
                b.done("Your request has been sent to the driver")
            }
            "user/v1/create/changedestination/details" -> b.done("Done")
            "user/payfare/amount" -> {
                val u = b.me(c)
                val card = b.accounts.card(u, q.str("paymentId")) ?: throw Reply(20000, "Card not found")
                if (b.accounts.expired(card)) throw Reply(20000, "This card has expired")
                val due = u.num("_pendingAmount") ?: 0.0
                if (due <= 0) throw Reply(20000, "Nothing to pay")
                u.addProperty("_pendingAmount", 0.0)
                b.done("Payment of ${money(due)} $CURRENCY received")
            }
            "user/cashfail/accept" -> {
                val u = b.me(c)
                val card = b.accounts.card(u, q.str("paymentId")) ?: throw Reply(20000, "Card not found")
                val t = trips.values.lastOrNull { it.str("_userId") == u.str("id") } ?: throw Reply(20000, "No trip")
                t.add("payment", paymentObj(2, card))
                t.remove("_cashFailed")
                b.firebaseSet("trip/${t.str("id")}/cashToCardChangeStatus", 2L)
                b.done("The fare will be charged to your card")
            }
            "user/cashfail/reject" -> {
                val u = b.me(c)
                val t = trips.values.lastOrNull { it.str("_userId") == u.str("id") } ?: throw Reply(20000, "No trip")
                val due = t.obj("fare")?.obj("actualFare")?.num("finalFare") ?: 0.0
                t.remove("_cashFailed")
                b.firebaseSet("trip/${t.str("id")}/cashToCardChangeStatus", 3L)
                addPending(u.str("id"), due)
                b.done("The amount of ${money(due)} $CURRENCY stays outstanding")
            }

            // ---- after a trip ----
            "user/finishTrip" -> {
                val t = trip(q.str("tripId")) ?: throw Reply(40000, "No trip")
                if ((t.int("status") ?: 0) < 4) throw Reply(20000, "The trip has not ended yet")
                q.int("rating")?.takeIf { it in 1..5 }?.let { review(t, it, q.str("review")) }
                if ((t.int("status") ?: 0) == 4) t.addProperty("status", 5)
                val tid = t.str("id")!!
                b.firebaseSet("trip/$tid/status", 5L)
                b.firebaseSet("user/${t.str("_userId")}/currentTrip", "")
                b.done("Thank you for riding with us")
            }
            "user/trip/review" -> {
                val t = trip(q.str("tripId")) ?: throw Reply(20000, "Trip not found")
                val r = q.int("rating") ?: 0
                if (r !in 1..5) throw Reply(20000, "Please choose a rating from 1 to 5")
                review(t, r, q.str("review"))
                b.done("Thank you for your feedback")
            }
            "user/v1/tip/pay" -> {
                val t = trip(q.str("tripId")) ?: throw Reply(20000, "Trip not found")
                val amt = q.str("amount")?.toDoubleOrNull() ?: throw Reply(20000, "Invalid amount")
                if (amt <= 0) throw Reply(20000, "Invalid amount")
                if ((t.int("status") ?: 0) !in 4..5) throw Reply(20000, "Tips can be given after the trip")
                val owner = b.users[t.str("_userId")] ?: throw Reply(20000, "Trip not found")
                if (b.accounts.card(owner, q.str("paymentMethodId")) == null && t.obj("payment")?.int("type") != 2)
                    throw Reply(20000, "A card is needed for tips")
                val af = t.obj("fare")?.obj("actualFare") ?: throw Reply(20000, "Trip not found")
                val prior = af.str("initialTipAmount")?.toDoubleOrNull() ?: 0.0
                if (prior > 0) throw Reply(20000, "You have already tipped this trip")
                af.addProperty("initialTipAmount", money(amt))
                af.addProperty("tip", money(amt))
                b.done("Thank you! Your tip of ${money(amt)} $CURRENCY was sent")
            }
            "fetchTrips" -> fetchTrips(b.me(c), q)
            "tripDetails" -> {
                val u = b.me(c)
                val t = trip(q.str("tripId"))?.takeIf { canSee(u, it) } ?: throw Reply(20000, "Trip not found")
                ok(tripDetails(t))
            }
            "lostItem" -> {
                val u = b.me(c)
                val t = trip(q.str("tripId"))?.takeIf { canSee(u, it) } ?: throw Reply(20000, "Trip not found")
                if (q.str("contactNumber").isNullOrBlank()) throw Reply(20000, "Please enter a contact number")
                val li = t.obj("lostItem")
                lostItems.add(jobj("tripId" to t.str("id"), "userId" to u.str("id"), "contactNumber" to q.str("contactNumber"), "created_at" to b.now()))
                b.done("We have informed the driver. A fee of ${li?.num("charge")?.let { money(it) }} ${li?.str("currency")} applies if the item is returned.")
            }
            "user/email" -> {
                val t = trip(q.str("tripId")) ?: throw Reply(20000, "Trip not found")
                val email = q.str("emailId")?.trim() ?: b.users[t.str("_userId")]?.str("email")
                if (email.isNullOrEmpty() || !email.contains("@")) throw Reply(20000, "Please enter a valid e-mail")
                receiptEmails.add(jobj("tripId" to t.str("id"), "email" to email, "sent_at" to b.now()))
                b.done("The receipt has been sent to $email")
            }
            "createTripReport" -> {
                val u = b.me(c)
                val email = q.str("email")?.takeIf { it.contains("@") } ?: u.str("email") ?: throw Reply(20000, "Please enter a valid e-mail")
                val list = userTrips(u, q.int("month"), q.int("year"), q.str("accountId"))
                if (list.isEmpty()) throw Reply(20000, "No trips in this period")
                tripReports.add(jobj("userId" to u.str("id"), "email" to email, "month" to q.int("month"), "year" to q.int("year"),
                    "accountId" to q.str("accountId"), "tripIds" to jarr(list.map { it.str("id") })))
                b.done("A report of ${list.size} trip(s) has been sent to $email")
            }

            // ---- split fare ----
            "user/splitfare/request" -> {
                val u = b.me(c)
                val t = trip(q.str("tripId") ?: lastTripOf(u.str("id"))?.str("id"))?.takeIf { it.str("_userId") == u.str("id") }
                    ?: throw Reply(20000, "Trip not found")
                if ((t.int("status") ?: 0) >= 5 || (t.int("status") ?: 0) == 6) throw Reply(20000, "The fare can no longer be split")
                val invitee = (q.str("userId")?.let { b.users[it] }?.takeIf { q.str("mobile") == null }) ?: b.accounts.userByMobile(q.str("mobile"))
                    ?: throw Reply(20000, "This number is not registered")
                if (invitee.str("id") == u.str("id")) throw Reply(20000, "You can't split the fare with yourself")
                val list = t.getAsJsonArray("_split") ?: JsonArray().also { t.add("_split", it) }
                if (list.any { it.asJsonObject.str("userId") == invitee.str("id") && it.asJsonObject.int("status") != 2 })
                    throw Reply(20000, "This rider has already been asked")
                list.add(jobj("id" to b.newId("sf"), "tripId" to t.str("id"), "userId" to invitee.str("id"), "status" to 0, "created_at" to b.now()))
                b.accounts.notify(invitee.str("id")!!, "Split fare", "${b.accounts.fullName(u)} asks you to split a fare", 3, t.str("id"), null)
                ok(splitList(t), "Split request sent")
            }
            "user/splitusers" -> {
                val t = currentTrip(c) ?: c.userId?.let { lastTripOf(it) }
                    ?: trips.values.lastOrNull { t -> t.arr("_split").any { it.asJsonObject.str("userId") == c.userId } }
                    ?: throw Reply(20000, "No trip")
                ok(splitList(t))
            }
            "user/splitrequest" -> {
                val u = b.me(c)
                ok(jarr(trips.values.flatMap { t ->
                    t.arr("_split").map { it.asJsonObject }.filter { it.str("userId") == u.str("id") && it.int("status") == 0 }.map { s ->
                        val o = s.deepCopy(); val owner = b.users[t.str("_userId")]
                        o.addProperty("trip.status", t.int("status")); o.addProperty("trip.user.id", owner?.str("id"))
                        o.addProperty("trip.user.fName", owner?.str("fName")); o.addProperty("trip.user.lName", owner?.str("lName"))
                        o.addProperty("trip.user.mobile", owner?.str("mobile")); o
                    }
                }))
            }
            "user/splitfare/request/accept", "user/splitfare/request/reject" -> {
                val u = b.me(c)
                val t = trip(q.str("tripId")) ?: throw Reply(20000, "Trip not found")
                val s = t.arr("_split").map { it.asJsonObject }
                    .firstOrNull { (q.str("splitFareId") == null || it.str("id") == q.str("splitFareId")) && it.str("userId") == u.str("id") && it.int("status") == 0 }
                    ?: throw Reply(20000, "No split request found")
                val accept = c.path.endsWith("accept")
                s.addProperty("status", if (accept) 1 else 2)
                b.accounts.notify(t.str("_userId")!!, "Split fare", "${b.accounts.fullName(u)} ${if (accept) "accepted" else "declined"} to split the fare", 3, t.str("id"), null)
                b.done(if (accept) "You are splitting this fare" else "Split request declined")
            }
            else -> null
        }
    }

    // ---- search and request ----

    private fun routePoints(ri: JsonObject): List<Pair<Double, Double>> =
        (listOfNotNull(ri.obj("pickUp")) + ri.arr("vias").mapNotNull { if (it.isJsonObject) it.asJsonObject else null } + listOfNotNull(ri.obj("dropOff")))
            .mapNotNull { p -> p.num("latitude")?.let { la -> p.num("longitude")?.let { la to it } } }

    private fun routeKm(pts: List<Pair<Double, Double>>): Double =
        pts.zipWithNext().sumOf { (a, c) -> Places.km(a.first, a.second, c.first, c.second) }

    /** Fare for a route: start 6 + 3/km + 0.5/min, times the category's multiplier; at least 15. */
    fun fare(km: Double, seconds: Long, category: Int): Double {
        val mult = categories[category]?.second ?: 1.0
        val v = (6.0 + 3.0 * km + 0.5 * seconds / 60.0) * mult
        return Math.round(max(15.0, v) * 100) / 100.0
    }

    private fun categoryOf(t: JsonObject) = t.int("_category") ?: 1

    private fun openRequestOrTrip(userId: String?): Boolean =
        requests.values.any { it.str("_userId") == userId && it.str("_status") == "open" } ||
            trips.values.any { it.str("_userId") == userId && (it.int("status") ?: 0) in 1..3 }

    private fun search(c: StandInBackend.Call, q: JsonObject, grouped: Boolean): JsonObject {
        val u = b.me(c)
        val ri = q.obj("routeInfo") ?: throw Reply(20000, "Pick-up missing")
        val pick = ri.obj("pickUp") ?: throw Reply(20000, "Pick-up missing")
        val plat = pick.num("latitude") ?: throw Reply(20000, "Pick-up missing")
        val plng = pick.num("longitude") ?: throw Reply(20000, "Pick-up missing")
        val pending = u.num("_pendingAmount") ?: 0.0
        if (pending > 0) throw Reply(50000, "You have an outstanding amount", jobj("amount" to money(pending), "currency" to CURRENCY))
        if (openRequestOrTrip(u.str("id"))) throw Reply(90000, "You already have a ride in progress")
        val blocked = q.arr("blockDrivers").map { it.asString }.toSet()
        val pts = routePoints(ri)
        val km = if (pts.size >= 2) routeKm(pts) else 0.0
        val sec = Places.seconds(km * 1000)
        val near = drivers.take(driversNearby).filter { it.busyWith == null && it.id !in blocked }
        if (near.isEmpty()) throw Reply(20000, "No vehicles are available near you right now")
        near.forEachIndexed { i, d ->
            // Drivers wait 300 m to 1.5 km from the pick-up, in different directions.
            val off = 0.003 + 0.002 * i
            d.lat = plat + (if (i % 2 == 0) off else -off)
            d.lng = plng + (if (i % 3 == 0) off else -off / 2)
            placeDriver(d)
        }
        val list = near.map { driverJson(it, plat, plng, km, sec) }
        val cassandraId = b.newId("cs")
        val data = jobj("cassandraId" to cassandraId, "standardId" to 1, "premiumId" to 2, "amount" to "0", "currency" to CURRENCY,
            "orderBy" to (q.str("orderBy") ?: "cheapest"), "distance" to (km * 1000).toInt(), "executionTime" to 1,
            "driversCount" to list.size, "dropOffDetails" to "", "options" to "")
        fun cat(n: Int) = jarr(list.filter { it.int("vehicleCategoryId") == n }.sortedBy { it.num("ETAinSEC") })
        val d = jobj("standardDriverDetails" to cat(1), "premiumDriverDetails" to cat(2))
        if (grouped) { d.add("taxiDriverDetails", cat(3)); d.add("vanDriversDetails", cat(4)) }
        data.add("drivers", d)
        return data
    }

    private fun driverJson(d: Driver, plat: Double, plng: Double, km: Double, sec: Long): JsonObject {
        val away = Places.km(plat, plng, d.lat, d.lng)
        val eta = Places.seconds(away * 1000)
        val price = fare(km, sec, d.category)
        val cat = categories[d.category]!!
        return jobj(
            "driverID" to d.id, "fName" to d.fName, "lName" to d.lName, "image" to "", "rating" to d.rating, "proofNumber" to "VTC-${d.id}",
            "latitude" to d.lat, "longitude" to d.lng, "distance" to away,
            "amount" to money(price), "totalEstimatedPrice" to price, "initialCalculatedFare" to price, "currency" to CURRENCY,
            "minimumPrice" to price * 0.9, "maximumPrice" to price * 1.1, "minimumFare" to 15.0, "startFare" to 6.0 * cat.second,
            "distanceRate" to 3.0 * cat.second, "distanceFare" to 3.0 * km * cat.second, "waitingRate" to 0.5, "freeWaitingTime" to 3,
            "vehicleMakeName" to d.make, "vehicleModelName" to d.model, "vehicleName" to "${d.make} ${d.model}", "vehicleYear" to d.year,
            "vehicleImage" to "", "vehicleTypeName" to cat.first, "vehicleCategoryId" to d.category, "vehicleId" to "veh-${d.id}",
            "vehicle.plateNumber" to d.plate, "isTaxi" to if (d.category == 3) 1 else 0, "isVan" to (d.category == 4),
            "isTopDriver" to (d.rating >= 4.8), "isEcoFriendly" to if (d.model == "Prius") 1 else 0, "completionPercentage" to 98,
            "allowRating" to true, "level" to 1, "zoneVehicleTypeId" to d.category, "isUndefined" to false,
            "ETA" to ((eta + 59) / 60).toInt(), "ETAUnit" to "min", "ETAinSEC" to eta, "tripDuration" to sec, "tripDistance" to km,
            "durationTrafficSeconds" to sec.toInt(), "timeInTraffic" to 0, "wifiEnabled" to (d.category == 2),
            "vehicle.wifiEnabled" to if (d.category == 2) 1 else 0, "colorCode" to "#000000", "blockedCount" to 0,
            "isRequested" to false, "isBooked" to false,
        )
    }

    private fun placeDriver(d: Driver) {
        b.firebaseSet("_location/${d.id}", mapOf("latitude" to d.lat, "longitude" to d.lng))
        b.firebaseSet("_geofire/${d.id}", mapOf("g" to geohash(d.lat, d.lng), "l" to listOf(d.lat, d.lng)))
    }

    private fun build(c: StandInBackend.Call, q: JsonObject): JsonObject {
        val u = b.me(c)
        if (openRequestOrTrip(u.str("id"))) throw Reply(90000, "You already have a ride in progress")
        val ri = q.obj("routeInfo") ?: throw Reply(20000, "Route missing")
        val pts = routePoints(ri)
        if (pts.isEmpty()) throw Reply(20000, "Pick-up missing")
        val ids = (q.arr("driverIds") + q.arr("autopickDriverIds")).map { it.asString }.distinct()
        val near = q.arr("nearByDetails").mapNotNull { if (it.isJsonObject) it.asJsonObject.str("driverID") else null }
        val candidates = ids.ifEmpty { near }.mapNotNull { id -> drivers.firstOrNull { it.id == id && it.busyWith == null } }
        if (candidates.isEmpty()) throw Reply(20000, "The chosen drivers are no longer available")
        val km = if (pts.size >= 2) routeKm(pts) else 0.0
        val sec = Places.seconds(km * 1000)
        val category = q.int("vehicleCategoryId") ?: candidates.first().category
        val estimate = fare(km, sec, category)
        val acct = b.accounts.activeAccount(u)
        val rid = b.newId("req")
        val r = jobj("id" to rid, "_userId" to u.str("id"), "_status" to "open", "routeInfo" to ri, "_drivers" to jarr(candidates.map { it.id }),
            "_category" to category, "_paymentTypeId" to (q.int("paymentTypeId") ?: acct.int("paymentType") ?: 1),
            "_accountId" to acct.str("id"), "_accountType" to (q.int("accountType") ?: acct.int("accountType") ?: 1),
            "_estimate" to estimate, "_km" to km, "_sec" to sec, "orderBy" to (q.str("orderBy") ?: "cheapest"),
            "_preferredPickUp" to (q.get("isPreferredPickUp")?.asBoolean ?: false))
        requests[rid] = r
        lastRequestId = rid
        candidates.forEach { it.busyWith = rid }
        val pick = ri.obj("pickUp")!!
        val nearBy = jarr(candidates.map { driverJson(it, pick.num("latitude")!!, pick.num("longitude")!!, km, sec) })
        b.firebaseSet("request/$rid", mapOf("driverId" to "", "orderBy" to r.str("orderBy"), "requestRejected" to 0L,
            "requestTimeout" to 0L, "routeInfo" to routeInfoJson(ri, estimate, km, sec, category).toString(),
            "nearByDetails" to nearBy.toString(), "paymentFailure" to false))
        b.firebaseSet("user/${u.str("id")}/request", rid)
        return b.ok(jobj("requestId" to rid, "cassandraId" to q.str("cassandraId")), "Looking for your driver")
    }

    private fun releaseDrivers(rid: String) = drivers.filter { it.busyWith == rid }.forEach { it.busyWith = null }

    private fun routeInfoJson(ri: JsonObject, estimate: Double, km: Double, sec: Long, category: Int): JsonObject {
        val o = ri.deepCopy()
        o.add("estimate", jobj("totalPrice" to estimate, "basePrice" to estimate, "amount" to money(estimate), "currency" to CURRENCY,
            "totalEstimatedPrice" to money(estimate), "minPrice" to estimate * 0.9, "minimumPrice" to estimate * 0.9,
            "maximumPrice" to estimate * 1.1, "tripDistance" to km, "tripDuration" to sec.toDouble(), "pricePerKm" to 3.0,
            "pricePerMinute" to 0.5, "vehicleName" to categories[category]?.first, "isTaxi" to if (category == 3) 1 else 0,
            "ETA" to 0.0, "ETAUnit" to "min", "waitingRate" to 0.5, "freeWaitingTime" to 3))
        return o
    }

    // ---- the dispatcher's steps, taken when a run asks ----

    /** The first (or the given) driver of the request accepts: a trip is created. Returns its id. */
    fun driverAccepts(requestId: String? = lastRequestId, driverId: String? = null): String = synchronized(b) {
        val r = requests[requestId] ?: throw IllegalArgumentException("no request $requestId")
        check(r.str("_status") == "open") { "request $requestId is ${r.str("_status")}" }
        val ids = r.arr("_drivers").map { it.asString }
        val d = drivers.first { it.id == (driverId ?: ids.first()) }
        val u = b.users[r.str("_userId")]!!
        val tid = b.newId("trip")
        r.addProperty("_status", "accepted"); r.addProperty("_tripId", tid)
        drivers.filter { it.busyWith == requestId && it !== d }.forEach { it.busyWith = null }
        d.busyWith = tid
        val ri = r.obj("routeInfo")!!
        val category = r.int("_category") ?: d.category
        val estimate = r.num("_estimate") ?: 0.0
        val acct = b.accounts.groups[r.str("_accountId")]
        val card = (acct?.str("paymentMethodId")).let { pm -> b.users[acct?.str("_organiser")]?.let { b.accounts.card(it, pm) } }
        val payType = if (r.int("_paymentTypeId") == 1 || card == null) 1 else 2
        val t = jobj(
            "id" to tid, "status" to 1, "bookingTime" to b.now(), "currency" to CURRENCY, "isTaxi" to if (category == 3) 1 else 0, "level" to 1,
            "pickUp" to ri.obj("pickUp"), "dropOff" to ri.obj("dropOff"), "via" to ri.arr("vias"),
            "driver" to driverDetails(d), "vehicle" to jobj("id" to "veh-${d.id}", "name" to "${d.make} ${d.model}", "plateNumber" to d.plate, "isTaxi" to if (category == 3) 1 else 0),
            "vehicleType" to jobj("id" to category, "name" to categories[category]?.first),
            "payment" to paymentObj(payType, card),
            "fare" to jobj("estimatedFare" to fareObj(estimate, r.num("_km") ?: 0.0, (r.num("_sec") ?: 0.0) / 60, null).toString()),
            "tripUser" to jobj("id" to u.str("id"), "fName" to u.str("fName"), "lName" to u.str("lName"), "title" to u.str("title"), "amount" to estimate),
            "user" to jobj("id" to u.str("id"), "fName" to u.str("fName"), "lName" to u.str("lName")),
            "group" to jobj("accountId" to acct?.str("id"), "accountType" to (acct?.int("accountType") ?: 1), "groupName" to acct?.str("name")),
            "userReview" to jobj("rating" to 0, "review" to ""), "lostItem" to jobj("charge" to LOST_ITEM_FEE, "currency" to CURRENCY),
            "tripMapImage" to "", "splitFare" to JsonArray(),
            "_userId" to u.str("id"), "_requestId" to requestId, "_driverId" to d.id, "_accountId" to acct?.str("id"),
            "_category" to category, "_estimate" to estimate, "_routeInfo" to routeInfoJson(ri, estimate, r.num("_km") ?: 0.0, (r.num("_sec") ?: 0.0).toLong(), category),
        )
        trips[tid] = t
        val now = System.currentTimeMillis()
        b.firebaseSet("request/$requestId/driverId", d.id)
        b.firebaseSet("trip/$tid", mapOf(
            "driverDetails" to driverDetails(d).toString(), "routeInfo" to t.obj("_routeInfo").toString(),
            "isPreferredPickUp" to (r.get("_preferredPickUp")?.asBoolean ?: false), "acceptedOn" to now, "status" to 1L,
        ))
        placeDriver(d)
        writeEta(tid, d)
        b.firebaseSet("user/${u.str("id")}/currentTrip", tid)
        b.firebaseSet("user/${u.str("id")}/request", null)
        b.accounts.notify(u.str("id")!!, "Driver on the way", "${d.fName} is coming in a ${d.make} ${d.model} (${d.plate})", 4, tid, null)
        tid
    }

    /** No driver takes the request. */
    fun allDriversReject(requestId: String? = lastRequestId) = synchronized(b) {
        val r = requests[requestId] ?: throw IllegalArgumentException("no request $requestId")
        r.addProperty("_status", "rejected")
        releaseDrivers(requestId!!)
        b.firebaseSet("request/$requestId/requestRejected", 1L)
        b.firebaseSet("request/$requestId/allDriversRejected", 1L)
        b.firebaseSet("user/${r.str("_userId")}/request", "")
    }

    fun driverArrives(tripId: String) = step(tripId, 2, "arrivedOn") { t, d ->
        val p = t.obj("pickUp")!!
        d.lat = p.num("latitude")!!; d.lng = p.num("longitude")!!
        placeDriver(d)
    }

    fun tripStarts(tripId: String) = step(tripId, 3, "startedAt") { _, _ ->
        b.firebaseSet("trip/$tripId/startedOn", System.currentTimeMillis())
    }

    /** The trip ends at its (possibly changed) drop-off: fare from the driven distance, receipt written. */
    fun tripEnds(tripId: String) = step(tripId, 4, "endedOn") { t, d ->
        val pts = (listOfNotNull(t.obj("pickUp")) + t.arr("via").map { it.asJsonObject } + listOfNotNull(t.obj("dropOff")))
            .map { it.num("latitude")!! to it.num("longitude")!! }
        val km = routeKm(pts)
        val sec = Places.seconds(km * 1000)
        val final = fare(km, sec, categoryOf(t))
        t.obj("fare")!!.add("actualFare", fareObj(final, km, sec / 60.0, tip = "0"))
        t.obj("tripUser")?.addProperty("amount", final)
        val sharers = t.arr("_split").count { it.asJsonObject.int("status") == 1 }
        val per = final / (1 + sharers)
        t.add("splitFare", jarr(if (sharers == 0) emptyList() else
            listOf(jobj("fName" to t.obj("tripUser")?.str("fName"), "lName" to t.obj("tripUser")?.str("lName"), "id" to t.str("_userId"), "amount" to per)) +
                t.arr("_split").map { it.asJsonObject }.filter { it.int("status") == 1 }.map { s ->
                    val su = b.users[s.str("userId")]
                    jobj("fName" to su?.str("fName"), "lName" to su?.str("lName"), "id" to su?.str("id"), "amount" to per)
                }))
        pts.lastOrNull()?.let { d.lat = it.first; d.lng = it.second; placeDriver(d) }
        val receipt = jobj("finalFare" to money(final), "createdAt" to System.currentTimeMillis(), "currency" to CURRENCY,
            "perRiderFare" to money(per), "discount" to 0.0, "maxDiscount" to 0.0)
        b.firebaseSet("trip/$tripId/receiptDetails", receipt.toString())
        b.accounts.notify(t.str("_userId")!!, "Trip completed", "Your fare: ${money(final)} $CURRENCY", 5, tripId, null)
    }

    /** The driver cancels the trip (status 6, cancelStatus 101), charging the rider [fee] (the app reads fare "0" as no fee). */
    fun driverCancels(tripId: String, fee: Double = 0.0) = synchronized(b) {
        val t = trips[tripId] ?: throw IllegalArgumentException("no trip $tripId")
        t.addProperty("status", 6)
        t.add("cancelFare", jobj("cancelTypeSlug" to "CancelByDriver", "finalFare" to "0.00", "time" to "0", "minFare" to "0",
            "currency" to CURRENCY, "reducedToMininumTimeCharge" to false))
        drivers.firstOrNull { it.id == t.str("_driverId") }?.busyWith = null
        if (fee > 0) addPending(t.str("_userId"), fee)
        b.firebaseSet("trip/$tripId/cancelFareDetails", jobj("fare" to if (fee > 0) money(fee) else "0", "currency" to CURRENCY).toString())
        b.firebaseSet("trip/$tripId/status", 6L)
        b.firebaseSet("trip/$tripId/cancelStatus", 101L)
        b.accounts.notify(t.str("_userId")!!, "Trip cancelled", "Your driver cancelled the trip", 6, tripId, null)
        // Once the rider has taken note (userCancelAcceptance), the trip is no longer the rider's current trip.
        val ack = FirebaseDatabase.getInstance().reference.child("trip/$tripId/userCancelAcceptance")
        ack.addValueEventListener(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                if (!snapshot.exists()) return
                ack.removeEventListener(this)
                b.firebaseSet("user/${t.str("_userId")}/currentTrip", "")
            }

            override fun onCancelled(error: DatabaseError) {}
        })
    }

    /** The driver answers a confirmed destination change (status 2 accepted, 3 refused). */
    fun driverAnswersDestinationChange(tripId: String, accept: Boolean) = synchronized(b) {
        val t = trips[tripId] ?: throw IllegalArgumentException("no trip $tripId")
        val p = t.obj("_pendingDest") ?: throw IllegalStateException("no destination change pending on $tripId")
        if (accept) {
            t.add("dropOff", p.obj("dropOff"))
            t.obj("_routeInfo")?.add("dropOff", p.obj("dropOff"))
        }
        writeDestinationRequest(t, if (accept) 2 else 3)
        t.remove("_pendingDest")
    }

    /** Moves a driver (for the map): writes _location and _geofire, and the ETA of a trip he is coming to. */
    fun driverMoves(driverId: String, lat: Double, lng: Double) = synchronized(b) {
        val d = drivers.first { it.id == driverId }
        d.lat = lat; d.lng = lng
        placeDriver(d)
        d.busyWith?.let { tid -> if (trips[tid]?.int("status") == 1) writeEta(tid, d) }
    }

    /**
     * tripETAs/{tripId}: the seconds the driver needs to the pick-up, in a straight line at the
     * stand-in's fixed 30 km/h (Places.seconds), as the trip screen reads it while the driver comes.
     */
    private fun writeEta(tripId: String, d: Driver) {
        val p = trips[tripId]!!.obj("pickUp")!!
        b.firebaseSet("tripETAs/$tripId", Places.seconds(Places.km(d.lat, d.lng, p.num("latitude")!!, p.num("longitude")!!) * 1000))
    }

    /** A cash payment failed at the end of the trip: the app is asked to pick a card (cashfail accept/reject). */
    fun cashPaymentFails(tripId: String) = synchronized(b) {
        val t = trips[tripId] ?: throw IllegalArgumentException("no trip $tripId")
        t.addProperty("_cashFailed", true)
        b.firebaseSet("trip/$tripId/cashToCardChangeStatus", 1L)
    }

    /** Sets what a user owes (best-cars answers 50000 with it until paid). */
    fun setPendingAmount(userId: String, amount: Double) = synchronized(b) { b.users[userId]?.addProperty("_pendingAmount", amount) }

    fun tripOf(requestId: String?): String? = requests[requestId]?.str("_tripId")

    private fun step(tripId: String, status: Int, timeKey: String, extra: (JsonObject, Driver) -> Unit) = synchronized(b) {
        val t = trips[tripId] ?: throw IllegalArgumentException("no trip $tripId")
        check((t.int("status") ?: 0) == status - 1) { "trip $tripId is in status ${t.int("status")}" }
        val d = drivers.first { it.id == t.str("_driverId") }
        t.addProperty("status", status)
        extra(t, d)
        b.firebaseSet("trip/$tripId/$timeKey", System.currentTimeMillis())
        b.firebaseSet("trip/$tripId/status", status.toLong())
        if (status == 4) d.busyWith = null
    }

    private fun writeDestinationRequest(t: JsonObject, status: Int) {
        val p = t.obj("_pendingDest") ?: return
        val details = jobj("timeOfRequest" to System.currentTimeMillis(), "status" to status,
            "newPriceDetails" to jobj("amount" to money(p.num("price") ?: 0.0), "currency" to CURRENCY, "dropOff" to p.obj("dropOff")).toString(),
            "newRouteInfo" to t.obj("_routeInfo")?.deepCopy()?.also { it.add("dropOff", p.obj("dropOff")) }?.toString())
        b.firebaseSet("trip/${t.str("id")}/changedDestinationRequestDetails", details.toString())
    }

    // ---- trips ----

    private fun driverDetails(d: Driver) = jobj(
        "id" to d.id, "driverId" to d.id, "fName" to d.fName, "lName" to d.lName, "name" to "${d.fName} ${d.lName}", "image" to "",
        "email" to "${d.fName.lowercase()}@drivers.invalid", "mobile" to "+41790000${d.id.takeLast(1)}", "mobileVoice" to "790000${d.id.takeLast(1)}",
        "mobileVoiceCountryCode" to "+41", "maskedNumber" to "+41790000${d.id.takeLast(1)}", "smsNumber" to "+41790000${d.id.takeLast(1)}", "vtcNumber" to "VTC-${d.id}", "proofNumber" to "VTC-${d.id}", "rating" to d.rating, "overallRating" to d.rating, "allowRating" to true,
        "status" to 1, "vehicle" to jobj("plateNumber" to d.plate, "vehicleTypeName" to categories[d.category]?.first, "vehicleModel" to d.model,
            "vehicleMakeName" to d.make, "year" to d.year, "isTaxi" to if (d.category == 3) 1 else 0, "vehicleCategoryName" to categories[d.category]?.first),
    )

    private fun paymentObj(type: Int, card: JsonObject?) = jobj("type" to type, "details" to if (card == null) jobj("paymentMethod" to "cash", "cardSummary" to "")
    else jobj("cardSummary" to card.obj("responseData")?.str("cardSummary"), "paymentMethod" to card.obj("responseData")?.str("paymentMethodVariant"),
        "cardHolderName" to card.obj("responseData")?.str("cardHolderName"), "userId" to card.str("userId")))

    /** LMTripFare keys (amounts as strings, as the app reads them). */
    private fun fareObj(total: Double, km: Double, minutes: Double, tip: String?): JsonObject {
        val start = 6.0
        val dist = 3.0 * km
        val time = 0.5 * minutes
        return jobj(
            "finalFare" to money(total), "totalFare" to money(total), "amount" to money(total), "totalEstimatedPrice" to money(total),
            "initialCalculatedFare" to money(total), "reducedFare" to "0.00", "isFareReduced" to false, "startFare" to money(start),
            "distanceFare" to money(dist), "distance" to km, "distanceRate" to "3.00", "frontendDistanceCalculation" to km,
            "frontendDistanceCalculated" to false, "durationRate" to "0.50", "duration" to minutes, "durationFare" to time,
            "timeInTraffic" to 0.0, "timeInTrafficFare" to "0.00", "timeInTrafficRate" to "0.00", "waitingFare" to "0.00",
            "waitingRate" to "0.50", "freeWaitingTime" to 3.0, "chargeableWaitingTime" to 0.0, "minFare" to "15.00",
            "minimumFareApplied" to (total <= 15.0), "minimumFareAdjusted" to false, "refundedAmount" to 0.0, "taxiFare" to "0.00",
            "taxiDiscount" to "0.00", "isTaxiFareNotReduced" to true, "maxDiscount" to 0.0, "discount" to 0.0,
            "initialTipAmount" to tip, "tip" to tip, "toll" to jobj("fare" to "0.00", "images" to JsonArray(), "expired" to false),
        )
    }

    fun trip(id: String?): JsonObject? = trips[id]

    private fun activeTrip(id: String?): JsonObject {
        val t = trips[id] ?: throw Reply(20000, "Trip not found")
        if ((t.int("status") ?: 0) !in 1..3) throw Reply(20000, "The trip is not in progress")
        return t
    }

    private fun lastTripOf(userId: String?) = trips.values.lastOrNull { it.str("_userId") == userId }

    private fun currentTrip(c: StandInBackend.Call): JsonObject? =
        trips.values.lastOrNull { it.str("_userId") == c.userId && (it.int("status") ?: 0) in 1..4 }

    private fun canSee(u: JsonObject, t: JsonObject) =
        t.str("_userId") == u.str("id") || t.arr("_split").any { it.asJsonObject.str("userId") == u.str("id") }

    private fun review(t: JsonObject, rating: Int, text: String?) {
        t.add("userReview", jobj("id" to b.newId("rv"), "rating" to rating, "review" to (text ?: ""), "tripId" to t.str("id"),
            "reviewedBy" to t.str("_userId"), "userId" to t.str("_driverId"), "created_at" to b.now(), "updated_at" to b.now()))
    }

    private fun addPending(userId: String?, amount: Double) {
        val u = b.users[userId] ?: return
        u.addProperty("_pendingAmount", (u.num("_pendingAmount") ?: 0.0) + amount)
    }

    private fun userTrips(u: JsonObject, month: Int?, year: Int?, accountId: String?): List<JsonObject> =
        trips.values.filter { canSee(u, it) }.filter { t ->
            val bt = t.str("bookingTime") ?: ""
            (month == null || bt.substring(5, 7).toIntOrNull() == month) && (year == null || bt.take(4).toIntOrNull() == year) &&
                (accountId.isNullOrEmpty() || accountId == "0" || t.str("_accountId") == accountId)
        }.sortedByDescending { it.str("bookingTime") }

    private fun fetchTrips(u: JsonObject, q: JsonObject): JsonObject {
        val cal = Calendar.getInstance()
        val all = userTrips(u, q.int("month") ?: (cal.get(Calendar.MONTH) + 1), q.int("year") ?: cal.get(Calendar.YEAR), q.str("accountId"))
        val page = max(1, q.int("page") ?: 1)
        val slice = all.drop((page - 1) * PAGE).take(PAGE)
        val mine = b.accounts.groupsOf(u)
        fun grp(t: Int) = jarr(mine.filter { it.int("accountType") == t }.map { jobj("id" to it.str("id"), "name" to it.str("name"), "type" to t) })
        val o = b.ok(jobj(
            "trips" to jarr(slice.map { t ->
                jobj("id" to t.str("id"), "bookingTime" to t.str("bookingTime"), "currency" to t.str("currency"), "status" to t.int("status"),
                    "fare" to (t.obj("fare")?.obj("actualFare") ?: fareObj(t.num("_estimate") ?: 0.0, 0.0, 0.0, null)),
                    "splitFare" to jarr(t.arr("splitFare").map { s -> s.asJsonObject.deepCopy().also { it.addProperty("amount", money(it.num("amount") ?: 0.0)) } }),
                    "user" to t.obj("user"), "group" to t.obj("group"), "pickUp" to t.obj("pickUp"), "dropOff" to t.obj("dropOff"),
                    "via" to t.arr("via"), "lostItem" to t.obj("lostItem"))
            }),
            "accountTypes" to jobj("personal" to grp(1), "familyGroup" to grp(2), "businessGroup" to grp(3), "groups" to grp(4)),
        ))
        o.add("page", jobj("totalCount" to all.size, "limit" to PAGE))
        return o
    }

    private fun tripDetails(t: JsonObject): JsonObject {
        val o = t.public().deepCopy()
        if (o.obj("fare")?.get("actualFare") == null) o.obj("fare")?.add("actualFare", fareObj(t.num("_estimate") ?: 0.0, 0.0, 0.0, null))
        return o
    }

    private fun splitList(t: JsonObject): JsonArray {
        val list = t.arr("_split").map { it.asJsonObject }.filter { it.int("status") != 2 }
        val est = t.obj("fare")?.obj("actualFare")?.num("finalFare") ?: t.num("_estimate") ?: 0.0
        val share = est / (list.size + 1)
        return jarr(list.map { s ->
            val su = b.users[s.str("userId")]
            jobj("id" to s.str("id"), "tripId" to s.str("tripId"), "status" to s.int("status"), "priceRange" to money(share),
                "created_at" to s.str("created_at"), "user.id" to su?.str("id"), "user.fName" to su?.str("fName"),
                "user.lName" to su?.str("lName"), "user.mobile" to su?.str("mobile"), "user.image" to (su?.str("image") ?: ""))
        })
    }

    companion object {
        const val CANCEL_FEE = 10.0
        const val LOST_ITEM_FEE = 15.0
        const val PAGE = 10

        fun geohash(lat: Double, lng: Double, len: Int = 10): String {
            val base32 = "0123456789bcdefghjkmnpqrstuvwxyz"
            var latR = doubleArrayOf(-90.0, 90.0)
            var lngR = doubleArrayOf(-180.0, 180.0)
            val sb = StringBuilder()
            var bit = 0; var ch = 0; var even = true
            while (sb.length < len) {
                val r = if (even) lngR else latR
                val v = if (even) lng else lat
                val mid = (r[0] + r[1]) / 2
                if (v >= mid) { ch = ch or (1 shl (4 - bit)); r[0] = mid } else r[1] = mid
                even = !even
                if (bit < 4) bit++ else { sb.append(base32[ch]); bit = 0; ch = 0 }
            }
            return sb.toString()
        }
    }
}
