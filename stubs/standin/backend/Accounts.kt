// Stand-in for the app's backend (a dispatch server that can't be had here): users and what hangs
// off them - OTP, registration, sessions, profile, language, promo flags, mobile change, account
// deletion, the address book, cards (decrypted with the stand-in's CSE key), user accounts
// (family / business / group), invitations, notifications, help, issues and uploaded files.
package standin.backend

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import standin.backend.StandInBackend.Reply
import java.util.Base64
import java.util.Calendar
import kotlin.random.Random

/**
 * Answers user-side requests in handle by switching on the call path, returning null for any path
 * it does not know, and signalling refusals by throwing Reply with code 20000. All state is held
 * in memory: the maps here are keyed by mobile, user id or group id, and the users, sessions and
 * files live on b. JsonObject records are changed in place, so an edit made by one request is seen
 * by every later one. Keys that start with an underscore carry internal data such as the
 * organiser, a pending mobile or a card's expiry, and replies mostly pass records through
 * public(). Each user has a personal account (accountType 1), created at registration or later on
 * demand by personal(). An OTP stored by createOTP or changeMobile is used up by a matching
 * validateOTP or updateMobile.
 */
internal class Accounts(private val b: StandInBackend) {

    val otps = HashMap<String, String>()                       // mobile -> pending OTP
    val addresses = HashMap<String, MutableList<JsonObject>>() // userId -> address book
    val cards = HashMap<String, MutableList<JsonObject>>()     // userId -> cards
    val groups = LinkedHashMap<String, JsonObject>()           // groupId -> user account
    val notifications = HashMap<String, MutableList<JsonObject>>()
    val issues = mutableListOf<JsonObject>()
    val documents = HashMap<String, JsonObject>()              // uploaded technical-report files

    private fun ok(d: Any?, m: String = "Success") = b.ok(toJsonOrNull(d), m)
    private fun toJsonOrNull(d: Any?) = if (d == null) null else toJson(d)

