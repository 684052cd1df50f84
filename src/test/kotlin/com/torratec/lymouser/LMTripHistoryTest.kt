package com.torratec.lymouser

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import adyen.com.adyencse.pojo.Card
import com.google.gson.Gson
import com.theartofdev.edmodo.cropper.CropImageActivity
import com.torratec.lymouser.activity.LMContainerActivity
import com.torratec.lymouser.activity.LMReceiptImageActivity
import com.torratec.lymouser.activity.issues.LMIssueWithInvoiceActivity
import com.torratec.lymouser.activity.issues.LMIssueWithRideActivity
import com.torratec.lymouser.activity.issues.LMLostAndFoundActivity
import com.torratec.lymouser.activity.issues.LMNeedReceiptActivity
import com.torratec.lymouser.activity.issues.LMTechnicalProblemActivity
import com.torratec.lymouser.activity.lymoinfo.LMLymoAboutActivity
import com.torratec.lymouser.api.LMAPIConstants
import com.torratec.lymouser.api.LMRetrofitClient
import com.torratec.lymouser.api.request.LMBaseRequest
import com.torratec.lymouser.api.request.booking.LMRequestBuildRequest
import com.torratec.lymouser.api.request.payment.LMAddCardRequest
import com.torratec.lymouser.dialogs.LMAddTipDialog
import com.torratec.lymouser.dialogs.LMEditDialog
import com.torratec.lymouser.fragment.LMTechnicalProblemFragment
import com.torratec.lymouser.fragment.info.LMContactUsFragment
import com.torratec.lymouser.fragment.trips.LMTripDetailsFragment
import com.torratec.lymouser.fragment.trips.LMTripsFragment
import com.torratec.lymouser.models.LMGroup
import com.torratec.lymouser.models.LMLocation
import com.torratec.lymouser.models.LMRouteInfo
import com.torratec.lymouser.utils.LMPreference
import com.whiteelephant.monthpicker.MonthPickerDialog
import com.whinc.widget.ratingbar.RatingBar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.util.Calendar
import java.util.Date

