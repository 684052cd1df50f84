package com.torratec.lymouser

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.view.View
import com.torratec.lymouser.activity.book.LMTripActivity
import com.torratec.lymouser.activity.home.LMHomeActivity
import com.torratec.lymouser.activity.search.LMSearchPickUpDropOffActivity
import com.torratec.lymouser.models.LMLocation
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import android.app.Dialog
import android.widget.ListView
import android.widget.TextView
import com.torratec.lymouser.activity.search.LMSearchLocationsActivity
import org.junit.Assert.assertFalse

/** J10–J17: from the home screen through the editors, the car search and the request to a trip. */
@RunWith(RobolectricTestRunner::class)
class LMBookingTest : LMStandInRun() {


    private fun home(): LMHomeActivity {
        signIn()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        return launch(Intent(app, LMHomeActivity::class.java)) as LMHomeActivity
    }

    private fun place(name: String, lat: Double, lng: Double) = LMLocation().apply {
        this.name = name; address = name; latitude = lat; longitude = lng; city = "Zurich"
    }

    /** The editor's result for a pick-up and a destination, handed back to the home screen. */
    private fun routeTo(home: LMHomeActivity) {
        home.findViewById<View>(R.id.pickUpAddress).performClick()
        val started = nextStarted(home)
        assertEquals(LMSearchPickUpDropOffActivity::class.java.name, started.component!!.className)
        val map = hashMapOf(0 to place("Bahnhofstrasse 1", 47.3720, 8.5390), 1 to place("Zurich Airport", 47.4500, 8.5610))
        shadowOf(home).receiveResult(started, Activity.RESULT_OK, Intent().putExtra("SEARCH_LOCATION", map))
    }

    @Test
    fun bookingFromHomeReachesTheTripScreen() {
        val home = home()
        routeTo(home)
        waitUntil { home.findViewById<View>(R.id.cheapestBestCarsView).visibility == View.VISIBLE }
        home.findViewById<View>(R.id.cheapestStandard).performClick()
        waitUntil { ShadowDialog.getLatestDialog()?.findViewById<View>(R.id.dialog_yes) != null }
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.dialog_yes).performClick()
        waitUntil { backend.lastRequestId != null }
        backend.driverAccepts()
        var trip: Intent? = null
        waitUntil { nextStarted(home)?.also { trip = it }?.component?.className == LMTripActivity::class.java.name }
        assertEquals(backend.tripOf(backend.lastRequestId), trip!!.getStringExtra("CURRENT_TRIP_ID"))
    }

    private fun latestDialogText(): String? =
        (ShadowDialog.getLatestDialog() as Dialog?)?.findViewById<TextView>(R.id.utilsDialogMessage)?.text?.toString()

    private fun bodiesOf(path: String) = backend.calls.filter { it.first.endsWith(path) }.map { it.second }

    private fun book(home: LMHomeActivity) {
        routeTo(home)
        waitUntil { home.findViewById<View>(R.id.cheapestBestCarsView).visibility == View.VISIBLE }
        home.findViewById<View>(R.id.cheapestStandard).performClick()
        waitUntil { ShadowDialog.getLatestDialog()?.findViewById<View>(R.id.dialog_yes) != null }
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.dialog_yes).performClick()
        waitUntil { backend.lastRequestId != null }
    }

    @Test
    fun refusingTheDriverSearchesAgainWithoutHim() {
        val home = home()
        routeTo(home)
        waitUntil { home.findViewById<View>(R.id.cheapestBestCarsView).visibility == View.VISIBLE }
        home.findViewById<View>(R.id.cheapestStandard).performClick()
        waitUntil { ShadowDialog.getLatestDialog()?.findViewById<View>(R.id.dialog_no) != null }
        val searches = bodiesOf("best/cars").size
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.dialog_no).performClick()
        waitUntil { bodiesOf("best/cars").size > searches }
        assertTrue(Regex("\"blockDrivers\":\\[[^]]*\"drv1\"").containsMatchIn(bodiesOf("best/cars").last()))
        assertTrue(bodiesOf("request/build").isEmpty())
    }

    @Test
    fun allDriversRejectingShowsNoVehicle() {
        val home = home()
        book(home)
        backend.allDriversReject()
        waitUntil { latestDialogText() == app.getString(R.string.sorry_no_vehicle_available) }
    }

    @Test
    fun noVehicleFiveTimesInARowAndOutstandingAmount() {
        val userId = signIn()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        val home = launch(Intent(app, LMHomeActivity::class.java)) as LMHomeActivity
        backend.driversNearby = 0
        routeTo(home)
        waitUntil { home.findViewById<View>(R.id.categoryLayout).visibility == View.VISIBLE }
        assertTrue(latestDialogText() == null)
        repeat(4) { i ->
            routeTo(home)
            waitUntil { bodiesOf("best/cars").size == i + 2 }
        }
        waitUntil { latestDialogText() == app.getString(R.string.sorry_no_vehicle_available) }

        // 50000: what the rider owes is shown with the cards to pay it.
        backend.driversNearby = 6
        backend.setPendingAmount(userId, 12.5)
        routeTo(home)
        waitUntil { ShadowDialog.getLatestDialog()?.findViewById<TextView>(R.id.pendingAmount) != null }
        assertTrue(ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.pendingAmount).text.startsWith("12.5"))
    }

    @Test
    fun autoPickRequestsTheListedDriversAndCanBeCancelled() {
        val home = home()
        routeTo(home)
        waitUntil { home.findViewById<View>(R.id.autoPickSearch).visibility == View.VISIBLE }
        home.findViewById<View>(R.id.autoPickSearch).performClick()
        waitUntil { home.findViewById<View>(R.id.autoPickView).visibility == View.VISIBLE }
        home.findViewById<View>(R.id.confirmBooking).performClick()
        waitUntil { backend.lastRequestId != null }
        assertTrue(bodiesOf("request/build").single().contains("autopickDriverIds"))
        ShadowDialog.getShownDialogs().mapNotNull { it.findViewById<View>(R.id.text_cancel) }.single().performClick()
        waitUntil { bodiesOf("user/cancel/request").isNotEmpty() }
    }

    @Test
    fun stopsEditorKeepsDoneOffWhileAStopIsEmpty() {
        val home = home()
        home.findViewById<View>(R.id.pickUpAddress).performClick()
        val editor = launch(nextStarted(home))
        val list = editor.findViewById<ListView>(R.id.pickUpDropOffList)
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
}