    fun handle(c: StandInBackend.Call): JsonObject? {
        val q = c.body
        return when (c.path) {
            "getBootConfig" -> ok(jobj("apiUrl" to b.url, "bookingUrl" to b.url, "riderApiUrl" to b.url, "cdnUrl" to b.url + "/cdn"))

            // ---- OTP, registration, login ----
            "createOTP" -> {
                val mobile = normMobile(q.str("mobile")) ?: throw Reply(20000, "Please enter a valid mobile number")
                otps[mobile] = String.format("%06d", Random.nextInt(1_000_000))
                ok(jobj("mobile" to mobile, "status" to if (userByMobile(mobile) != null) 1 else 0), "OTP sent to $mobile")
            }
            "validateOTP" -> {
                val mobile = normMobile(q.str("mobile")) ?: throw Reply(20000, "Mobile number missing")
                if (otps[mobile] == null || otps[mobile] != q.str("otp")) throw Reply(20000, "The OTP you entered is not valid")
                otps.remove(mobile)
                val u = userByMobile(mobile)
                if (u != null) {
                    b.newSession(u.str("id")!!)
                    ok(jobj("status" to 1, "mobile" to mobile, "user" to u.public()), "Logged in")
                } else ok(jobj("status" to 0, "mobile" to mobile), "OTP verified")
            }
            "userRegister" -> register(q)

            // ---- profile ----
            "getProfile" -> ok(b.me(c).public())
            "editProfile" -> {
                val u = b.me(c)
                val email = q.str("email")
                if (email != null && b.users.values.any { it !== u && it.str("email").equals(email, true) })
                    throw Reply(20000, "This e-mail is already registered")
                for (k in listOf("title", "fName", "lName", "email")) q.str(k)?.let { u.addProperty(k, it) }
                q.str("dob")?.let { u.addProperty("dob", isoDate(it)) }
                ok(u.public(), "Profile updated")
            }
            "updateImage" -> {
                val u = b.me(c)
                val part = c.parts.values.firstOrNull { it.fileName != null } ?: c.parts["image"]
                    ?: throw Reply(20000, "No image received")
                val (id, link) = b.storeFile(part)
                u.addProperty("image", link)
                ok(jobj("id" to id, "image" to link, "type" to "profile"), "Profile picture updated")
            }
            "changeMyAppLanguage" -> {
                val u = b.me(c)
                (q.str("language") ?: q.str("lang") ?: c.headers["language"])?.let { u.addProperty("_language", it) }
                b.done("Language updated")
            }
            "getPromoStatus" -> {
                val u = b.me(c)
                ok(jobj("recievePromoViaApp" to promo(u, "_promoApp"), "recievePromoViaEmail" to promo(u, "_promoEmail")))
            }
            "setPromoStatus" -> {
                val u = b.me(c)
                q.get("recievePromoViaApp")?.let { u.addProperty("_promoApp", it.asBoolean) }
                q.get("recievePromoViaEmail")?.let { u.addProperty("_promoEmail", it.asBoolean) }
                b.done("Preferences saved")
            }
            "changeMobile" -> {
                val u = b.me(c)
                val m = normMobile(q.str("newmobile")) ?: throw Reply(20000, "Please enter a valid mobile number")
                if (userByMobile(m) != null) throw Reply(20000, "This mobile number is already registered")
                otps[m] = String.format("%06d", Random.nextInt(1_000_000))
                u.addProperty("_pendingMobile", m)
                b.done("OTP sent to $m")
            }
            "updateMobile" -> {
                val u = b.me(c)
                val m = u.str("_pendingMobile") ?: throw Reply(20000, "No mobile change pending")
                if (otps[m] == null || otps[m] != q.str("otp")) throw Reply(20000, "The OTP you entered is not valid")
                otps.remove(m)
                u.remove("_pendingMobile")
                u.addProperty("mobile", m)
                q.str("mobileCountryCode")?.let { u.addProperty("mobileCountryCode", it) }
                q.str("mobileExceptCode")?.let { u.addProperty("mobileExceptCode", it) }
                ok(u.public(), "Mobile number updated")
            }
            "deleteMyAccount" -> {
                val u = b.me(c)
                val id = u.str("id")!!
                b.users.remove(id)
                b.expireSessions(id)
                addresses.remove(id); cards.remove(id); notifications.remove(id)
                groups.values.removeIf { it.str("_organiser") == id }
                groups.values.forEach { g -> removeMember(g) { it.str("userId") == id } }
                b.done("Your account has been deleted")
            }
            "versionCheck" -> ok(jobj("hasUpdate" to false, "interrupted" to false, "url" to "", "message" to "", "interruptedMessage" to "", "tncNumber" to 1))
            "updateDeviceId" -> { b.me(c).put("_deviceId", q.str("deviceId")); b.done("Device updated") }
            "changeCountry" -> { b.me(c).put("_activeCountry", q.str("activeCountry")); b.done("Country updated") }

            // ---- referral, incentives, help ----
            "getOfferRideDetails" -> {
                val u = b.me(c)
                val code = referralCode(u)
                val friends = b.users.values.filter { it.str("_referredBy").equals(code, true) }
                ok(jobj(
                    "referenceCode" to code,
                    "referralShareMessage" to "Ride with me: use my code $code",
                    "offerMessage" to "Invite friends and earn rides",
                    "isUserReferralEnabled" to true,
                    "registeredFriends" to friends.size,
                    "friendsRideCount" to friends.sumOf { f -> b.booking.trips.values.count { it.str("_userId") == f.str("id") } },
                    "friendsDetail" to jarr(friends.map { f ->
                        jobj("fName" to f.str("fName"), "lName" to f.str("lName"), "amount" to 10.0, "currency" to CURRENCY,
                            "created_at" to f.obj("createdAt")?.str("date"))
                    }),
                ))
            }
            "getReferralDetails" -> {
                val u = b.me(c)
                ok(jobj("isUserReferralEnabled" to true, "referralCode" to referralCode(u),
                    "referralShareMessage" to "Use my code XXX for a free ride", "incentiveMessage" to "Invite friends and earn rides",
                    "incentives" to jarr(listOf(jobj("type" to "referral")))))
            }
            "getRebatesAndCoupons" -> {
                b.me(c)
                ok(jobj("incentives" to jarr(listOf(
                    jobj("incentiveRiderId" to "inc1", "name" to "Welcome ride", "description" to "10 off your next 3 rides",
                        "currency" to CURRENCY, "amountPerTrip" to 10, "noOfAllowedRides" to 3, "noOfRides" to 0,
                        "type" to "promotion", "incentiveExpiryDate" to "2030-12-31 11:59:59"),
                ))))
            }
            "activateIncentive", "notifyIncentiveRiders" -> b.done("Done")
            "getHelp" -> { b.me(c); ok(helpTree()) }
            "vehicleFeatures" -> ok(jarr(listOf(
                jobj("id" to 1, "name" to "Child seat", "type" to 1, "optionValue" to 0),
                jobj("id" to 2, "name" to "Pet friendly", "type" to 1, "optionValue" to 0),
            )))

            // ---- issues and uploaded files ----
            "postIssue" -> {
                val u = b.me(c)
                val msg = q.str("message")
                if (msg.isNullOrBlank()) throw Reply(20000, "Please describe the issue")
                val imageIds = q.arr("imageIds").map { it.asString }
                val missing = imageIds.filter { !documents.containsKey(it) }
                if (missing.isNotEmpty()) throw Reply(20000, "Unknown attachment ${missing.first()}")
                val issue = jobj("id" to b.newId("iss"), "userId" to u.str("id"), "message" to msg,
                    "issueType" to q.int("issueType"), "tripId" to q.str("tripId"), "imageIds" to jarr(imageIds), "created_at" to b.now())
                issues.add(issue)
                ok(issue, "Thank you, we have received your report (ref ${issue.str("id")})")
            }
            "uploadDocuments" -> {
                val u = b.me(c)
                val part = c.parts.values.firstOrNull { it.fileName != null } ?: throw Reply(20000, "No file received")
                val (id, link) = b.storeFile(part)
                val rec = jobj("id" to id, "image" to link, "type" to (q.str("type") ?: "technicalIssue"),
                    "_userId" to u.str("id"), "_tripId" to q.str("tripId"))
                documents[id] = rec
                ok(rec.public(), "File uploaded")
            }
            "deleteDocument" -> {
                val u = b.me(c)
                val id = q.str("imageId")
                val d = documents[id] ?: throw Reply(20000, "File not found")
                if (d.str("_userId") != u.str("id")) throw Reply(20000, "File not found")
                documents.remove(id); b.files.remove(id)
                b.done("File removed")
            }

            // ---- notifications ----
            "notificationLists" -> {
                val u = b.me(c)
                if (q.str("filterBy") == "FRIEND_REQUEST") ok(invitations(u))
                else {
                    val list = notifications[u.str("id")].orEmpty()
                    ok(if (list.isEmpty()) null else jarr(list.reversed()))
                }
            }
            "notificationsCount" -> {
                val u = b.me(c)
                ok(jobj("count" to notifications[u.str("id")].orEmpty().count { it.int("status") == 0 } + invitations(u).size(),
                    "rebateCountUsed" to 0, "rebateCountTotal" to 3))
            }
            "notificationsMarkRead" -> {
                val u = b.me(c)
                notifications[u.str("id")]?.forEach { it.addProperty("status", 1) }
                b.done("Marked as read")
            }

            // ---- address book ----
            "fetchAddressBook" -> ok(addressBook(b.me(c)))
            "addToAddressBook" -> {
                val u = b.me(c)
                val type = (q.str("type") ?: q.str("name")?.takeIf { it.lowercase() in listOf("home", "work") } ?: "favourite").lowercase()
                if (q.num("latitude") == null || q.num("longitude") == null) throw Reply(20000, "Location missing")
                val list = addresses.getOrPut(u.str("id")!!) { mutableListOf() }
                if (type == "home" || type == "work") list.removeIf { it.str("type") == type }
                val a = jobj("id" to b.newId("adr"), "name" to (q.str("name") ?: q.str("city") ?: q.str("address")),
                    "address" to q.str("address"), "city" to q.str("city"), "latitude" to q.num("latitude"),
                    "longitude" to q.num("longitude"), "type" to type, "slug" to type, "landmarkId" to (q.int("landmarkId") ?: 0))
                list.add(a)
                ok(a, "Address saved")
            }
            "editAddressBook" -> {
                val u = b.me(c)
                val a = addresses[u.str("id")]?.firstOrNull { it.str("id") == q.str("id") } ?: throw Reply(20000, "Address not found")
                for (k in listOf("name", "address", "city")) q.str(k)?.let { a.addProperty(k, it) }
                for (k in listOf("latitude", "longitude")) q.num(k)?.let { a.addProperty(k, it) }
                q.int("landmarkId")?.let { a.addProperty("landmarkId", it) }
                q.str("type")?.let { a.addProperty("type", it.lowercase()); a.addProperty("slug", it.lowercase()) }
                ok(a, "Address updated")
            }
            "deleteAddress" -> {
                val u = b.me(c)
                val removed = addresses[u.str("id")]?.removeIf { it.str("id") == q.str("id") } ?: false
                if (!removed) throw Reply(20000, "Address not found")
                b.done("Address deleted")
            }

            // ---- cards ----
            "addCard" -> addCard(b.me(c), q)
            "getPaymentMethods" -> {
                val u = b.me(c)
                ok(jarr(cards[u.str("id")].orEmpty().map { cardListItem(u, it) }))
            }
            "editCard" -> {
                val u = b.me(c)
                val card = card(u, q.str("paymentMethodId")) ?: throw Reply(20000, "Card not found")
                val m = q.int("expiryMonth") ?: throw Reply(20000, "Invalid expiry month")
                val y = q.int("expiryYear") ?: throw Reply(20000, "Invalid expiry year")
                if (m !in 1..12) throw Reply(20000, "Invalid expiry month")
                card.obj("responseData")!!.addProperty("expiryDate", "$m/$y")
                card.addProperty("_month", m); card.addProperty("_year", y)
                card.addProperty("updated_at", b.now())
                b.done("Card updated")
            }
            "disableCard" -> {
                val u = b.me(c)
                val ref = q.str("providerReference")
                val removed = cards[u.str("id")]?.removeIf { it.str("providerReference") == ref } ?: false
                if (!removed) throw Reply(20000, "Card not found")
                groups.values.filter { g -> g.str("paymentMethodId") != null && card(u, g.str("paymentMethodId")) == null && g.str("_organiser") == u.str("id") }
                    .forEach { it.remove("paymentMethodId"); it.addProperty("paymentType", 1) }
                b.done("Card removed")
            }

            // ---- user accounts (personal / family / business / group) ----
            "getUserAccounts" -> ok(userAccounts(b.me(c)))
            "createUserAccount" -> {
                val u = b.me(c)
                val type = q.int("accountType") ?: throw Reply(20000, "Account type missing")
                if (type !in 2..4) throw Reply(20000, "Unknown account type")
                val name = q.str("name")?.takeIf { it.isNotBlank() } ?: throw Reply(20000, "Please enter a name")
                val pm = q.str("paymentMethodId")
                if (pm != null && card(u, pm) == null) throw Reply(20000, "Card not found")
                val g = newGroup(u, name, type, pm, q.int("paymentType") ?: 2)
                for (m in q.arr("contacts").map { it.asString }) invite(g, u, m)
                ok(jobj("id" to g.str("id"), "name" to name), "Account created")
            }
            "editUserAccount" -> {
                val u = b.me(c)
                val g = groupFor(u, q.str("groupId"), q.int("accountType"))
                if (g.str("_organiser") != u.str("id")) throw Reply(20000, "Only the account's admin can change it")
                q.str("name")?.takeIf { it.isNotBlank() && g.int("accountType") != 1 }?.let { g.addProperty("name", it) }
                q.int("paymentType")?.let { g.addProperty("paymentType", it) }
                val pm = q.str("paymentMethodId")
                if (pm != null) {
                    if (card(u, pm) == null) throw Reply(20000, "Card not found")
                    g.addProperty("paymentMethodId", pm)
                } else if (q.int("paymentType") == 1) g.remove("paymentMethodId")
                b.done("Account updated")
            }
            "deleteUserAccount" -> {
                val u = b.me(c)
                val g = groupFor(u, q.str("groupId"), q.int("accountType"))
                if (g.int("accountType") == 1) throw Reply(20000, "The personal account can't be deleted")
                if (g.str("_organiser") != u.str("id")) throw Reply(20000, "Only the account's admin can delete it")
                groups.remove(g.str("id"))
                b.done("Account deleted")
            }
            "deleteMembersFromUserAccount" -> {
                val u = b.me(c)
                val g = groupFor(u, q.str("groupId"), q.int("accountType"))
                if (g.str("_organiser") != u.str("id")) throw Reply(20000, "Only the account's admin can remove members")
                val mid = q.str("memberId")
                if (!removeMember(g) { it.str("id") == mid || (it.str("userId") != null && it.str("userId") == mid) })
                    throw Reply(20000, "Member not found")
                b.done("Member removed")
            }
            "addMembersToUserAccount" -> {
                val u = b.me(c)
                val g = groupFor(u, q.str("groupId"), q.int("accountType"))
                if (g.str("_organiser") != u.str("id")) throw Reply(20000, "Only the account's admin can add members")
                val mobiles = q.arr("contacts").map { it.asString } + listOfNotNull(q.str("mobile"))
                if (mobiles.isEmpty()) throw Reply(20000, "No contacts")
                // Only registered riders can be invited from an account; nothing is sent when one isn't.
                mobiles.firstOrNull { userByMobile(it) == null }?.let { throw Reply(20000, "$it is not registered as a rider yet") }
                val added = mobiles.mapNotNull { invite(g, u, it) }
                ok(jarr(added.map { jobj("id" to it.str("id"), "name" to it.str("name"), "mobile" to it.str("mobile"), "status" to it.int("status")) }), "Invitation sent")
            }
            "joinOrRejectUserAccount" -> {
                val u = b.me(c)
                val g = groups[q.str("groupId")] ?: throw Reply(20000, "Account not found")
                val m = g.arr("members").map { it.asJsonObject }
                    .firstOrNull { it.int("status") == 0 && (it.str("userId") == u.str("id") || it.str("mobile") == u.str("mobile")) }
                    ?: throw Reply(20000, "No invitation found")
                val join = q.str("status") == "join"
                m.addProperty("status", if (join) 1 else 2)
                m.addProperty("userId", u.str("id"))
                m.addProperty("name", fullName(u))
                notify(g.str("_organiser")!!, if (join) "Invitation accepted" else "Invitation declined",
                    "${fullName(u)} ${if (join) "joined" else "declined"} ${g.str("name")}", 2, g.str("id"), g.int("accountType"))
                b.done(if (join) "You joined ${g.str("name")}" else "Invitation declined")
            }
            "exitFromUserAccount" -> {
                val u = b.me(c)
                val g = groupFor(u, q.str("groupId"), q.int("accountType"))
                if (g.str("_organiser") == u.str("id")) throw Reply(20000, "The admin can't leave the account; delete it instead")
                if (!removeMember(g) { it.str("userId") == u.str("id") }) throw Reply(20000, "You are not a member of this account")
                if (u.str("_activeAccountId") == g.str("id")) u.remove("_activeAccountId")
                b.done("You left ${g.str("name")}")
            }
            "userAccountDetails" -> {
                val u = b.me(c)
                ok(groupDetails(u, groupFor(u, q.str("groupId"), q.int("accountType"))))
            }
            "changeMemberPaymentMode" -> {
                val u = b.me(c)
                val g = groupFor(u, q.str("accountId") ?: q.str("groupId"), q.int("accountType"))
                val mode = q.int("prefPaymentMode") ?: throw Reply(20000, "Payment mode missing")
                member(g, u)?.addProperty("prefPaymentMode", mode) ?: g.addProperty("prefPaymentMode", mode)
                b.done("Payment mode changed")
            }
            "memberEnableDisableCash" -> {
                val u = b.me(c)
                val g = groupFor(u, q.str("accountId") ?: q.str("groupId"), q.int("accountType"))
                val v = q.int("isUserEnableCash") ?: q.int("userEnableCash") ?: 1
                if (g.str("_organiser") == u.str("id")) g.addProperty("isUserEnableCash", v)
                else member(g, u)?.addProperty("isUserEnableCash", v)
                b.done(if (v == 1) "Cash enabled" else "Cash disabled")
            }
            "changeMyAccountType" -> {
                val u = b.me(c)
                val g = groupFor(u, q.str("accountId") ?: q.str("groupId"), q.int("typeId") ?: q.int("accountType"))
                u.addProperty("_activeAccountId", g.str("id"))
                u.addProperty("activeAccountType", g.int("accountType") ?: 1)
                ok(lmGroup(u, g), "Account switched")
            }
            else -> null
        }
    }

