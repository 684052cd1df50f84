package com.torratec.lymouser

import android.app.Dialog
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.GridView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.database.FirebaseDatabase
import com.torratec.lymouser.activity.LMContainerActivity
import com.torratec.lymouser.activity.book.LMTripActivity
import com.torratec.lymouser.activity.home.LMHomeActivity
import com.torratec.lymouser.activity.registration.LMLanguageSelectionActivity
import com.torratec.lymouser.api.LMRetrofitClient
import com.torratec.lymouser.api.request.booking.LMRequestBuildRequest
import com.torratec.lymouser.app.LMConstants
import com.torratec.lymouser.models.LMLocation
import com.torratec.lymouser.models.LMRouteInfo
import com.torratec.lymouser.models.LMSplitFareUser
import com.torratec.lymouser.utils.LMPreference
import com.whinc.widget.ratingbar.RatingBar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The trip screen, from a driver's acceptance to the end-of-ride screen. */
@RunWith(RobolectricTestRunner::class)
class LMTripTest : LMStandInRun() {

    private fun place(name: String, lat: Double, lng: Double) = LMLocation().apply {
        this.name = name; address = "$name, Zürich"; city = "Zürich"; countryCode = "CH"; latitude = lat; longitude = lng
    }

    private val city = place("Hauptbahnhof", 47.3779, 8.5403)

