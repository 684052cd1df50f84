/*
 * Drives the rider's booking flow in Robolectric, from the home screen through the pick-up and
 * drop-off editors, the place search, the car search, the confirm dialog and the request, against
 * the backend object and Firebase. The helpers build on each other: home signs in and opens the
 * home screen, routeTo hands it a finished route, confirmDialog waits for the driver confirmation,
 * and book sends the request. Assertions read what the app posted through backend.calls, which are
 * path and body pairs, and the dialogs through ShadowDialog. Values written straight into Firebase
 * play the dispatcher's events, and waitUntil polls each expected outcome.
 */
package com.torratec.lymouser

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.view.View
import com.torratec.lymouser.activity.book.LMTripActivity
import com.torratec.lymouser.activity.home.LMHomeActivity
import com.torratec.lymouser.activity.search.LMSearchPickUpDropOffActivity
import com.torratec.lymouser.models.LMLocation
import com.torratec.lymouser.utils.LMPreference
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import android.app.Dialog
import android.widget.ListView
import android.widget.TextView
import com.torratec.lymouser.activity.search.LMSearchLocationsActivity
import org.junit.Assert.assertFalse
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.model.LatLng
import com.google.firebase.database.FirebaseDatabase
import com.torratec.lymouser.activity.LMContainerActivity
import com.torratec.lymouser.activity.search.LMPickUpDropOffActivity
import com.torratec.lymouser.activity.search.novia.LMSearchPickDropActivity
import com.torratec.lymouser.fragment.search.LMMapSearchFragment

/** From the home screen through the editors, the car search and the request to a trip. */
@RunWith(RobolectricTestRunner::class)
class LMBookingTest : LMStandInRun() {


    /**
     * Grants fine and coarse location before launching, so the home screen starts with location
     * allowed; aRouteWithLocationRefusedShowsTheCars skips the grant to cover the refused case.
     */
    private fun home(): LMHomeActivity {
        signIn()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        return launch(Intent(app, LMHomeActivity::class.java)) as LMHomeActivity
    }

    /**
     * Name and address are both set to the same text, so the shown address can be compared with
     * the name, as homeAndWorkAreSavedAndHomeEdited does.
     */
    private fun place(name: String, lat: Double, lng: Double) = LMLocation().apply {
        this.name = name; address = name; latitude = lat; longitude = lng; city = "Zurich"
    }

    /** The editor's result for a pick-up and a destination, handed back to the home screen. */
    private fun routeTo(home: LMHomeActivity) {
        // The editor is never run here: its intent is checked and then answered directly with a
        // route map.
        home.findViewById<View>(R.id.pickUpAddress).performClick()
        val started = nextStarted(home)
        assertEquals(LMSearchPickUpDropOffActivity::class.java.name, started.component!!.className)
        // Keys are positions in the route: 0 is the pick-up and 1 the destination, the shape the
        // editors return under "SEARCH_LOCATION".
        val map = hashMapOf(0 to place("Bahnhofstrasse 1", 47.3720, 8.5390), 1 to place("Zurich Airport", 47.4500, 8.5610))
        shadowOf(home).receiveResult(started, Activity.RESULT_OK, Intent().putExtra("SEARCH_LOCATION", map))
    }

    /**
     * The full path: confirm dialog, yes, the backend's driver acceptance, and exactly one trip
     * screen carrying the trip id of the accepted request.
     */
    @Test
    fun bookingFromHomeReachesTheTripScreen() {
        val home = home()
        confirmDialog(home)
        val confirm = ShadowDialog.getLatestDialog()
        assertTrue(confirm.findViewById<TextView>(R.id.sourceLocation).text.startsWith("Bahnhofstrasse 1"))
        assertTrue(confirm.findViewById<TextView>(R.id.destinationLocation).text.startsWith("Zurich Airport"))
        // The confirm text must carry the proof number part, and not only the two addresses.
        assertTrue(confirm.findViewById<TextView>(R.id.booking_confirm_message_1).text.contains("(proof no. VTC-drv"))
        confirm.findViewById<View>(R.id.dialog_yes).performClick()
        waitUntil { backend.lastRequestId != null }
        backend.driverAccepts()
        var trip: Intent? = null
        // trip is captured while polling, so the intent that matched is the one whose extra is
        // checked on the next line.
        waitUntil { nextStarted(home)?.also { trip = it }?.component?.className == LMTripActivity::class.java.name }
        assertEquals(backend.tripOf(backend.lastRequestId), trip!!.getStringExtra("CURRENT_TRIP_ID"))
        settle(500)
        // After 500 ms no further activity has been started, so a single acceptance opens the trip
        // screen once and not twice.
        assertEquals(null, nextStarted(home))           // One accepted request, one trip screen
    }