    // ---- users ----

    fun normMobile(m: String?): String? {
        val d = m?.filter { it.isDigit() || it == '+' } ?: return null
        if (d.count { it.isDigit() } < 6) return null
        return if (d.startsWith("+")) d else "+$d"
    }

    fun userByMobile(m: String?): JsonObject? {
        val n = normMobile(m) ?: return null
        return b.users.values.firstOrNull { normMobile(it.str("mobile")) == n }
    }

    private fun register(q: JsonObject): JsonObject {
        val mobile = normMobile(q.str("mobile") ?: ((q.str("mobileCountryCode") ?: "") + (q.str("mobileExceptCode") ?: "")))
            ?: throw Reply(20000, "Please enter a valid mobile number")
        val email = q.str("email")?.trim()
        if (email.isNullOrEmpty() || !email.contains("@")) throw Reply(20000, "Please enter a valid e-mail")
        if (q.str("fName").isNullOrBlank()) throw Reply(20000, "Please enter your first name")
        if (userByMobile(mobile) != null) throw Reply(20000, "This mobile number is already registered")
        if (b.users.values.any { it.str("email").equals(email, true) }) throw Reply(20000, "This e-mail is already registered")
        val id = b.newId("u")
        val ref = q.str("referredBy")?.takeIf { it.isNotBlank() }
        if (ref != null && b.users.values.none { referralCode(it).equals(ref, true) }) throw Reply(20000, "Unknown referral code")
        val promo = (q.int("recievePromoAndOffers") ?: 0) == 1
        val u = jobj(
            "id" to id, "title" to q.str("title"), "fName" to q.str("fName"), "lName" to q.str("lName"), "email" to email,
            "mobile" to mobile, "mobileCountryCode" to q.str("mobileCountryCode"), "mobileExceptCode" to q.str("mobileExceptCode"),
            "image" to "", "apiToken" to "tok-" + java.util.UUID.randomUUID(), "firebaseToken" to firebaseToken(id),
            "activeAccountType" to 1, "preferredRouteCount" to 0, "realTimeLocation" to 0, "overallRating" to 5.0,
            "createdAt" to jobj("date" to b.now(), "timezone" to "UTC"),
            "notificationPreferences" to jobj("push" to true, "email" to promo, "sms" to false),
            "_referredBy" to ref, "_promoApp" to promo, "_promoEmail" to promo,
            "_activeCountry" to q.str("activeCountry"), "_deviceId" to q.str("deviceId"),
        )
        b.users[id] = u
        newGroup(u, "Personal", 1, null, 1)
        b.newSession(id)
        // Pending invitations sent to this mobile before registration now belong to the user.
        for (g in groups.values) for (m in g.arr("members").map { it.asJsonObject })
            if (m.str("userId") == null && normMobile(m.str("mobile")) == mobile) {
                m.addProperty("userId", id)
                notify(id, "Invitation", "You are invited to ${g.str("name")}", 1, g.str("id"), g.int("accountType"))
            }
        // A new rider gets the welcome bonus (the "Welcome ride" incentive) with the registration reply.
        val reply = u.public().also { it.add("goldenCoupon", jobj("name" to "Welcome ride", "description" to "10 off your next 3 rides")) }
        return b.ok(reply, "Registration successful")
    }