    /** A request built through the app's node client for a signed-in user, accepted by drv1; the trip screen as LMHomeActivity.openTrip starts it. */
    private fun acceptedTrip(pickUp: LMLocation = city): Pair<LMTripActivity, String> {
        signIn()
        // The home screen asked for location before any trip could be booked.
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION)
        LMConstants.isFinishActivityCalled = false
        val route = route(pickUp)
        val tripId = booked(route)
        val intent = Intent(app, LMTripActivity::class.java)
            .putExtra("CURRENT_TRIP_ID", tripId).putExtra("ROUTE_INFO", route).putExtra("ZONE_ID", 1).putExtra("notificationType", 0)
        val trip = launch(intent) as LMTripActivity
        waitUntil { LMPreference.getCurrentTripStatus(app) == 1L && trip.findViewById<TextView>(R.id.driverName).text.contains("Luca") }
        return trip to tripId
    }

    private fun route(pickUp: LMLocation) = LMRouteInfo().apply { this.pickUp = pickUp; dropOff = place("Bellevue", 47.3667, 8.5450); vias = ArrayList() }

    /** A request built through the app's node client for drv1, accepted by him; returns the trip id. */
    private fun booked(route: LMRouteInfo): String {
        val request = LMRequestBuildRequest().apply {
            sessionId = LMPreference.getSessionId(app); routeInfo = route; zoneId = 1; orderBy = "cheapest"
            vehicleCategoryId = 1; driverIds = listOf("drv1")
        }
        assertEquals(10000, LMRetrofitClient.createNodeClient(app).requestBuild(request).execute().body()!!.statusCode)
        return backend.driverAccepts()
    }

    private fun started(from: android.app.Activity): Intent? {
        val a = shadowOf(from).peekNextStartedActivity() ?: shadowOf(app).peekNextStartedActivity()
        return a
    }

    private fun latestDialog(): Dialog = ShadowDialog.getLatestDialog()

    private fun called(path: String) = backend.calls.filter { it.first.endsWith(path) }

    /** Runs a trip to its end and returns the ride-complete intent the trip screen starts. */
    private fun endedTrip(): Pair<Intent, String> {
        val (trip, tid) = acceptedTrip()
        // The home screen stores the rider's active (personal, card-less) account before booking.
        LMPreference.setActiveAccount(app, "{\"id\":\"acct\",\"type\":1,\"paymentType\":1,\"prefPaymentMode\":0}")
        backend.driverArrives(tid); backend.tripStarts(tid); backend.tripEnds(tid)
        waitUntil { started(trip)?.component?.className == LMContainerActivity::class.java.name }
        return started(trip)!! to tid
    }

    // Accepted -> arrived -> started -> ended with receipt -> ride-complete container 7
    @Test
    fun followsTheTripThroughItsStatusesToTheRideCompleteScreen() {
        val (trip, tid) = acceptedTrip()
        assertEquals(tid, LMPreference.getCurrentTripId(app))
        backend.driverMoves("drv1", 47.3959, 8.5403)          // 2 km north of the pick-up: 240 s at the stand-in's 30 km/h
        waitUntil { trip.findViewById<TextView>(R.id.eta).text.toString() == "4min" }
        backend.driverArrives(tid)
        waitUntil { LMPreference.getCurrentTripStatus(app) == 2L }
        waitUntil { trip.findViewById<View>(R.id.request_layout_driver_arrived).visibility == View.VISIBLE }
        backend.tripStarts(tid)
        waitUntil { LMPreference.getCurrentTripStatus(app) == 3L }
        assertFalse(trip.isFinishing)
        backend.tripEnds(tid)
        waitUntil { trip.isFinishing }
        val next = started(trip)!!
        assertEquals(LMContainerActivity::class.java.name, next.component!!.className)
        assertEquals(7, next.getIntExtra("FRAGMENT_ID", 0))
        assertEquals(tid, next.getStringExtra("TRIP_ID"))
        assertTrue(next.getLongExtra("ENDED_ON", 0) > 0)
        assertTrue(next.hasExtra("RECEIPT_DETAILS"))
    }

    // The heartbeat is renewed while the trip screen is up, so a working connection shows no lost-connection banner.
    @Test
    fun heartbeatIsRenewedWhileTheTripScreenIsUp() {
        val (trip, _) = acceptedTrip()
        LMPreference.setHeartBeatUpdatedTime(app, System.currentTimeMillis() - 20000)   // the last renewal 20 s ago
        advance(10000)
        assertEquals(View.GONE, trip.findViewById<View>(R.id.networkInfoLayout).visibility)
    }

    // currentTrip emptied on the user node -> home
    @Test
    fun emptiedCurrentTripSendsTheRiderHome() {
        val (trip, _) = acceptedTrip()
        FirebaseDatabase.getInstance().reference.child("user").child(LMPreference.getUserId(app)!!).child("currentTrip").setValue("")
        waitUntil { started(trip)?.component?.className == LMHomeActivity::class.java.name }
    }

    // Call and message the driver; outside +41 the independent-driver dialog
    @Test
    fun contactsTheDriverDirectlyOnlyWithSwissNumbers() {
        val (trip, _) = acceptedTrip()
        LMPreference.setMobileCode(app, "+41")
        trip.findViewById<View>(R.id.driverCall).performClick()
        val call = shadowOf(trip).nextStartedActivity
        assertTrue(call.data.toString(), call.data.toString().contains("41790000"))
        trip.findViewById<View>(R.id.driverSMS).performClick()
        val sms = shadowOf(trip).nextStartedActivity
        assertTrue(sms.data.toString(), sms.data.toString().contains("41790000"))
        LMPreference.setMobileCode(app, "+33")
        trip.findViewById<View>(R.id.driverCall).performClick()
        assertNull(shadowOf(trip).nextStartedActivity)
        assertTrue(latestDialog().isShowing)
    }

    // The driver cancels with a fee -> the fee dialog (not the rating dialog)
    @Test
    fun driverCancellationWithAFeeShowsTheFee() {
        val (trip, tid) = acceptedTrip()
        ShadowDialog.reset()
        backend.driverCancels(tid, fee = 10.0)
        waitUntil { ShadowDialog.getLatestDialog()?.findViewById<View>(R.id.dialogOkay) != null }
        val dialog = latestDialog()
        assertNull(dialog.findViewById<View>(R.id.okay))
        assertTrue(dialog.findViewById<TextView>(R.id.driver_contact).text.endsWith("Proof no: VTC-drv1"))
        assertFalse(trip.isFinishing)
    }

    // No heartbeat for over 10 s -> banner; fresh again -> banner gone, network log sent; other session -> logout
    @Test
    fun showsTheNetworkBannerWhenTheHeartbeatIsStaleAndLogsOutOnAnotherSession() {
        val (trip, _) = acceptedTrip()
        val banner = trip.findViewById<View>(R.id.networkInfoLayout)
        LMPreference.setHeartBeatUpdatedTime(app, System.currentTimeMillis() - 11_000)
        advance(3100)
        waitUntil { banner.visibility == View.VISIBLE }
        LMPreference.setHeartBeatUpdatedTime(app, System.currentTimeMillis())
        advance(3100)
        waitUntil { banner.visibility == View.GONE }
        waitUntil { called("user/add/network-log").isNotEmpty() }

        FirebaseDatabase.getInstance().reference.child("userSession").child(LMPreference.getUserId(app)!!).setValue("another-device")
        waitUntil { started(trip)?.component?.className == LMLanguageSelectionActivity::class.java.name }
    }

    // Rating and comment sent with finishTrip; trip counter
    @Test
    fun ratesCommentsAndFinishesTheRide() {
        val (intent, tid) = endedTrip()
        val tripCount = LMPreference.getTripCount(app)
        val done = launch(intent)
        val view = done.window.decorView
        assertEquals(View.VISIBLE, view.findViewById<View>(R.id.tipContainer).visibility)
        view.findViewById<RatingBar>(R.id.driver_rating).getChildAt(4).performClick()
        view.findViewById<EditText>(R.id.comments).setText("Smooth ride")
        view.findViewById<View>(R.id.rideCompleteDone).performClick()
        waitUntil { LMPreference.getTripCount(app) == tripCount + 1 }
        val review = backend.trip(tid)!!.getAsJsonObject("userReview")
        assertEquals(5, review.get("rating").asInt)
        assertEquals("Smooth ride", review.get("review").asString)
        waitUntil { LMPreference.getCurrentTripId(app) == null && nextStarted(done)?.component?.className == LMHomeActivity::class.java.name }
        assertEquals(0L, LMPreference.getCurrentTripStatus(app))
    }

    // A preset tapped again after a custom tip selects that preset again
    @Test
    fun presetTipTappedAfterACustomTipIsSent() {
        val (intent, _) = endedTrip()
        val view = launch(intent).window.decorView
        val fare = view.findViewById<TextView>(R.id.fare)
        view.findViewById<View>(R.id.tip_2chf).performClick()
        val withTwo = fare.text.toString()
        view.findViewById<View>(R.id.otherTips).performClick()
        latestDialog().findViewById<EditText>(R.id.edit_tip_amount).setText("3")
        latestDialog().findViewById<View>(R.id.confirm_custom_tip).performClick()
        view.findViewById<View>(R.id.tip_2chf).performClick()
        assertEquals(withTwo, fare.text.toString())
        view.findViewById<View>(R.id.rideCompleteDone).performClick()
        waitUntil { called("user/v1/tip/pay").isNotEmpty() }
        assertEquals(2.0, com.google.gson.JsonParser().parse(called("user/v1/tip/pay").last().second).asJsonObject.get("amount").asDouble, 0.0)
    }

    // A refused tip re-enables Done and sends no finishTrip; no tips 15 minutes after the end
    @Test
    fun refusedTipReenablesDoneAndTipsCloseAfterFifteenMinutes() {
        val (intent, _) = endedTrip()
        val done = launch(intent)
        done.window.decorView.findViewById<View>(R.id.tip_1chf).performClick()
        val button = done.window.decorView.findViewById<View>(R.id.rideCompleteDone)
        button.performClick()
        assertFalse(button.isEnabled)
        waitUntil { called("user/v1/tip/pay").isNotEmpty() && button.isEnabled }
        assertTrue(called("user/finishTrip").isEmpty())

        val late = launch(Intent(intent).putExtra("ENDED_ON", System.currentTimeMillis() - 15 * 60 * 1000 - 1000))
        assertEquals(View.GONE, late.window.decorView.findViewById<View>(R.id.tipContainer).visibility)
    }

    // Cancel -> cancel details -> dialog -> yes confirms the swipe -> trip cancelled at the backend -> home
    @Test
    fun cancelsTheTripThroughTheCancelDialog() {
        val (trip, tid) = acceptedTrip()
        ShadowDialog.reset()
        trip.findViewById<View>(R.id.cancelBooking).performClick()
        waitUntil { ShadowDialog.getLatestDialog()?.findViewById<View>(R.id.dialog_yes) != null }
        assertEquals(View.GONE, latestDialog().findViewById<View>(R.id.dialog_sub_title_cancel).visibility)
        latestDialog().findViewById<View>(R.id.dialog_yes).performClick()
        advance(500)
        waitUntil { started(trip)?.component?.className == LMHomeActivity::class.java.name }
        assertEquals(6, backend.trip(tid)!!.get("status").asInt)
        assertEquals("0.0", com.google.gson.JsonParser().parse(called("user/cancelTrip").last().second).asJsonObject.get("amount").asString)
    }

    // A cancel that can't reach the server gives the cancel button back, and the trip emptied later still sends the rider home.
    @Test
    fun cancelThatCannotBeSentCanBeTriedAgain() {
        val (trip, _) = acceptedTrip()
        ShadowDialog.reset()
        trip.findViewById<View>(R.id.cancelBooking).performClick()
        waitUntil { ShadowDialog.getLatestDialog()?.findViewById<View>(R.id.dialog_yes) != null }
        backend.shutdown()
        latestDialog().findViewById<View>(R.id.dialog_yes).performClick()
        advance(500)
        waitUntil { trip.findViewById<View>(R.id.cancelBooking).isEnabled }
        FirebaseDatabase.getInstance().reference.child("user").child(LMPreference.getUserId(app)!!).child("currentTrip").setValue("")
        waitUntil { started(trip)?.component?.className == LMHomeActivity::class.java.name }
    }

    // Change destination -> estimate dialog -> confirm -> waiting dialog -> driver accepts -> new drop-off applied
    @Test
    fun changesTheDestinationWhenTheDriverAccepts() {
        val (_, tid) = destinationChangeAccepted()
        waitUntil { called("user/v1/create/changedestination/details").isNotEmpty() }
        assertEquals("Zoo", backend.trip(tid)!!.getAsJsonObject("dropOff").get("name").asString)
    }

    /** Asks to change the destination to the zoo; returns once the driver has accepted and the waiting dialog is gone. */
    private fun destinationChangeAccepted(beforeTheAnswer: () -> Unit = {}): Pair<LMTripActivity, String> {
        val (trip, tid) = acceptedTrip()
        trip.findViewById<View>(R.id.changeDestination).performClick()
        latestDialog().findViewById<View>(R.id.dialog_yes).performClick()
        val search = shadowOf(trip).nextStartedActivityForResult
        assertTrue(search.intent.getBooleanExtra("CHANGE_DESTINATION", false))
        shadowOf(trip).receiveResult(search.intent, android.app.Activity.RESULT_OK, Intent().putExtra("SEARCH_LOCATION", place("Zoo", 47.3849, 8.5744)))
        waitUntil { ShadowDialog.getLatestDialog()?.findViewById<View>(R.id.newEstimate) != null }
        assertTrue(latestDialog().findViewById<TextView>(R.id.newEstimate).text.endsWith("CHF"))
        latestDialog().findViewById<View>(R.id.dialog_yes).performClick()
        waitUntil { ShadowDialog.getLatestDialog()?.findViewById<View>(R.id.changeDestinationAddress) != null }
        val waiting = latestDialog()
        assertEquals("Zoo, Zürich", waiting.findViewById<TextView>(R.id.changeDestinationAddress).text.toString())
        beforeTheAnswer()
        backend.driverAnswersDestinationChange(tid, accept = true)
        waitUntil { !waiting.isShowing }
        return trip to tid
    }

    // The loader over the new route ends with the ETA from HERE, and when the Google ETA can't be fetched.
    @Test
    fun theLoaderEndsAfterADestinationChangeWithTheHereEta() {
        LMPreference.useHere(app, true)
        destinationChangeAccepted()
        waitUntil { ShadowDialog.getShownDialogs().none { it.isShowing } }
    }

    @Test
    fun theLoaderEndsAfterADestinationChangeWhoseEtaFails() {
        destinationChangeAccepted { backend.shutdown() }
        waitUntil { ShadowDialog.getShownDialogs().none { it.isShowing } }
    }

    // Leaving the trip screen while the driver waits stops its waiting clock and its trip listeners.
    @Test
    fun leavingTheTripScreenStopsItsWaitingClock() {
        val (trip, tid) = acceptedTrip()
        backend.driverArrives(tid)
        val eta = trip.findViewById<TextView>(R.id.eta)
        waitUntil { eta.text.contains(app.getString(R.string.sec)) }
        launched[trip]!!.pause().stop().destroy()
        val shown = eta.text.toString()
        backend.tripStarts(tid)
        advance(5000)
        assertEquals(shown, eta.text.toString())
    }

    // Preferred pick-up at an airport -> guidance dialog with the exit matched by name
    @Test
    fun showsTheAirportPickUpGuidance() {
        val (trip, _) = acceptedTrip(place("Zürich Airport Exit 1", 47.4592, 8.5565))
        ShadowDialog.reset()
        trip.findViewById<View>(R.id.preferredPickUpAirport).performClick()
        waitUntil { ShadowDialog.getLatestDialog()?.findViewById<View>(R.id.utilsDialogTitle) != null }
        val dialog = latestDialog()
        assertTrue(dialog.isShowing)
        assertEquals("Zürich Airport", dialog.findViewById<TextView>(R.id.utilsDialogTitle).text.toString())
        assertEquals(View.VISIBLE, dialog.findViewById<View>(R.id.utilsPickUpExit).visibility)
        dialog.findViewById<View>(R.id.btnOk).performClick()
        assertFalse(dialog.isShowing)
    }

    // The driver cancels without a fee -> rate the driver -> review sent -> home, which stays (the next booking opens its own trip)
    @Test
    fun driverCancellationWithoutAFeeRatesTheDriverAndGoesHome() {
        val (trip, tid) = acceptedTrip()
        ShadowDialog.reset()
        backend.driverCancels(tid)
        waitUntil { ShadowDialog.getLatestDialog()?.findViewById<View>(R.id.okay) != null }
        val dialog = latestDialog()
        dialog.findViewById<RatingBar>(R.id.driver_rating).getChildAt(3).performClick()
        dialog.findViewById<View>(R.id.okay).performClick()
        waitUntil { started(trip)?.component?.className == LMHomeActivity::class.java.name }
        assertEquals(4, backend.trip(tid)!!.getAsJsonObject("userReview").get("rating").asInt)
        advance(1000)
        // The review's reply and the emptied current trip each send the trip screen home; the host opens home once.
        val toHome = generateSequence { nextStarted(trip) }.toList()
        assertTrue(toHome.all { it.component!!.className == LMHomeActivity::class.java.name })
        val home = launch(toHome.last())
        advance(1000)
        assertNull(nextStarted(home))
        assertFalse(home.isFinishing)
        val next = booked(route(city))
        var opened: Intent? = null
        waitUntil { nextStarted(home)?.also { opened = it } != null }
        assertEquals(LMTripActivity::class.java.name, opened!!.component!!.className)
        assertEquals(next, opened!!.getStringExtra("CURRENT_TRIP_ID"))
    }

    // Split the fare from the trip screen with a person picked from the phone book
    @Test
    fun splitsTheFareWithAPickedContact() {
        val friend = backend.registerUser("+41795551234", fName = "Mia", lName = "Keller", email = "mia@example.org").get("id").asString
        val (trip, tid) = acceptedTrip()
        phoneBook("Mia Keller" to "+41 79 555 12 34")
        trip.findViewById<View>(R.id.spitFare).performClick()
        val controller = Robolectric.buildActivity(LMContainerActivity::class.java, started(trip)!!).setup()
        val screen = controller.get()
        val grid = screen.findViewById<GridView>(R.id.split_fare_grid)
        waitUntil { grid.adapter.count == 2 }
        grid.performItemClick(null, 1, 1)
        pickContacts(screen, 0)
        waitUntil { grid.adapter.count == 3 }
        assertEquals("Mia Keller", (grid.adapter.getItem(1) as LMSplitFareUser).name)
        assertEquals(friend, backend.trip(tid)!!.getAsJsonArray("_split").single().asJsonObject.get("userId").asString)
        controller.destroy()   // its push receiver (a process-wide LocalBroadcastManager) must not outlive the test
    }

    // A fee the driver's cancellation leaves on a cash account is paid with a saved card
    @Test
    fun paysAnOutstandingAmountWithASavedCard() {
        val (_, tid) = acceptedTrip()
        val card = seedCard(LMPreference.getSessionId(app)!!)
        LMPreference.setActiveAccount(app, "{\"id\":\"acct\",\"type\":1,\"paymentType\":1,\"prefPaymentMode\":1}")
        ShadowDialog.reset()
        backend.driverCancels(tid, fee = 10.0)
        waitUntil { ShadowDialog.getLatestDialog()?.findViewById<View>(R.id.dialogOkay) != null }
        latestDialog().findViewById<View>(R.id.dialogOkay).performClick()
        waitUntil { ShadowDialog.getLatestDialog()?.findViewById<View>(R.id.payment_details) != null }
        val pending = latestDialog()
        assertEquals("10.00 CHF", pending.findViewById<TextView>(R.id.pendingAmount).text.toString())
        val list = pending.findViewById<RecyclerView>(R.id.payment_details)
        row(list, 0).findViewById<View>(R.id.cardLayout).performClick()
        row(list, 0)
        pending.findViewById<View>(R.id.make_payment_accept).performClick()
        waitUntil { called("user/payfare/amount").isNotEmpty() }
        assertTrue(called("user/payfare/amount").single().second.contains(card))
        assertEquals(0.0, backend.user(LMPreference.getUserId(app)!!)!!.get("_pendingAmount").asDouble, 0.0)
    }

    // Cash fails at the end of the ride -> the ride-complete screen switches the fare to a card
    @Test
    fun cashFailureSwitchesTheFareToACard() {
        val (intent, tid) = endedTrip()
        seedCard(LMPreference.getSessionId(app)!!, number = "4111111111111111")
        launch(intent)
        ShadowDialog.reset()
        backend.cashPaymentFails(tid)
        waitUntil { ShadowDialog.getLatestDialog()?.findViewById<View>(R.id.make_payment_recycler) != null }
        val pending = latestDialog()
        val list = pending.findViewById<RecyclerView>(R.id.make_payment_recycler)
        waitUntil { list.adapter?.itemCount == 1 }
        assertEquals(View.GONE, row(list, 0).findViewById<View>(R.id.editDeleteLayout).visibility)   // cards are chosen here, not edited
        row(list, 0).findViewById<View>(R.id.cardLayout).performClick()
        row(list, 0)
        pending.findViewById<View>(R.id.make_payment_accept).performClick()
        waitUntil { !pending.isShowing }
        val payment = backend.trip(tid)!!.getAsJsonObject("payment")
        assertEquals(2, payment.get("type").asInt)
        assertTrue(payment.toString(), payment.toString().contains("1111"))
    }
}