    /** With location refused the map is never set up; a route from the editor still gets its cars. */
    @Test
    fun aRouteWithLocationRefusedShowsTheCars() {
        signIn()
        val home = launch(Intent(app, LMHomeActivity::class.java)) as LMHomeActivity
        routeTo(home)
        // Visibility of the best-cars view is the sign that the car search answered.
        waitUntil { home.findViewById<View>(R.id.cheapestBestCarsView).visibility == View.VISIBLE }
    }

    /** The cars shown are searched anew every 15 seconds. */
    @Test
    fun shownCarsAreSearchedAnewEvery15Seconds() {
        val home = home()
        routeTo(home)
        waitUntil { home.findViewById<View>(R.id.cheapestBestCarsView).visibility == View.VISIBLE }
        // Counts the searches made so far, so the wait below needs at least one new search after
        // the 15 seconds and not just the first.
        val searches = bodiesOf("best/cars").size
        advance(15000)
        waitUntil { bodiesOf("best/cars").size > searches }
    }

    /**
     * Null when no dialog was shown or the latest has no utilsDialogMessage view; the tests use
     * null to mean that no message dialog is up.
     */
    private fun latestDialogText(): String? =
        (ShadowDialog.getLatestDialog() as Dialog?)?.findViewById<TextView>(R.id.utilsDialogMessage)?.text?.toString()

    /**
     * Matches by path suffix and keeps the order of the calls, so last() is the most recent body
     * sent to that path.
     */
    private fun bodiesOf(path: String) = backend.calls.filter { it.first.endsWith(path) }.map { it.second }

    /** From home: a route and the cheapest standard car; the confirm dialog (yes / no to the driver) shows. */
    private fun confirmDialog(home: LMHomeActivity) {
        routeTo(home)
        waitUntil { home.findViewById<View>(R.id.cheapestBestCarsView).visibility == View.VISIBLE }
        // The cheapest standard car can only be tapped once the car view is shown; the dialog is
        // recognised by its dialog_yes button.
        home.findViewById<View>(R.id.cheapestStandard).performClick()
        waitUntil { ShadowDialog.getLatestDialog()?.findViewById<View>(R.id.dialog_yes) != null }
    }