    /** An unsigned JWT whose "uid" claim is the user id (the Firebase Auth stand-in may decode it). */
    private fun firebaseToken(uid: String): String {
        val enc = Base64.getUrlEncoder().withoutPadding()
        val head = enc.encodeToString("""{"alg":"none","typ":"JWT"}""".toByteArray())
        // Unlike a Firebase custom token, which is RS256-signed and also carries iss, sub, aud and
        // exp claims, this token's body has only uid and iat, and its signature part is empty.
        val body = enc.encodeToString("""{"uid":"$uid","iat":${System.currentTimeMillis() / 1000}}""".toByteArray())
        return "$head.$body."
    }

    fun fullName(u: JsonObject) = listOfNotNull(u.str("fName"), u.str("lName")).joinToString(" ")

    fun referralCode(u: JsonObject) = "REF" + (u.str("id") ?: "").uppercase()

    private fun promo(u: JsonObject, k: String) = u.get(k)?.let { if (it.isJsonNull) false else it.asBoolean } ?: false

    /** "dd-MM-yyyy" (as the app sends it) -> "yyyy-MM-dd" (as it reads it back). */
    private fun isoDate(s: String): String {
        val p = s.split("-", "/")
        return if (p.size == 3 && p[2].length == 4) "${p[2]}-${p[1].padStart(2, '0')}-${p[0].padStart(2, '0')}" else s
    }