/** Trip history, a trip's details, and what a rider can do about a past trip. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LMTripHistoryTest : LMStandInRun() {


    // ---- shared steps ----

    /** A ride through the stand-in: the app's request/build call, then the dispatcher's steps. */
    private fun rideTrip(byCard: Boolean = false, via: LMLocation? = null, onTheWay: (String) -> Unit = {}): String {
        // A card trip needs a stored card and active account first, so addCard runs before the
        // booking and the request is sent with payment type 2 instead of 1.
        if (byCard) addCard()
        val req = LMRequestBuildRequest()
        req.sessionId = LMPreference.getSessionId(app)
        req.routeInfo = LMRouteInfo().apply {
            pickUp = LMLocation().apply { name = "Zürich HB"; address = "Bahnhofplatz, 8001 Zürich"; latitude = 47.3779; longitude = 8.5403 }
            dropOff = LMLocation().apply { name = "ETH"; address = "Rämistrasse 101, 8092 Zürich"; latitude = 47.3763; longitude = 8.5477 }
            // Without a via the list stays null rather than empty. With a via the route has three
            // stops, which the rating test counts.
            vias = via?.let { arrayListOf(it) }
        }
        req.driverIds = listOf("drv1")
        req.paymentTypeId = if (byCard) 2 else 1
        // The booking must come back with statusCode 10000 before any dispatcher step runs.
        // Otherwise driverAccepts would have no request to accept.
        assertEquals(10000, LMRetrofitClient.createNodeClient(app).requestBuild(req).execute().body()!!.statusCode)
        // The trip id returned here is the key that every later backend helper and assertion uses.
        val tid = backend.driverAccepts()
        // The hook runs while the trip is accepted but not yet finished. The rating test uses it
        // to request and accept a split fare.
        onTheWay(tid)
        // The trip is only finished after arrive, start and end in this order, and only then does
        // it belong in the history.
        backend.driverArrives(tid); backend.tripStarts(tid); backend.tripEnds(tid)
        return tid
    }

    /** A card added as the card screen adds it, and the active account stored as it then stores it. */
    private fun addCard() {
        val card = Card.Builder().setNumber("4111111111111111").setHolderName("Test Rider").setCvc("737")
            .setExpiryMonth("03").setExpiryYear("2030").setGenerationTime(Date()).build()
        val r = LMAddCardRequest()
        r.sessionId = LMPreference.getSessionId(app)
        // The card details are sent only in the form that Card.serialize produces with the public
        // key constant, never as plain fields.
        r.cardDetails = card.serialize(LMAPIConstants.ADYEN_CSE_PUBLIC_KEY)
        r.regCard = 1
        assertEquals(10000, LMRetrofitClient.create(app).addCard(r).execute().body()!!.statusCode)
        // After the card is added, the user's accounts are fetched again. The active one is stored
        // as LMGroup JSON, as the app keeps it, so card payment screens find it.
        val accounts = LMBaseRequest().also { it.sessionId = LMPreference.getSessionId(app) }
        val active = LMRetrofitClient.create(app).getUserAccounts(accounts).execute().body()!!.data!!.activeAccount
        LMPreference.setActiveAccount(app, Gson().toJson(active, LMGroup::class.java))
    }

    /** The container as the side menu's "Trips" (or another opener) starts it. */
    private fun container(id: Int, name: String, extra: (Intent) -> Unit = {}): LMContainerActivity {
        // FRAGMENT_ID picks the container's fragment. Id 4 with the trips title is how every test
        // here opens the trips list.
        val intent = Intent(app, LMContainerActivity::class.java).putExtra("FRAGMENT_ID", id).putExtra("FRAGMENT_NAME", name)
        extra(intent)
        return launch(intent) as LMContainerActivity
    }

    /**
     * Idling the main looper lets pending fragment transactions commit first. The last match is
     * the most recently added fragment of that type, or null when none is added, which the issue
     * test relies on.
     */
    private fun <T : Fragment> AppCompatActivity.top(type: Class<T>): T? {
        shadowOf(android.os.Looper.getMainLooper()).idle()
        return supportFragmentManager.fragments.lastOrNull { type.isInstance(it) }?.let { type.cast(it) }
    }

    private fun laidOut(rv: RecyclerView): RecyclerView {
        // The view is measured and laid out at an exact 1080x1920 so the RecyclerView binds its
        // rows. Without a layout pass, findViewHolderForAdapterPosition finds no holder.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        rv.layout(0, 0, 1080, 1920)
        return rv
    }

    private fun tapRow(rv: RecyclerView, position: Int) {
        // If the row at that position is not bound, the !! fails the test here rather than at a
        // later assertion.
        laidOut(rv).findViewHolderForAdapterPosition(position)!!.itemView.performClick()
        // The click's posted work, such as a fragment change or a started dialog, only runs once
        // the looper is idled.
        shadowOf(android.os.Looper.getMainLooper()).idle()
    }

    /** Waits for the trips list, then taps its first trip. */
    private fun tapFirstTrip(activity: LMContainerActivity) {
        val list = activity.top(LMTripsFragment::class.java)!!.requireView().findViewById<RecyclerView>(R.id.trips)
        // Trips arrive from the backend asynchronously, so the tap waits for at least one row
        // instead of tapping an empty list.
        waitUntil { (list.adapter?.itemCount ?: 0) > 0 }
        tapRow(list, 0)
    }

    /** Opens the trips list (menu "Trips"), taps the trip and waits for its details. */
    private fun openDetails(): Pair<LMContainerActivity, View> {
        val activity = container(4, app.getString(R.string.trips))
        tapFirstTrip(activity)
        val details = activity.top(LMTripDetailsFragment::class.java)!!.requireView()
        // The driver name is empty until the trip's details have loaded, so a non-empty name means
        // the other fields are filled as well.
        waitUntil { details.findViewById<TextView>(R.id.driver_name).text.isNotEmpty() }
        return activity to details
    }

    /**
     * This is null when no toast has been shown yet, so callers that use !! expect one.
     */
    private fun toast(): String? = ShadowToast.getTextOfLatestToast()?.toString()

    private fun editDialog(activity: LMContainerActivity): LMEditDialog {
        shadowOf(android.os.Looper.getMainLooper()).idle()
        // The dialog is shown through the fragment manager with this tag. The cast fails if a
        // click did not open it.
        return activity.supportFragmentManager.findFragmentByTag("LMEditDialog") as LMEditDialog
    }

    private fun submitEdit(dialog: LMEditDialog, text: String) {
        // The email dialog reuses the route-name field and save button ids, so one helper serves
        // the report and receipt emails.
        dialog.requireView().findViewById<EditText>(R.id.fav_edit_route_name).setText(text)
        dialog.requireView().findViewById<View>(R.id.fav_route_save).performClick()
        shadowOf(android.os.Looper.getMainLooper()).idle()
    }

    private fun infoAndHelp(row: Int): Intent {
        // The help row's click only starts an intent. The intent is returned so the test can
        // launch it, and !! fails when nothing was started.
        val about = launch(Intent(app, LMLymoAboutActivity::class.java))
        about.findViewById<View>(row).performClick()
        return nextStarted(about)!!
    }

    @Test
    fun browsesTripsByMonthAndAccountAndOpensATrip() {
        signIn()
        val tid = rideTrip()
        val activity = container(4, app.getString(R.string.trips))
        val view = activity.top(LMTripsFragment::class.java)!!.requireView()
        val list = view.findViewById<RecyclerView>(R.id.trips)
        waitUntil { (list.adapter?.itemCount ?: 0) == 1 }
        val now = Calendar.getInstance()
        // In the current month the next arrow is hidden, so history cannot be browsed into the
        // future.
        assertEquals(View.INVISIBLE, view.findViewById<View>(R.id.nextDate).visibility)

        // Previous month: nothing there, and the next arrow comes back.
        view.findViewById<View>(R.id.prevDate).performClick()
        // One step back shows the empty state, because the only trip was ridden this month.
        waitUntil { view.findViewById<View>(R.id.noTrips).visibility == View.VISIBLE }
        assertEquals(View.VISIBLE, view.findViewById<View>(R.id.nextDate).visibility)
        view.findViewById<View>(R.id.nextDate).performClick()
        waitUntil { list.visibility == View.VISIBLE }
        assertEquals(View.INVISIBLE, view.findViewById<View>(R.id.nextDate).visibility)

        // Month picker: the same month a year ago is asked for with that month and year.
        view.findViewById<View>(R.id.monthView).performClick()
        // The month picker is a plain dialog, found as the latest one shown.
        val picker = ShadowDialog.getLatestDialog() as MonthPickerDialog
        // Only the year changes, so the pick is the current month one year back.
        picker.setSelectedYear(now.get(Calendar.YEAR) - 1)
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitUntil { view.findViewById<View>(R.id.noTrips).visibility == View.VISIBLE }
        // Each recorded call is a pair of path and request body, and the second part is the JSON
        // text that was sent.
        val asked = backend.calls.last { it.first.endsWith("fetchTrips") }.second
        // Calendar.MONTH counts from zero, so the app must add one. For example, March is 2 in
        // Calendar and must be sent as "month":3.
        assertTrue(asked, asked.contains("\"month\":${now.get(Calendar.MONTH) + 1}") && asked.contains("\"year\":${now.get(Calendar.YEAR) - 1}"))
        // Back to this month by the arrows (12 steps forward).
        repeat(12) {
            // Each click must produce a new backend call before the next click, so the twelve
            // steps are not merged. Twelve steps from one year back land on the current month.
            val sent = backend.calls.size
            view.findViewById<View>(R.id.nextDate).performClick()
            waitUntil { backend.calls.size > sent }
            advance(100)
        }
        waitUntil { list.visibility == View.VISIBLE && (list.adapter?.itemCount ?: 0) == 1 }

        // Account filter: the personal account is asked for by its id.
        val spinner = view.findViewById<android.widget.Spinner>(R.id.profile_spinner)
        // Position 1 of the profile spinner is used as the personal account, and its id and name
        // are checked below.
        val personal = spinner.adapter.getItem(1) as LMGroup
        val fetches = backend.calls.count { it.first.endsWith("fetchTrips") }
        // The drop-down row is clicked directly, as a rider would tap it, instead of calling
        // setSelection.
        spinner.adapter.getDropDownView(1, null, spinner).performClick()
        waitUntil { backend.calls.count { it.first.endsWith("fetchTrips") } > fetches }
        val filtered = backend.calls.last { it.first.endsWith("fetchTrips") }.second
        // The account id is sent quoted as a JSON string, not as a number.
        assertTrue(filtered, filtered.contains("\"accountId\":\"${personal.id}\""))
        assertEquals(personal.name, view.findViewById<TextView>(R.id.profile_name).text.toString())

        // A tap opens the trip's details with it.
        tapFirstTrip(activity)
        val details = activity.top(LMTripDetailsFragment::class.java)!!
        // The details fragment gets the whole trip as the serializable TRIP_DATA argument, and its
        // id must be the ridden trip's.
        assertEquals(tid, (details.requireArguments().getSerializable("TRIP_DATA") as com.torratec.lymouser.api.response.trip.LMTripResponse.Trip).id)
    }

    @Test
    fun emailsTheMonthlyReportAndChecksTheAddress() {
        signIn()
        // The stored email is what prefills the report dialog.
        LMPreference.setUserEmail(app, "rider@example.org")
        rideTrip()
        val activity = container(4, app.getString(R.string.trips))
        val view = activity.top(LMTripsFragment::class.java)!!.requireView()
        view.findViewById<View>(R.id.send_report).performClick()
        val dialog = editDialog(activity)
        assertEquals("rider@example.org", dialog.requireView().findViewById<EditText>(R.id.fav_edit_route_name).text.toString())

        // An empty address does not send or toast. The field keeps focus instead.
        submitEdit(dialog, "")
        assertTrue(dialog.requireView().findViewById<EditText>(R.id.fav_edit_route_name).hasFocus())
        submitEdit(dialog, "not-an-address")
        // A malformed address gives the email validation toast and records no report.
        assertEquals(app.getString(R.string.validation_valid_email), toast())
        assertTrue(backend.tripReports().isEmpty())

        submitEdit(dialog, "reports@example.org")
        waitUntil { backend.tripReports().isNotEmpty() }
        val report = backend.tripReports().single()
        assertEquals("reports@example.org", report.get("email").asString)
        // The report is for the current month, again one more than Calendar.MONTH.
        assertEquals(Calendar.getInstance().get(Calendar.MONTH) + 1, report.get("month").asInt)
    }

    @Test
    fun showsTheTripsDetailsAndItsTollReceipts() {
        signIn()
        val tid = rideTrip()
        // The trip gets a toll of 4.5 with two receipt images, which the details must show as a
        // fare line and a receipt button.
        backend.tollOnTrip(tid, 4.5, listOf(backend.url + "/files/a.jpg", backend.url + "/files/b.jpg"))
        val (activity, details) = openDetails()
        assertEquals("Luca Meier", details.findViewById<TextView>(R.id.driver_name).text.toString())
        assertEquals("ZH 101 001", details.findViewById<TextView>(R.id.car_number).text.toString())
        // The toll is formatted with two decimals, so 4.5 must show as 4.50.
        assertTrue(details.findViewById<TextView>(R.id.toll_in_actual_fare).text.startsWith("4.50"))
        assertEquals(View.VISIBLE, details.findViewById<View>(R.id.showTollReceipt).visibility)

        details.findViewById<View>(R.id.showTollReceipt).performClick()
        val started = nextStarted(activity)!!
        assertEquals(LMReceiptImageActivity::class.java.name, started.component!!.className)
        @Suppress("UNCHECKED_CAST")
        val images = started.getSerializableExtra("RECEIPT_IMAGE") as ArrayList<com.torratec.lymouser.models.LMRecord>
        // The receipt screen receives the records in the order the backend listed the images.
        assertEquals(listOf(backend.url + "/files/a.jpg", backend.url + "/files/b.jpg"), images.map { it.image })
        val receipts = launch(started)
        // The pager has one page per receipt image, so two images give two pages.
        assertEquals(2, receipts.findViewById<androidx.viewpager.widget.ViewPager>(R.id.receiptDialogPager).adapter!!.count)
    }

    @Test
    fun ratesTheDriverFromHistoryButNotWithZeroStars() {
        signIn()
        // The second user exists only so a split fare can be accepted by another session while the
        // trip is live.
        val friend = backend.registerUser("+41795551234", fName = "Mia", lName = "Keller", email = "mia@example.org").get("sessionId").asString
        val tid = rideTrip(via = LMLocation().apply { name = "Bellevue"; latitude = 47.3667; longitude = 8.5450 }) { tid ->
            post("user/splitfare/request", json("sessionId" to LMPreference.getSessionId(app), "tripId" to tid, "mobile" to "+41795551234"))
            // The friend accepts during the trip, and the details then list two rows under
            // splitFareLayoutExpand.
            post("user/splitfare/request/accept", json("sessionId" to friend, "tripId" to tid))
        }
        backend.tollOnTrip(tid, 4.5, listOf(backend.url + "/files/a.jpg", backend.url + "/files/b.jpg"))
        val (activity, details) = openDetails()
        val addresses = details.findViewById<android.widget.TableLayout>(R.id.addressContainer)
        // The address table has one row per stop, so the via makes three.
        assertEquals(3, addresses.childCount)                      // pick-up, via, drop-off
        assertEquals(2, details.findViewById<android.widget.LinearLayout>(R.id.splitFareLayoutExpand).childCount)
        assertEquals(View.VISIBLE, details.findViewById<View>(R.id.userRateLayout).visibility)

        details.findViewById<View>(R.id.rateSubmit).performClick()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        // With no stars set, submitting sends no review request at all.
        assertTrue(backend.calls.none { it.first.endsWith("user/trip/review") })

        details.findViewById<RatingBar>(R.id.rate_driver).count = 4
        details.findViewById<View>(R.id.rateSubmit).performClick()
        waitUntil { details.findViewById<View>(R.id.userRatedLayout).visibility == View.VISIBLE }
        // The backend stores the review on the trip, and the rating sent must be the four stars
        // set above.
        assertEquals(4, backend.trip(tid)!!.getAsJsonObject("userReview").get("rating").asInt)
        assertEquals(View.GONE, details.findViewById<View>(R.id.userRateLayout).visibility)
        // The reload after the review rebuilds the details without doubling anything.
        assertEquals(3, addresses.childCount)
        // The drop-off row must still be the third child after the reload, so the rebuild replaced
        // the rows rather than appending to them.
        assertNotNull(addresses.getChildAt(2).findViewById<View>(R.id.address_drop_off))
        assertEquals(2, details.findViewById<android.widget.LinearLayout>(R.id.splitFareLayoutExpand).childCount)
        details.findViewById<View>(R.id.showTollReceipt).performClick()
        // The toll receipts are still two after the reload, not doubled.
        assertEquals(2, (nextStarted(activity)!!.getSerializableExtra("RECEIPT_IMAGE") as ArrayList<*>).size)
    }

    @Test
    fun tipsACardTripWithinSixteenMinutes() {
        signIn()
        // Only a card trip offers a tip, so the trip is paid by card.
        val tid = rideTrip(byCard = true)
        val (activity, details) = openDetails()
        val tipRow = details.findViewById<View>(R.id.tipLayout)
        assertEquals(View.VISIBLE, tipRow.visibility)

        tipRow.performClick()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        val dialog = activity.supportFragmentManager.findFragmentByTag("LMAddTipDialog") as LMAddTipDialog
        dialog.requireView().findViewById<View>(R.id.confirmTip).performClick()   // no amount chosen
        shadowOf(android.os.Looper.getMainLooper()).idle()
        // Confirming without an amount keeps the dialog added and sends nothing.
        assertTrue(dialog.isAdded)
        dialog.requireView().findViewById<View>(R.id.tip_2chf).performClick()
        // A custom amount chosen in between, then the preset again: the preset is what is sent.
        dialog.requireView().findViewById<View>(R.id.otherTips).performClick()
        val custom = ShadowDialog.getLatestDialog()
        custom.findViewById<EditText>(R.id.edit_tip_amount).setText("3")
        custom.findViewById<View>(R.id.confirm_custom_tip).performClick()
        dialog.requireView().findViewById<View>(R.id.tip_2chf).performClick()
        dialog.requireView().findViewById<View>(R.id.confirmTip).performClick()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        // The dialog removes itself only once it has sent the tip.
        assertFalse("the tip dialog did not send a tip", dialog.isAdded)
        // The tip row stops being clickable once the tip is recorded, which marks the point where
        // the backend holds it.
        waitUntil { !tipRow.isClickable }
        // The tip is stored on the trip's actual fare as the string "2.00".
        assertEquals("2.00", backend.trip(tid)!!.getAsJsonObject("fare").getAsJsonObject("actualFare").get("tip").asString)
        assertTrue(details.findViewById<TextView>(R.id.tip).text.startsWith("2.00"))
    }

    @Test
    fun noTipAfterSixteenMinutes() {
        signIn()
        val tid = rideTrip(byCard = true)
        // With the booking moved back 17 minutes, the details must hide the tip row entirely.
        backend.bookedMinutesAgo(tid, 17)
        val (_, details) = openDetails()
        assertEquals(View.GONE, details.findViewById<View>(R.id.tipLayout).visibility)
    }

    @Test
    fun reportsAnIssueWithATripFromHelpAndFromTheDetails() {
        signIn()
        val tid = rideTrip()
        // The help screen's report-issue row opens the container with the list of issue types.
        val activity = launch(infoAndHelp(R.id.report_issue)) as LMContainerActivity
        val types = activity.findViewById<RecyclerView>(R.id.recycler_questions)
        tapRow(types, 1)                                           // "issue with the fare" (2)
        tapFirstTrip(activity)
        val contact = activity.top(LMContactUsFragment::class.java)!!.requireView()
        contact.findViewById<View>(R.id.submit).performClick()
        // Submitting without a message shows the validation toast and sends nothing.
        assertEquals(app.getString(R.string.validation_message), toast())
        contact.findViewById<EditText>(R.id.message_box).setText("Charged twice")
        contact.findViewById<View>(R.id.submit).performClick()
        // The wait ends only when the issue is stored and the contact form has left the container.
        waitUntil { backend.issues().isNotEmpty() && activity.top(LMContactUsFragment::class.java) == null }
        val issue = backend.issues().single()
        assertEquals(tid, issue.get("tripId").asString)
        assertEquals(2, issue.get("issueType").asInt)
        assertEquals("Charged twice", issue.get("message").asString)

        // From a trip's details: "issue with the driver" (3).
        val (detailsActivity, details) = openDetails()
        // From the details, the driver issue opens the contact form inside the same container,
        // with the trip already chosen.
        details.findViewById<View>(R.id.issue_with_driver).performClick()
        val form = detailsActivity.top(LMContactUsFragment::class.java)!!.requireView()
        form.findViewById<EditText>(R.id.message_box).setText("Rude driver")
        form.findViewById<View>(R.id.submit).performClick()
        waitUntil { backend.issues().size == 2 }
        // The second issue carries type 3 and the same trip.
        assertEquals(3, backend.issues()[1].get("issueType").asInt)
        assertEquals(tid, backend.issues()[1].get("tripId").asString)
    }

    @Test
    fun reportsALostItemButNotWithoutANumber() {
        signIn()
        val tid = rideTrip()
        val activity = launch(infoAndHelp(R.id.lost_item)) as LMContainerActivity
        tapFirstTrip(activity)
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.findViewById<TextView>(R.id.lost_item_message).text.contains("15"))
        // Without a contact number, sending keeps the dialog open.
        dialog.findViewById<View>(R.id.reportItemSend).performClick()
        assertTrue(dialog.isShowing)
        dialog.findViewById<EditText>(R.id.lost_item_contact_number).setText("+41791112233")
        dialog.findViewById<View>(R.id.reportItemSend).performClick()
        waitUntil { backend.lostItems().isNotEmpty() }
        // Once the report is stored, the dialog closes.
        assertFalse(dialog.isShowing)
        assertEquals(tid, backend.lostItems().single().get("tripId").asString)
        assertEquals("+41791112233", backend.lostItems().single().get("contactNumber").asString)
    }

    @Test
    fun sendsTheReceiptFromHelpAndFromTheDetails() {
        signIn()
        LMPreference.setUserEmail(app, "rider@example.org")
        val tid = rideTrip()
        val activity = launch(infoAndHelp(R.id.report_issue)) as LMContainerActivity
        tapRow(activity.findViewById(R.id.recycler_questions), 0)   // "need a receipt" (6)
        tapFirstTrip(activity)
        val dialog = editDialog(activity)
        assertEquals("rider@example.org", dialog.requireView().findViewById<EditText>(R.id.fav_edit_route_name).text.toString())
        // An incomplete address is rejected with the same toast as in the report dialog.
        submitEdit(dialog, "bad@")
        assertEquals(app.getString(R.string.validation_valid_email), toast())
        submitEdit(dialog, "me@example.org")
        waitUntil { backend.receiptEmails().isNotEmpty() }
        assertEquals(tid, backend.receiptEmails()[0].get("tripId").asString)
        assertEquals("me@example.org", backend.receiptEmails()[0].get("email").asString)

        // From the details: the receipt screen, prefilled with the driver's address.
        val (detailsActivity, details) = openDetails()
        details.findViewById<View>(R.id.need_receipt).performClick()
        val receipt = launch(nextStarted(detailsActivity)!!) as LMNeedReceiptActivity
        assertEquals("luca@drivers.invalid", receipt.findViewById<EditText>(R.id.emailAddress).text.toString())
        receipt.findViewById<EditText>(R.id.emailAddress).setText("other@example.org")
        receipt.findViewById<View>(R.id.needReceipt).performClick()
        // The details path sends a second receipt email to the address that was typed, not to the
        // prefilled one.
        waitUntil { backend.receiptEmails().size == 2 }
        assertEquals("other@example.org", backend.receiptEmails()[1].get("email").asString)
    }

    @Test
    fun contactsTheDriverAboutRideInvoiceAndLostItem() {
        signIn()
        // With the rider's code at +41, the call to the driver is placed at once.
        LMPreference.setMobileCode(app, "+41")
        rideTrip()
        val (activity, details) = openDetails()

        details.findViewById<View>(R.id.issue_with_my_ride).performClick()
        val ride = launch(nextStarted(activity)!!) as LMIssueWithRideActivity
        ride.findViewById<View>(R.id.callDriver).performClick()
        // The call is placed as a tel: Uri with the driver's number.
        assertEquals("tel:+417900001", nextStarted(ride)!!.data.toString())
        ride.findViewById<View>(R.id.emailDRiver).performClick()
        // The email is offered through a chooser, so the mail intent is read from the chooser's
        // EXTRA_INTENT.
        val mail = nextStarted(ride)!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(app.getString(R.string.issue_with_my_ride), mail.getStringExtra(Intent.EXTRA_SUBJECT))
        assertEquals("luca@drivers.invalid", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)!![0])

        details.findViewById<View>(R.id.issue_with_my_invoice).performClick()
        val invoice = launch(nextStarted(activity)!!) as LMIssueWithInvoiceActivity
        invoice.findViewById<View>(R.id.emailDRiver).performClick()
        assertEquals(app.getString(R.string.issue_with_my_invoice),
            nextStarted(invoice)!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_SUBJECT))

        // A rider outside +41 is first told the driver is independent, then the call is placed.
        LMPreference.setMobileCode(app, "+33")
        // The code was changed to +33 just before this, so the lost-item call goes through the
        // information dialog.
        details.findViewById<View>(R.id.lost_item).performClick()
        val lost = launch(nextStarted(activity)!!) as LMLostAndFoundActivity
        lost.findViewById<View>(R.id.callDriver).performClick()
        // Until the dialog is dismissed, no call intent is started.
        assertNull(nextStarted(lost))
        val info = ShadowDialog.getLatestDialog()
        (info.findViewById<View>(R.id.callContact) ?: info.findViewById(R.id.okayButton)).performClick()
        // After the dialog, the same number is called as for a +41 rider.
        assertEquals("tel:+417900001", nextStarted(lost)!!.data.toString())
    }

    /** The crop screen as the app starts it: picks the image, crops it 1:1 and hands back the result. */
    private fun cropPicked(host: Activity) {
        // The app starts the crop screen for a result, and that request is captured here to be
        // answered later.
        val cropIntent = shadowOf(host).nextStartedActivityForResult
        assertEquals(CropImageActivity::class.java.name, cropIntent.intent.component!!.className)
        val crop = launch(cropIntent.intent) as CropImageActivity
        val picked = File(app.cacheDir, "shot.png")
        // A 40x30 PNG written to the cache directory stands in for the image picked from the
        // gallery or camera.
        picked.outputStream().use { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        val pick = shadowOf(crop).nextStartedActivityForResult
        // The picked file is fed back to the crop screen as a file Uri with RESULT_OK.
        shadowOf(crop).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))
        crop.cropButton.performClick()
        // The crop screen's own result code and data are delivered to the host, as when the crop
        // screen finishes.
        shadowOf(host).receiveResult(cropIntent.intent, shadowOf(crop).resultCode, shadowOf(crop).resultIntent)
    }

    private fun uploadAndRemove(host: Activity, tiles: RecyclerView) {
        // Camera and storage permissions are granted first so that the tile tap goes straight to
        // the crop screen without a prompt.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
        // At first the only tile is the upload tile at position 0.
        tapRow(tiles, 0)
        cropPicked(host)
        // Each cropped image adds one tile, so the count goes from 1 to 2 and then to 3.
        waitUntil { tiles.adapter!!.itemCount == 2 }
        tapRow(tiles, 1)                                           // the upload tile now comes last
        cropPicked(host)
        waitUntil { tiles.adapter!!.itemCount == 3 }
        // Remove the newest screenshot.
        laidOut(tiles).findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.file_upload_close).performClick()
        // Removing a tile drops the count back to 2 and must call deleteDocument, which leaves one
        // uploaded screenshot.
        waitUntil { tiles.adapter!!.itemCount == 2 }
        assertTrue(backend.calls.any { it.first.endsWith("deleteDocument") })
    }

    @Test
    fun reportsATechnicalIssueWithScreenshotsFromHelp() {
        signIn()
        val activity = launch(infoAndHelp(R.id.report_technical_issue)) as LMContainerActivity
        val form = activity.top(LMTechnicalProblemFragment::class.java)!!.requireView()
        form.findViewById<View>(R.id.submit).performClick()
        // Submitting without a message shows a toast that contains the please-add-message text.
        assertTrue(toast()!!.contains(app.getString(R.string.please_add_message)))
        uploadAndRemove(activity, form.findViewById(R.id.screenShotFile))
        form.findViewById<EditText>(R.id.message_box).setText("The map stays blank")
        form.findViewById<View>(R.id.submit).performClick()
        waitUntil { backend.issues().isNotEmpty() }
        val issue = backend.issues().single()
        // A technical issue from help is sent as type 6.
        assertEquals(6, issue.get("issueType").asInt)
        // Only the one screenshot left after the removal is sent.
        assertEquals(1, issue.getAsJsonArray("imageIds").size())
    }

    @Test
    fun reportsATechnicalIssueAboutATripFromItsDetails() {
        signIn()
        val tid = rideTrip()
        val (activity, details) = openDetails()
        details.findViewById<View>(R.id.report_technical_issue).performClick()
        val screen = launch(nextStarted(activity)!!) as LMTechnicalProblemActivity
        uploadAndRemove(screen, screen.findViewById(R.id.screenShotFile))
        screen.findViewById<EditText>(R.id.message_box).setText("Receipt shows the wrong time")
        screen.findViewById<View>(R.id.submit).performClick()
        waitUntil { backend.issues().isNotEmpty() }
        val issue = backend.issues().single()
        assertEquals(tid, issue.get("tripId").asString)
        // The technical issue from the details carries the trip id and the one remaining
        // screenshot.
        assertEquals(1, issue.getAsJsonArray("imageIds").size())
        waitUntil { screen.isFinishing }                   // once the reply has come
    }
}