    private fun book(home: LMHomeActivity) {
        confirmDialog(home)
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.dialog_yes).performClick()
        waitUntil { backend.lastRequestId != null }
        settle(1500)                                       // the app has the build reply and follows the request
    }

    /**
     * Answering no to the offered driver must start a new car search that blocks him, and must
     * send no request.
     */
    @Test
    fun refusingTheDriverSearchesAgainWithoutHim() {
        val home = home()
        confirmDialog(home)
        val searches = bodiesOf("best/cars").size
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.dialog_no).performClick()
        waitUntil { bodiesOf("best/cars").size > searches }
        // The pattern needs "drv1" inside the blockDrivers array, because [^]]* cannot pass its
        // closing bracket: ["drv3","drv1"] matches, while [] followed by a later "drv1" does not.
        assertTrue(Regex("\"blockDrivers\":\\[[^]]*\"drv1\"").containsMatchIn(bodiesOf("best/cars").last()))
        assertTrue(bodiesOf("request/build").isEmpty())
    }

    @Test
    fun allDriversRejectingShowsNoVehicle() {
        val home = home()
        // book leaves the request sent and followed, so the rejection below reaches an open
        // request.
        book(home)
        // The rider's node changes while the drivers are asked (here the side menu is updated): the app reads the request anew.
        FirebaseDatabase.getInstance().reference.child("user").child(LMPreference.getUserId(app)!!).child("menuUpdatedAt").setValue(1L)
        settle(500)
        backend.allDriversReject()
        waitUntil { latestDialogText() == app.getString(R.string.sorry_no_vehicle_available) }
        settle(500)
        // Counts every shown dialog with the no-vehicle text, so the same message shown twice
        // would fail.
        assertEquals(1, ShadowDialog.getShownDialogs().count {         // one rejection, one dialog
            it.findViewById<TextView>(R.id.utilsDialogMessage)?.text?.toString() == app.getString(R.string.sorry_no_vehicle_available) })
    }

    /**
     * With no drivers nearby, the first empty answer only shows the categories; the message must
     * come on the fifth empty search and not before.
     */
    @Test
    fun noVehicleFiveTimesInARow() {
        val home = home()
        backend.driversNearby = 0
        routeTo(home)
        // An empty answer still shows the category layout, and no message dialog may be up at this
        // point.
        waitUntil { home.findViewById<View>(R.id.categoryLayout).visibility == View.VISIBLE }
        assertTrue(latestDialogText() == null)
        repeat(4) { i ->
            routeTo(home)
            // The count waited for is i + 2 because the first route made search 1: i = 0 waits for
            // 2 and i = 3 waits for 5.
            waitUntil { bodiesOf("best/cars").size == i + 2 }
        }
        waitUntil { latestDialogText() == app.getString(R.string.sorry_no_vehicle_available) }
    }

    @Test
    fun anOutstandingAmountIsShownWithTheCardsToPayIt() {
        val home = home()
        // 12.5 is set for the signed-in rider before the route, so the search answers with an
        // amount owed, and the dialog shows it with the card views.
        backend.setPendingAmount(LMPreference.getUserId(app)!!, 12.5)
        routeTo(home)
        waitUntil { ShadowDialog.getLatestDialog()?.findViewById<TextView>(R.id.pendingAmount) != null }
        assertTrue(ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.pendingAmount).text.startsWith("12.5"))
    }

    /**
     * Auto-pick sends the listed drivers in the build body, and the searching dialog's cancel must
     * reach the cancel endpoint.
     */
    @Test
    fun autoPickRequestsTheListedDriversAndCanBeCancelled() {
        autoPickRequested()
        assertTrue(bodiesOf("request/build").single().contains("autopickDriverIds"))
        // single() also checks that exactly one shown dialog has a cancel text view.
        ShadowDialog.getShownDialogs().mapNotNull { it.findViewById<View>(R.id.text_cancel) }.single().performClick()
        waitUntil { bodiesOf("user/cancel/request").isNotEmpty() }
    }

    /**
     * Adding a stop gives three rows; done stays disabled until the new stop has a place, and the
     * returned map then has two entries, key 1 being the chosen place.
     */
    @Test
    fun stopsEditorKeepsDoneOffWhileAStopIsEmpty() {
        val home = home()
        home.findViewById<View>(R.id.pickUpAddress).performClick()
        val editor = launch(nextStarted(home))
        val list = editor.findViewById<ListView>(R.id.pickUpDropOffList)
        // Each call builds a fresh row view from the adapter, so rows reflect the list after every
        // change.
        fun row(i: Int) = list.adapter.getView(i, null, list)
        row(1).findViewById<View>(R.id.addNewLocation).performClick()
        val done = editor.findViewById<View>(R.id.searchDone)
        assertEquals(3, list.adapter.count)
        assertFalse(done.isEnabled)
        row(1).findViewById<View>(R.id.locationName).performClick()
        val search = nextStarted(editor)
        assertEquals(LMSearchLocationsActivity::class.java.name, search.component!!.className)
        shadowOf(editor).receiveResult(search, Activity.RESULT_OK,
            Intent().putExtra("SEARCH_LOCATION", place("Zurich Airport", 47.4500, 8.5610)))
        assertTrue(done.isEnabled)
        done.performClick()
        @Suppress("UNCHECKED_CAST")
        val result = shadowOf(editor).resultIntent.getSerializableExtra("SEARCH_LOCATION") as HashMap<Int, LMLocation>
        assertEquals(Activity.RESULT_OK, shadowOf(editor).resultCode)
        assertEquals(2, result.size)
        assertEquals("Zurich Airport", result[1]!!.name)
    }

    /** From home: a route, auto-pick, confirm; the request is sent. */
    private fun autoPickRequested() {
        val home = home()
        routeTo(home)
        // The auto-pick button only appears once the route's search has answered.
        waitUntil { home.findViewById<View>(R.id.autoPickSearch).visibility == View.VISIBLE }
        home.findViewById<View>(R.id.autoPickSearch).performClick()
        waitUntil { home.findViewById<View>(R.id.autoPickView).visibility == View.VISIBLE }
        home.findViewById<View>(R.id.confirmBooking).performClick()
        waitUntil { backend.lastRequestId != null }
    }

    /** Lets the looper and the network run for [ms] with nothing to wait for. */
    private fun settle(ms: Long) {
        // Uses the wall clock, so this waits real milliseconds while waitUntil keeps polling.
        val end = System.currentTimeMillis() + ms
        waitUntil { System.currentTimeMillis() > end }
    }

    /**
     * Name and address are the add-destination text, as a destination not yet chosen in the start
     * maps given to the editors.
     */
    private fun destinationPlaceholder() = LMLocation().apply { name = app.getString(R.string.add_destination); address = name }

    /** Lets [typed] enter a text where [results] lists the place predictions, then taps the first. */
    private fun pickFirstPrediction(results: RecyclerView, typed: () -> Unit) {
        // The autocomplete calls are counted first, so the wait needs a request caused by this
        // typing and not only results left from an earlier search.
        val searches = backend.calls.count { it.first.contains("autocomplete") }
        typed()
        waitUntil { backend.calls.count { it.first.contains("autocomplete") } > searches && results.adapter!!.itemCount > 0 }
        // The short pause lets the list bind its rows before the first one is tapped.
        settle(200)
        row(results, 0).performClick()
    }

    /**
     * Three rows come in: the stop is replaced through the place search, and the destination is
     * typed and picked from predictions. The map returned on done must keep both the names and the
     * predicted place's latitude.
     */
    @Test
    fun pickUpDropOffEditorReturnsPickUpStopAndDestination() {
        signIn()
        val start = hashMapOf(0 to place("Zürich HB", 47.3779, 8.5403), 1 to place("Bahnhofstrasse 50", 47.3717, 8.5390), 2 to destinationPlaceholder())
        val editor = launch(Intent(app, LMPickUpDropOffActivity::class.java).putExtra("SEARCH_LOCATION", start)
            .putExtra("CURRENT_LOCATION", place("Here", 47.3769, 8.5417)))
        val list = editor.findViewById<ListView>(R.id.pickUpDropOffList)
        list.adapter.getView(1, null, list).findViewById<View>(R.id.locationName).performClick()
        val stop = nextStarted(editor)
        assertEquals(LMSearchLocationsActivity::class.java.name, stop.component!!.className)
        shadowOf(editor).receiveResult(stop, Activity.RESULT_OK, Intent().putExtra("SEARCH_LOCATION", place("ETH Zürich", 47.3763, 8.5476)))
        pickFirstPrediction(editor.findViewById(R.id.searchList)) {
            list.adapter.getView(2, null, list).findViewById<EditText>(R.id.locationNameEdit).setText("Opernhaus")
        }
        // The typed row is ready only when its item holds the resolved address, not the typed
        // text.
        waitUntil { (list.adapter.getItem(2) as LMLocation).address?.startsWith("Falkenstrasse 1") == true }
        editor.findViewById<View>(R.id.searchDone).performClick()
        @Suppress("UNCHECKED_CAST")
        val route = shadowOf(editor).resultIntent.getSerializableExtra("SEARCH_LOCATION") as HashMap<Int, LMLocation>
        assertEquals(Activity.RESULT_OK, shadowOf(editor).resultCode)
        assertEquals(listOf("Zürich HB", "ETH Zürich"), listOf(route[0]!!.name, route[1]!!.name))
        // 47.3653 is the latitude the backend gives for the picked prediction, so the destination
        // in the result is the resolved place.
        assertEquals(47.3653, route[2]!!.latitude!!, 1e-4)
    }

    /**
     * This editor must stay open while only the pick-up is set and finish by itself once the
     * drop-off is chosen as well.
     */
    @Test
    fun pickDropEditorReturnsOnlyOncePickUpAndDropOffAreSet() {
        signIn()
        val start = hashMapOf(0 to place("Zürich HB", 47.3779, 8.5403), 1 to destinationPlaceholder())
        val editor = launch(Intent(app, LMSearchPickDropActivity::class.java).putExtra("SEARCH_LOCATION", start)
            .putExtra("CURRENT_LOCATION", place("Here", 47.3769, 8.5417)))
        val results = editor.findViewById<RecyclerView>(R.id.searchList)
        // The pick-up is cleared first, so it is empty before the search for ETH fills it.
        editor.findViewById<View>(R.id.pickUpDelete).performClick()
        pickFirstPrediction(results) {
            editor.findViewById<EditText>(R.id.pickUpLocation).setText("ETH")
            advance(500)
        }
        waitUntil { editor.findViewById<EditText>(R.id.pickUpLocation).text.startsWith("Rämistrasse 101") }
        // With the drop-off still a placeholder, choosing only the pick-up must not close the
        // editor.
        assertFalse(editor.isFinishing)
        advance(500)
        pickFirstPrediction(results) {
            editor.findViewById<EditText>(R.id.dropOffLocation).setText("Opernhaus")
            advance(500)
        }
        waitUntil { editor.isFinishing }
        @Suppress("UNCHECKED_CAST")
        val route = shadowOf(editor).resultIntent.getSerializableExtra("SEARCH_LOCATION") as HashMap<Int, LMLocation>
        // 47.3763 and 47.3653 are the latitudes of the two chosen predictions, in pick-up then
        // drop-off order.
        assertEquals(listOf(47.3763, 47.3653), listOf(route[0]!!.latitude, route[1]!!.latitude))
    }

    /** Home, the editor, and the place search its pick-up row opens (request 1005). */
    private fun placeSearchFromHome(): Triple<Activity, Intent, Activity> {
        // The editor, the intent it started and the launched search are all returned, so a test
        // can pass the search's result back into the editor through receiveResult.
        val home = home()
        home.findViewById<View>(R.id.pickUpAddress).performClick()
        val editor = launch(nextStarted(home))
        val list = editor.findViewById<ListView>(R.id.pickUpDropOffList)
        list.adapter.getView(0, null, list).findViewById<View>(R.id.locationName).performClick()
        val intent = nextStarted(editor)
        return Triple(editor, intent, launch(intent))
    }

    @Test
    fun textSearchReturnsThePlaceToTheEditor() {
        val (editor, intent, search) = placeSearchFromHome()
        pickFirstPrediction(search.findViewById(R.id.searchList)) {
            search.findViewById<EditText>(R.id.searchEditText).setText("Opernhaus")
        }
        waitUntil { search.isFinishing }
        // The search's own result code and intent are delivered, so the editor handles what the
        // search really returned.
        shadowOf(editor).receiveResult(intent, shadowOf(search).resultCode, shadowOf(search).resultIntent)
        val list = editor.findViewById<ListView>(R.id.pickUpDropOffList)
        // Row 0 is the pick-up row whose search was opened, and it now holds the full address of
        // the prediction.
        assertEquals("Falkenstrasse 1, Zürich, Switzerland", (list.adapter.getItem(0) as LMLocation).address)
    }

    /**
     * Covers choosing on the map: FRAGMENT_ID 5 must open the container with the map search
     * fragment; a camera move is reverse-geocoded into the shown text, and confirm hands the place
     * back through the search.
     */
    @Test
    fun mapPickIsReverseGeocodedAndReturned() {
        val (_, _, search) = placeSearchFromHome()
        // The device's next fix, which the home screen's location updates keep for the map.
        setDeviceLocation(47.3769, 8.5417)
        search.findViewById<View>(R.id.chooseFromMapLayout).performClick()
        val mapIntent = nextStarted(search)
        assertEquals(5, mapIntent.getIntExtra("FRAGMENT_ID", 0))
        val container = launch(mapIntent) as LMContainerActivity
        val fragment = container.supportFragmentManager.fragments.filterIsInstance<LMMapSearchFragment>().single()
        val shown = container.findViewById<TextView>(R.id.location_search)
        // Waits for both the map and a first address, so the gesture below cannot come before the
        // fragment is ready.
        waitUntil { fragment.googleMap != null && shown.text.isNotEmpty() }
        fragment.googleMap!!.simulateGesture(CameraUpdateFactory.newLatLng(LatLng(47.3650, 8.5470)))
        waitUntil { shown.text.startsWith("Falkenstrasse 1") }
        container.findViewById<View>(R.id.confirm).performClick()
        assertTrue(container.isFinishing)
        shadowOf(search).receiveResult(mapIntent, shadowOf(container).resultCode, shadowOf(container).resultIntent)
        val picked = shadowOf(search).resultIntent.getSerializableExtra("SEARCH_LOCATION") as LMLocation
        assertEquals(Activity.RESULT_OK, shadowOf(search).resultCode)
        // The returned latitude is the camera target of the gesture, to within 1e-6.
        assertEquals(47.3650, picked.latitude!!, 1e-6)
        assertEquals("Falkenstrasse 1, Zürich, Switzerland", picked.address)
    }

    /** A recent destination tapped in the place search comes back with its address (Robolectric's Geocoder finds no city). */
    @Test
    fun aRecentDestinationIsReturnedWithItsAddress() {
        signIn()
        // A request from this rider's own session with a route, accepted below, so the trip's
        // drop-off is what the recents list offers.
        val ride = json("sessionId" to LMPreference.getSessionId(app), "driverIds" to listOf("drv1"))
        ride.add("routeInfo", json().also {
            it.add("pickUp", json("name" to "Zürich HB", "address" to "Bahnhofplatz, 8001 Zürich", "latitude" to 47.3779, "longitude" to 8.5403))
            it.add("dropOff", json("name" to "Opernhaus", "address" to "Falkenstrasse 1, Zürich, Switzerland", "latitude" to 47.3653, "longitude" to 8.5466))
        })
        post("request/build", ride)
        backend.driverAccepts()
        // CHANGE_DESTINATION is passed, and the recents list must still fill from the accepted
        // trip.
        val search = launch(Intent(app, LMSearchLocationsActivity::class.java).putExtra("CHANGE_DESTINATION", true))
        val recents = search.findViewById<RecyclerView>(R.id.recentSearchList)
        waitUntil { (recents.adapter?.itemCount ?: 0) > 0 }
        row(recents, 0).performClick()
        assertTrue(search.isFinishing)
        val picked = shadowOf(search).resultIntent.getSerializableExtra("SEARCH_LOCATION") as LMLocation
        assertEquals(listOf("Opernhaus", "Falkenstrasse 1, Zürich, Switzerland"), listOf(picked.name, picked.address))
    }

    @Test
    fun homeAndWorkAreSavedAndHomeEdited() {
        val home = home()
        home.findViewById<View>(R.id.pickUpAddress).performClick()
        val editor = launch(nextStarted(home))
        // Each choice waits for its button, checks that the search is opened in home or work mode,
        // answers it, and waits until the address is shown.
        fun choose(button: Int, place: LMLocation, shownIn: Int) {
            waitUntil { editor.findViewById<View>(button).visibility == View.VISIBLE }
            editor.findViewById<View>(button).performClick()
            val search = nextStarted(editor)
            assertTrue(search.getBooleanExtra("IS_WORK_HOME", false))
            shadowOf(editor).receiveResult(search, Activity.RESULT_OK, Intent().putExtra("SEARCH_LOCATION", place))
            waitUntil { editor.findViewById<TextView>(shownIn).text.toString() == place.address }
        }
        choose(R.id.addHomeLocation, place("Rämistrasse 101", 47.3763, 8.5476), R.id.homeAddress)
        choose(R.id.addWorkLocation, place("Bahnhofplatz 1", 47.3779, 8.5403), R.id.workAddress)
        choose(R.id.editHomeLocation, place("Falkenstrasse 1", 47.3653, 8.5466), R.id.homeAddress)
        // The three choices together post to editAddressBook exactly once.
        assertEquals(1, bodiesOf("editAddressBook").size)
    }

    // The request and the search before it: the branches of the answers, one test each.

    @Test
    fun aSearchWhileARequestIsOpenWaitsForItsTrip() {
        val home = home()
        book(home)
        val searches = bodiesOf("best/cars").size
        routeTo(home)
        waitUntil { bodiesOf("best/cars").size > searches }
        settle(1000)
        // One second after the search answered, the category layout is still hidden.
        assertEquals(View.GONE, home.findViewById<View>(R.id.categoryLayout).visibility)
        assertTrue(latestDialogText() == null)
        backend.driverAccepts()
        waitUntil { nextStarted(home)?.component?.className == LMTripActivity::class.java.name }
    }

    /**
     * A request that times out unanswered must end in the no-vehicle message.
     */
    @Test
    fun aRequestNoDriverAnswersEndsWithNoVehicle() {
        book(home())
        val userId = LMPreference.getUserId(app)!!
        // What the dispatcher writes when the request times out unanswered.
        val db = FirebaseDatabase.getInstance().reference
        db.child("request").child(backend.lastRequestId!!).child("requestTimeout").setValue(1L)
        // The rider's request node is set to an empty string along with the timeout flag on the
        // request.
        db.child("user").child(userId).child("request").setValue("")
        waitUntil { latestDialogText() == app.getString(R.string.sorry_no_vehicle_available) }
    }

    /**
     * Another rider takes the same driver first; the app must report this in a toast, send its own
     * request once without retrying, and show no message dialog.
     */
    @Test
    fun aDriverBookedByAnotherRiderMeanwhileIsReported() {
        val home = home()
        confirmDialog(home)
        val other = backend.registerUser("+41795550000", email = "other@example.org")
        val pickUp = json("latitude" to 47.3720, "longitude" to 8.5390)
        val taken = json("sessionId" to other.get("sessionId").asString, "driverIds" to listOf("drv1"))
        // Only the pick-up coordinates are given in the other rider's route.
        taken.add("routeInfo", com.google.gson.JsonObject().also { it.add("pickUp", pickUp) })
        post("request/build", taken)
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.dialog_yes).performClick()
        waitUntil { ShadowToast.getTextOfLatestToast() == "The chosen drivers are no longer available" }
        // Only build bodies carrying this rider's session id are counted, which leaves out the
        // other rider's request.
        assertEquals(1, backend.calls.count { it.first.endsWith("request/build") && it.second.contains(LMPreference.getSessionId(app)!!) })
        assertTrue(latestDialogText() == null)
    }

    /**
     * The searching dialog must stay up without a failure and close once the request's payment
     * failure flag is set.
     */
    @Test
    fun aFailedCardPaymentEndsTheDriverSearch() {
        autoPickRequested()
        // single() fails unless exactly one shown dialog has a cancel view, which is the searching
        // dialog.
        val searching = ShadowDialog.getShownDialogs().single { it.findViewById<View>(R.id.text_cancel) != null }
        settle(500)
        assertTrue(searching.isShowing)
        // What the dispatcher writes when the rider's card is refused.
        FirebaseDatabase.getInstance().reference.child("request").child(backend.lastRequestId!!).child("paymentFailure").setValue(true)
        waitUntil { !searching.isShowing }
    }

    /**
     * After a refusal the driver is blocked in three searches and offered again in the fourth: the
     * search after the refusal plus the next two routes block him, and the third route does not.
     */
    @Test
    fun aRefusedDriverIsLeftOutOfThreeSearchesOnly() {
        val home = home()
        confirmDialog(home)
        val before = bodiesOf("best/cars").size
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.dialog_no).performClick()
        // Each turn waits for the search made by the refusal or the previous route, then sends a
        // new route, so four searches follow in order.
        repeat(3) { i ->
            waitUntil { bodiesOf("best/cars").size == before + i + 1 }
            settle(300)
            routeTo(home)
        }
        waitUntil { bodiesOf("best/cars").size == before + 4 }
        val blocked = bodiesOf("best/cars").drop(before).map { Regex("\"blockDrivers\":\\[[^]]*\"drv1\"").containsMatchIn(it) }
        // One entry for each search after before, in the order the searches were sent.
        assertEquals(listOf(true, true, true, false), blocked)
    }
}