    fun notify(userId: String, title: String, message: String, type: Int, dataId: String?, groupType: Int?) {
        notifications.getOrPut(userId) { mutableListOf() }.add(jobj(
            "id" to b.newId("n"), "title" to title, "message" to message, "notificationType" to type,
            "dataId" to dataId, "groupType" to groupType, "status" to 0, "created_at" to b.now(),
        ))
    }

    private fun helpTree(): JsonArray {
        fun qn(id: String, q: String, a: String?, subs: List<JsonObject> = emptyList()) =
            jobj("id" to id, "question" to q, "answer" to a, "subQuestion" to jarr(subs))
        return jarr(listOf(
            qn("h1", "Booking a ride", null, listOf(
                qn("h11", "How do I book a ride?", "Choose your pick-up and drop-off, pick a car and confirm."),
                qn("h12", "Can I book for someone else?", "Yes, set the pick-up to their location."),
            )),
            qn("h2", "Payments", null, listOf(
                qn("h21", "Which payment methods are accepted?", "Cards and, where enabled, cash."),
                qn("h22", "How do I add a card?", "Open Payment, tap Add card and enter the card details."),
            )),
            qn("h3", "I lost an item", "Open the trip in Your trips and choose Lost item."),
        ).map { jobj("question" to it) })
    }

    // ---- address book ----

    private fun addressBook(u: JsonObject): JsonObject {
        val list = addresses[u.str("id")].orEmpty()
        fun hw(t: String) = list.lastOrNull { it.str("type") == t || (it.str("type") == null && it.str("name").equals(t, true)) }
        val home = hw("home"); val work = hw("work")
        val favs = list.filter { it !== home && it !== work && it.str("type") != "home" && it.str("type") != "work" }
        val recent = b.booking.trips.values.filter { it.str("_userId") == u.str("id") }.mapNotNull { it.obj("dropOff") }
            .distinctBy { it.str("address") ?: it.str("name") }.reversed().take(5).mapIndexed { i, d ->
                jobj("id" to "recent$i", "name" to d.str("name"), "address" to d.str("address"), "city" to d.str("city"),
                    "latitude" to d.num("latitude"), "longitude" to d.num("longitude"), "landmarkId" to 0)
            }
        return jobj("home" to home, "work" to work, "favourites" to jarr(favs), "recent" to jarr(recent), "addresses" to jarr(list))
    }

    // ---- cards ----

    private fun addCard(u: JsonObject, q: JsonObject): JsonObject {
        val enc = q.str("cardDetails") ?: throw Reply(20000, "Card details missing")
        val cardJson = b.cse.decrypt(enc) ?: throw Reply(20000, "The card details could not be read")
        val number = cardJson.str("number")?.filter { it.isDigit() } ?: ""
        if (number.length < 12 || !luhn(number)) throw Reply(20000, "Invalid card number")
        val m = cardJson.int("expiryMonth") ?: 0
        val y = cardJson.int("expiryYear") ?: 0
        if (m !in 1..12 || y < 2000) throw Reply(20000, "Invalid expiry date")
        val variant = cardType(number)
        val ref = "ref" + java.util.UUID.randomUUID().toString().replace("-", "").take(16)
        val id = b.newId("card")
        val card = jobj(
            "id" to id, "userId" to u.str("id"), "providerReference" to ref, "paymentMode" to 2, "provider" to 1, "status" to 1,
            "created_at" to b.now(), "updated_at" to b.now(), "_month" to m, "_year" to y,
            "responseData" to jobj(
                "cardSummary" to number.takeLast(4), "expiryDate" to "$m/$y", "cardHolderName" to cardJson.str("holderName"),
                "paymentMethodVariant" to variant, "paymentMethod" to variant,
                "recurring.recurringDetailReference" to ref, "recurring.shopperReference" to u.str("id"),
            ),
        )
        val list = cards.getOrPut(u.str("id")!!) { mutableListOf() }
        list.add(card)
        // The first card becomes the personal account's payment method.
        val personal = personal(u)
        if (personal.str("paymentMethodId") == null) {
            personal.addProperty("paymentMethodId", id); personal.addProperty("paymentType", 2)
        }
        return b.ok(card.public().also { it.addProperty("expiryStatus", expired(card)) }, "Card added")
    }

    private fun luhn(n: String): Boolean {
        var sum = 0
        for ((i, ch) in n.reversed().withIndex()) {
            var d = ch - '0'
            if (i % 2 == 1) { d *= 2; if (d > 9) d -= 9 }
            sum += d
        }
        return sum % 10 == 0
    }

    private fun cardType(n: String): String = when {
        n.startsWith("4") -> "visa"
        n.take(2).toIntOrNull() in 51..55 || n.take(4).toIntOrNull() in 2221..2720 -> "mc"
        n.startsWith("34") || n.startsWith("37") -> "amex"
        n.startsWith("6011") || n.startsWith("65") -> "discover"
        n.take(2) in listOf("30", "36", "38") -> "diners"
        n.take(4).toIntOrNull() in 3528..3589 -> "jcb"
        else -> "unknown"
    }

    fun expired(card: JsonObject): Boolean {
        val cal = Calendar.getInstance()
        val now = cal.get(Calendar.YEAR) * 12 + cal.get(Calendar.MONTH) + 1
        return (card.int("_year") ?: 0) * 12 + (card.int("_month") ?: 0) < now
    }

    fun card(u: JsonObject, id: String?): JsonObject? =
        cards[u.str("id")]?.firstOrNull { it.str("id") == id || it.str("providerReference") == id }

    fun cardById(id: String?): JsonObject? = cards.values.flatten().firstOrNull { it.str("id") == id }

    private fun cardListItem(u: JsonObject, card: JsonObject): JsonObject {
        val o = card.public()
        o.addProperty("expiryStatus", expired(card))
        val using = groups.values.filter { it.str("paymentMethodId") == card.str("id") && it.str("_organiser") == u.str("id") }
        o.add("personal", jarr(using.filter { it.int("accountType") == 1 }.map { lmGroup(u, it) }))
        o.add("family", jarr(using.filter { it.int("accountType") == 2 }.map { lmGroup(u, it) }))
        o.add("business", jarr(using.filter { it.int("accountType") == 3 }.map { lmGroup(u, it) }))
        o.add("groups", jarr(using.filter { it.int("accountType") == 4 }.map { lmGroup(u, it) }))
        return o
    }

    // ---- user accounts ----

    private fun newGroup(u: JsonObject, name: String, type: Int, pm: String?, paymentType: Int): JsonObject {
        val id = b.newId("g")
        val g = jobj("id" to id, "name" to name, "accountType" to type, "paymentType" to if (pm == null) 1 else paymentType,
            "paymentMethodId" to pm, "isUserEnableCash" to if (type == 1) 1 else 0, "_organiser" to u.str("id"), "created_at" to b.now(),
            "members" to jarr(listOf(jobj("id" to b.newId("m"), "userId" to u.str("id"), "name" to fullName(u),
                "mobile" to u.str("mobile"), "status" to 1, "isUserEnableCash" to 1, "prefPaymentMode" to 2))))
        groups[id] = g
        return g
    }

    private fun invite(g: JsonObject, admin: JsonObject, mobileIn: String): JsonObject? {
        val mobile = normMobile(mobileIn) ?: return null
        if (normMobile(admin.str("mobile")) == mobile) return null
        if (g.arr("members").any { normMobile(it.asJsonObject.str("mobile")) == mobile && it.asJsonObject.int("status") != 2 }) return null
        val invitee = userByMobile(mobile)
        val m = jobj("id" to b.newId("m"), "userId" to invitee?.str("id"), "name" to (invitee?.let { fullName(it) } ?: mobile),
            "mobile" to mobile, "status" to 0, "isUserEnableCash" to 0, "prefPaymentMode" to 2)
        g.getAsJsonArray("members").add(m)
        if (invitee != null) notify(invitee.str("id")!!, "Invitation", "${fullName(admin)} invited you to ${g.str("name")}", 1, g.str("id"), g.int("accountType"))
        return m
    }

    private fun removeMember(g: JsonObject, pred: (JsonObject) -> Boolean): Boolean {
        val a = g.getAsJsonArray("members") ?: return false
        val it = a.iterator()
        var removed = false
        while (it.hasNext()) {
            val m = it.next().asJsonObject
            if (m.str("userId") != g.str("_organiser") && pred(m)) { it.remove(); removed = true }
        }
        return removed
    }

    fun member(g: JsonObject, u: JsonObject): JsonObject? =
        g.arr("members").map { it.asJsonObject }.firstOrNull { it.str("userId") == u.str("id") && it.int("status") == 1 }

    fun personal(u: JsonObject): JsonObject =
        groups.values.firstOrNull { it.int("accountType") == 1 && it.str("_organiser") == u.str("id") } ?: newGroup(u, "Personal", 1, null, 1)

    /** The accounts the user administers or has joined. */
    fun groupsOf(u: JsonObject): List<JsonObject> =
        listOf(personal(u)) + groups.values.filter { it.int("accountType") != 1 && (it.str("_organiser") == u.str("id") || member(it, u) != null) }

    private fun groupFor(u: JsonObject, id: String?, type: Int?): JsonObject {
        if (id.isNullOrEmpty() || id == "0") {
            if (type == null || type == 1) return personal(u)
            throw Reply(20000, "Account not found")
        }
        val g = groups[id] ?: throw Reply(20000, "Account not found")
        if (g.str("_organiser") != u.str("id") && g.arr("members").none { it.asJsonObject.str("userId") == u.str("id") })
            throw Reply(20000, "Account not found")
        return g
    }

    fun activeAccount(u: JsonObject): JsonObject =
        u.str("_activeAccountId")?.let { groups[it] }?.takeIf { it in groupsOf(u) } ?: personal(u)

    /** LMGroup keys, seen by user u. */
    fun lmGroup(u: JsonObject, g: JsonObject): JsonObject {
        val pmId = g.str("paymentMethodId")
        val owner = b.users[g.str("_organiser")]
        val card = owner?.let { card(it, pmId) }
        return jobj(
            "id" to g.str("id"), "groupId" to g.str("id"), "name" to g.str("name"), "type" to g.int("accountType"),
            "accountType" to g.int("accountType"), "paymentType" to g.int("paymentType"), "paymentMethodId" to pmId,
            "prefPaymentMode" to (member(g, u)?.int("prefPaymentMode") ?: g.int("prefPaymentMode") ?: 2),
            "paymentMethod" to card?.let {
                jobj("id" to it.str("id"), "providerReference" to it.str("providerReference"), "responseData" to it.obj("responseData"),
                    "expiryStatus" to expired(it))
            },
        )
    }

    private fun userAccounts(u: JsonObject): JsonObject {
        val mine = groupsOf(u)
        return jobj(
            "activeAccount" to lmGroup(u, activeAccount(u)),
            "personal" to jarr(mine.filter { it.int("accountType") == 1 }.map { lmGroup(u, it) }),
            "familyGroup" to jarr(mine.filter { it.int("accountType") == 2 }.map { lmGroup(u, it) }),
            "businessGroup" to jarr(mine.filter { it.int("accountType") == 3 }.map { lmGroup(u, it) }),
            "groups" to jarr(mine.filter { it.int("accountType") == 4 }.map { lmGroup(u, it) }),
            "isCardAdded" to cards[u.str("id")].orEmpty().isNotEmpty(),
            "invitationCount" to invitations(u).size(),
            "pendingAmount" to money(u.num("_pendingAmount") ?: 0.0),
            "pendingAmountCurrency" to CURRENCY, "currency" to CURRENCY,
            "isOneSignalSubscribed" to 1, "shouldActivateIncentive" to false, "riderReferralAmount" to 10.0,
            "userData" to jobj("image" to u.str("image"), "name" to fullName(u), "overallRating" to (u.num("overallRating") ?: 5.0)),
        )
    }

    private fun groupDetails(u: JsonObject, g: JsonObject): JsonObject {
        val owner = b.users[g.str("_organiser")]
        val ownerCards = owner?.let { cards[it.str("id")] }.orEmpty()
        return jobj(
            "id" to g.str("id"), "name" to g.str("name"), "accountType" to g.int("accountType"),
            "organiser" to jobj("id" to g.str("_organiser"), "name" to owner?.let { fullName(it) }, "status" to 1),
            "members" to jarr(g.arr("members").map { it.asJsonObject }),
            "paymentMethodId" to g.str("paymentMethodId"), "paymentType" to g.int("paymentType"),
            "isUserEnableCash" to (g.int("isUserEnableCash") ?: 0),
            "userPaymentMethods" to jarr((if (owner?.str("id") == u.str("id")) ownerCards else ownerCards.filter { it.str("id") == g.str("paymentMethodId") })
                .map { jobj("id" to it.str("id"), "providerReference" to it.str("providerReference"), "responseData" to it.obj("responseData"), "expiryStatus" to expired(it)) }),
        )
    }

    private fun invitations(u: JsonObject): JsonArray = jarr(groups.values.flatMap { g ->
        g.arr("members").map { it.asJsonObject }
            .filter { it.int("status") == 0 && (it.str("userId") == u.str("id") || normMobile(it.str("mobile")) == normMobile(u.str("mobile"))) }
            .map { m ->
                val admin = b.users[g.str("_organiser")]
                jobj("id" to m.str("id"), "dataId" to g.str("id"), "groupType" to g.int("accountType"), "notificationType" to 1,
                    "dataTitle" to g.str("name"), "name" to admin?.let { fullName(it) }, "image" to admin?.str("image"),
                    "title" to "Invitation", "message" to "${admin?.let { fullName(it) }} invited you to ${g.str("name")}",
                    "status" to 0, "created_at" to g.str("created_at"))
            }
    })

    companion object {
        const val CURRENCY = "CHF"
    }
}
