/*
 * Runs the home screen's booking flow: it holds the route, zone and driver choices, while
 * LMSearchCheapestBestCars, LMAutoPick and LMHomeFireBaseListener do the searching, card display
 * and request tracking and report back through public methods and listener callbacks. Calls must
 * come in order. onActivityResult stores the route, getPickUpZone then sets zoneId and clears the
 * blocked drivers, and only after that do nearDriverRequest and sendRequestBuild have what they
 * send. The collaborators fill vehicleTypeId, cassandraId, incentiveId and blockedDrivers through
 * setters before a request is built. isRequestSent is true from an accepted requestBuild until the
 * trip is accepted, refused or cancelled, and it decides whether a "no driver" event shows a
 * dialog.
 */
package com.torratec.lymouser.activity.home

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.location.Location
import android.os.Bundle
import android.view.View
import android.view.Window
import android.widget.Toast
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.fondesa.kpermissions.extension.listeners
import com.fondesa.kpermissions.extension.permissionsBuilder
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.gson.Gson
import com.torratec.lymouser.R
import com.torratec.lymouser.activity.LMBaseActivity
import com.torratec.lymouser.activity.LMContainerActivity
import com.torratec.lymouser.activity.LMSettingsActivity
import com.torratec.lymouser.activity.book.LMTripActivity
import com.torratec.lymouser.activity.favorite.LMFavoritesActivity
import com.torratec.lymouser.activity.lymoinfo.LMLymoAboutActivity
import com.torratec.lymouser.activity.search.LMSearchPickUpDropOffActivity
import com.torratec.lymouser.activity.home.search.LMAutoPick
import com.torratec.lymouser.activity.home.search.LMSearchCheapestBestCars
import com.torratec.lymouser.adapter.LMMenuExpandableAdapter
import com.torratec.lymouser.adapter.payment.LMPaymentListAdapter
import com.torratec.lymouser.api.LMRetrofitClient
import com.torratec.lymouser.api.request.LMBaseRequest
import com.torratec.lymouser.api.request.booking.LMPickupZoneRequest
import com.torratec.lymouser.api.request.booking.LMRequestBuildRequest
import com.torratec.lymouser.api.request.node.LMGetNearDriverRequest
import com.torratec.lymouser.api.request.node.LMUserOnlineRequest
import com.torratec.lymouser.api.request.payment.LMPaymentRequest
import com.torratec.lymouser.api.response.LMActiveIncentiveResponse
import com.torratec.lymouser.api.response.LMBaseResponse
import com.torratec.lymouser.api.response.LMGeoCoderResponse
import com.torratec.lymouser.api.response.booking.LMAirportPickupResponse
import com.torratec.lymouser.api.response.booking.LMAutoPickDriverListResponse
import com.torratec.lymouser.api.response.booking.LMNearDriverListResponse
import com.torratec.lymouser.api.response.booking.LMPickUpZoneResponse
import com.torratec.lymouser.api.response.LMUserAccountResponse
import com.torratec.lymouser.api.response.group.LMAccountChangeResponse
import com.torratec.lymouser.api.response.notification.LMNotificationCountResponse
import com.torratec.lymouser.api.response.payment.LMCardListResponse
import com.torratec.lymouser.app.LMConstants
import com.torratec.lymouser.firebase.LMFireBaseManager
import com.torratec.lymouser.firebase.listeners.LMHomeFireBaseListener
import com.torratec.lymouser.location.LMLocationUpdateManager
import com.torratec.lymouser.models.DriverDetails
import com.torratec.lymouser.models.LMDriver
import com.torratec.lymouser.models.LMGroup
import com.torratec.lymouser.models.LMLocation
import com.torratec.lymouser.models.LMMenuGroup
import com.torratec.lymouser.models.LMMenuSubGroup
import com.torratec.lymouser.models.LMPaymentData
import com.torratec.lymouser.models.LMRouteInfo
import com.torratec.lymouser.utils.CarMotion
import com.torratec.lymouser.utils.LMHomeMap
import com.torratec.lymouser.utils.LMMapUtils
import com.torratec.lymouser.utils.LMMenuDataFactory
import com.torratec.lymouser.utils.LMPreference
import com.torratec.lymouser.utils.LMUserAuthPreference
import com.torratec.lymouser.utils.LMUtils
import kotlinx.android.synthetic.main.activity_home.*
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Home screen: the map with the cars around, the side menu, and the booking flow. Pick-up and
 * destination come back from LMSearchPickUpDropOffActivity; the route is then searched for the
 * cheapest and best cars (LMSearchCheapestBestCars) or auto-picked (LMAutoPick), the chosen
 * drivers are sent with requestBuild, and LMHomeFireBaseListener follows the request until a
 * trip is accepted, when LMTripActivity opens.
 */
class LMHomeActivity : LMBaseActivity(), LMHomeFireBaseListener.RequestFirbaseUpdateListener,
    LMHomeMap.MapUpdateListener, LMLocationUpdateManager.LocationUpdateListener {

    /**
     * onActivityResult matches these codes. Code 1001, which LMBaseActivity.getLocationFromAddress
     * passes to onActivityResult, matches neither, so home ignores it.
     */
    companion object {
        /** Cleared by DismissFlagResetListener when the dialog shown for it is dismissed. */
        @JvmStatic
        var isRefreshPending = false

        /** Request code of the pick-up / drop-off editor. */
        const val REQUEST_SEARCH_LOCATION = 1003

        /** Request code of the settings screen, which reports RESULT_OK after a language change. */
        const val REQUEST_SETTINGS = 1004
    }

    /** Car markers and their motions, keyed by driver id (GeoFire key). */
    var limoMarkers: HashMap<String, Marker>? = HashMap()
    var limoCarMotions: HashMap<String, CarMotion>? = HashMap()

    /**
     * Created in onCreate before the location permission is asked. It only gets a GoogleMap in
     * setupMap, so its googleMap can stay null for the whole life of the screen.
     */
    private var homeMap: LMHomeMap? = null
    /**
     * Its listeners are removed in onDestroy, and earlier in showAcceptedScreen when a trip
     * starts.
     */
    private var homeFireBaseListener: LMHomeFireBaseListener? = null
    /**
     * Gets routeInfo in onActivityResult. Its refresh timer is started by setCheapestBestCars and
     * stopped in onDestroy.
     */
    private var searchCheapestBestCars: LMSearchCheapestBestCars? = null
    /**
     * Null until showAutoPickList runs, so the dismissRetryDialog calls before that do nothing.
     * Each call of showAutoPickList replaces it with a new panel.
     */
    private var autoPick: LMAutoPick? = null

    /**
     * True only between onResume and onPause. Collaborators read it through isRunning().
     */
    private var running = false
    /**
     * Set from outside through setUserExist. setLocationDataToFirebase uses it to choose between
     * writing the route directly and first making the user online.
     */
    private var userExist = false
    /**
     * Set only when requestBuild replies 10000. Acceptance, cancel, rejectAllDrivers and
     * noDriverFound clear it, so a late "no driver" event after a cancel shows no dialog.
     */
    private var isRequestSent = false
    private var isPremium = false
    /**
     * Null means any category. For example, with 3 only drivers whose vehicleCategoryId is 3 pass
     * the filters in getNearByAllDrivers and getBestCar. It is also the fallback category in
     * sendRequestBuild.
     */
    private var vehicleTypeId: Int? = null
    /**
     * Replaced only when a reply carries a new one (the ?: keeps the old value), then sent with
     * requestBuild.
     */
    private var cassandraId: String? = null
    /**
     * Sent as riderIncentiveId. getBestCar overwrites it, with null when no incentive data came.
     */
    private var incentiveId: String? = null
    /**
     * Stays 0 until a zone reply succeeds, and is 0 again when that reply has no zone id.
     */
    private var zoneId = 0
    /**
     * The first location fix, later replaced by the geocoded place under the map pin while no
     * route is shown.
     */
    private var currentLocation: LMLocation? = null
    /**
     * Keys run 0..n-1. Key 0 is the pick-up, the last key is the destination and the keys between
     * are vias. Null until the editor first returns, and then reused to reopen the editor with the
     * same route.
     */
    private var routeLocationsMap: HashMap<Int, LMLocation>? = null
    /**
     * Non-null once a route is chosen. While it is set, onCameraIdle no longer changes the
     * pick-up, and isRoutDrawing reports true.
     */
    private var routeInfo: LMRouteInfo? = null
    /**
     * Cleared at each pick-up zone lookup and filled only by a 10000 airport reply. It is then
     * handed to LMAutoPick and to the pick-up guidance dialog.
     */
    private var airportPickupData: LMAirportPickupResponse.AirportPickupData? = null
    /**
     * Driver ids excluded from the category search. They are appended through
     * addBestDriversToBlock and reset when a new route's zone is read.
     */
    private var blockedDrivers = ArrayList<String>()

    /** A push while home is in front: shown as a tapped one would be, and the menu's counts read anew. */
    private val notificationReceiver = object : BroadcastReceiver() {
        // SHOW_NOTIFICATION is derived from whether a message came, so readIntent's second branch
        // shows it. A notificationType 10 with a stored trip still takes the first branch and
        // opens the chat instead.
        override fun onReceive(context: Context, intent: Intent) {
            readIntent(intent.putExtra("SHOW_NOTIFICATION", intent.hasExtra("NOTIFICATION_MESSAGE")))
            // Re-read so the menu badge counts the push that just arrived.
            getNotificationCount()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_home)
        // Created before the permission request because setupMap, run from the permission
        // callback, uses it.
        homeMap = LMHomeMap(this)
        homeMap!!.setMapupdateListener(this)
        // The map shows the rider's position, so it is set up once location is allowed.
        val locationRequest = permissionsBuilder(Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION).build()
        // Only acceptance is handled. If location is denied, the map is never attached and no
        // location updates are requested.
        locationRequest.listeners { onAccepted { setupMap() } }
        locationRequest.send()
        // The listener reports to this activity through RequestFirbaseUpdateListener, which is set
        // before the Firebase login and the user node listener start.
        homeFireBaseListener = LMHomeFireBaseListener(this)
        homeFireBaseListener!!.setListener(this)
        homeFireBaseListener!!.loginToFireBase()
        homeFireBaseListener!!.setUserListner()

        // The first menu uses the stored notification count and has no account list.
        // getUserAccounts replaces the whole adapter when the accounts arrive.
        menuList.layoutManager = LinearLayoutManager(this)
        menuList.adapter = LMMenuExpandableAdapter(this,
            LMMenuDataFactory(this, LMPreference.getNotificationCount(this)).makeMenuGroup())
        getUserAccounts()
        menuButton.setOnClickListener { drawerLayout.openDrawer(GravityCompat.START) }

        // Takes the cheapest and best cars panel from the layout. The same instance serves every
        // route chosen later.
        searchCheapestBestCars = LMSearchCheapestBestCars(this, findViewById(R.id.cheapestBestCarsView))
        pickUpAddress.setOnClickListener { openSearchLocation() }
        dropOffAddress.setOnClickListener { openSearchLocation() }
        // This button is hidden until a zone reply makes it visible. It searches with autoPick 1
        // for the current route.
        autoPickSearch.setOnClickListener { searchCheapestBestCars?.getNearByBestCheapestAutoPickCars(nearDriverRequest(1)) }

        // Handles the intent that launched the screen. Later intents come through onNewIntent.
        readIntent(intent)
    }

    private fun setupMap() {
        val mapFragment = supportFragmentManager.findFragmentById(R.id.map) as SupportMapFragment
        // The map arrives asynchronously. The camera is then set from the last location
        // LMLocationUpdateManager holds.
        mapFragment.getMapAsync { map ->
            homeMap!!.setMap(this, map, LMMapUtils(this, mapFragment, map), mapOverlay, null)
            homeMap!!.resetMapZoom(LMLocationUpdateManager.location)
        }
        // Registers this activity for updates. The first fix is handled in locationUpdate.
        LMLocationUpdateManager.getLocation(this, this)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        readIntent(intent)
    }

    /**
     * notificationType 10 opens the chat of the current trip; SHOW_NOTIFICATION shows the tapped
     * notification; IS_FROM_RESTART (trip finished) shows the referral reward when one came;
     * IS_FROM_OFFER_RIDES (the ride-complete screen's offer-rides button) opens the offer-rides screen.
     */
    private fun readIntent(intent: Intent) {
        // The three branches exclude each other and are checked in this order. For example, a type
        // 10 notification with no stored trip goes on to the SHOW_NOTIFICATION check.
        val tripId = LMPreference.getCurrentTripId(this)
        if (10 == intent.getIntExtra("notificationType", 0) && !tripId.isNullOrEmpty()) {
            openTrip(tripId, 10)
        } else if (intent.getBooleanExtra("SHOW_NOTIFICATION", false)) {
            LMUtils.okayDialog(this, intent.getStringExtra("NOTIFICATION_MESSAGE") ?: "",
                getString(R.string.okay), intent.getStringExtra("NOTIFICATION_TITLE") ?: "")
        } else if (intent.getBooleanExtra("IS_FROM_RESTART", false) && intent.hasExtra("RIDER_REFERRAL_AMOUNT")) {
            isRefreshPending = true
            // The text is the amount followed by the currency, for example 5.0 and "EUR" give "5.0
            // EUR". Without a currency the text ends in a space.
            LMUtils.okayDialog(this, "${intent.getDoubleExtra("RIDER_REFERRAL_AMOUNT", 0.0)} " +
                    "${intent.getStringExtra("RIDER_REFERRAL_CURRENCY") ?: ""}", getString(R.string.okay),
                getString(R.string.lbl_referral_code)).setOnDismissListener(DismissFlagResetListener)
        }
        // Checked apart from the branches above, so the offer-rides screen can open on top of a
        // dialog shown for the same intent.
        if (intent.getBooleanExtra("IS_FROM_OFFER_RIDES", false)) startActivity(openContainer(19, getString(R.string.refer_friend)))
    }

    override fun onResume() {
        super.onResume()
        running = true
        // Registered only while resumed and paired with the unregister in onPause, so pushes reach
        // this receiver only while home is in front.
        LocalBroadcastManager.getInstance(this).registerReceiver(notificationReceiver, IntentFilter("ACTION_NOTIFICATION_SEND"))
        getNotificationCount()
        // Another screen created, changed, joined or left an account: list the accounts anew.
        if (LMConstants.ACCOUNT_UPDATED || LMConstants.GROUP_CREATED || LMConstants.INVITES_UPDATED) {
            // The flags are reset before the request, so one change on another screen leads to
            // exactly one reload here.
            LMConstants.ACCOUNT_UPDATED = false; LMConstants.GROUP_CREATED = false; LMConstants.INVITES_UPDATED = false
            getUserAccounts()
        }
    }

    override fun onPause() {
        running = false
        LocalBroadcastManager.getInstance(this).unregisterReceiver(notificationReceiver)
        super.onPause()
    }

    override fun onDestroy() {
        // Stops the Firebase listeners, the car list timer and the location updates, so none of
        // them calls back into the destroyed screen.
        homeFireBaseListener?.removeAllListeners()
        searchCheapestBestCars?.stopRefreshVehicleListTimer()
        LMLocationUpdateManager.removeLocationUpdate(this)
        super.onDestroy()
    }

    override fun onBackPressed() {
        // An open drawer is closed first. Only a second back press leaves the screen.
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) drawerLayout.closeDrawer(GravityCompat.START)
        else super.onBackPressed()
    }

    fun isRunning(): Boolean = running

    /** A route is on the map: camera moves then do not move the pick-up or the car search. */
    fun isRoutDrawing(): Boolean = routeInfo != null

    fun getHomeFireBaseListener(): LMHomeFireBaseListener? = homeFireBaseListener

    // ---------------------------------------------------------------- location and pick-up

    override fun locationUpdate(location: Location) {
        // Only the first fix is used. After that currentLocation is non-null, either from this
        // method or from onCameraIdle, and later fixes are ignored.
        if (currentLocation != null) return
        homeMap?.resetMapZoom(location)
        currentLocation = LMLocation().apply {
            latitude = location.latitude
            longitude = location.longitude
            name = getString(R.string.add_pick_up)
            address = getString(R.string.add_pick_up)
        }
    }

    /** The pin's place becomes the pick-up while no route is shown. */
    override fun onCameraIdle(center: LatLng) {
        // The center is sent as "latitude,longitude", for example "51.5,-0.12".
        LMRetrofitClient.createPlacesClient(this).getGeoCodeFromLocation("${center.latitude},${center.longitude}", true, "YOUR_GOOGLE_API_KEY")
            .enqueue(object : Callback<LMGeoCoderResponse> {
                // A failed lookup is ignored, and the pick-up text keeps its last value.
                override fun onFailure(call: Call<LMGeoCoderResponse>, t: Throwable) {}

                override fun onResponse(call: Call<LMGeoCoderResponse>, response: Response<LMGeoCoderResponse>) {
                    val result = response.body()?.results?.firstOrNull() ?: return
                    val location = LMUtils.getLocationFromGeoCoder(result) ?: return
                    // Checked again when the reply arrives, because a route may have been chosen
                    // while the lookup was running.
                    if (routeInfo != null) return
                    currentLocation = location
                    LMUtils.setValueToView(pickUpAddress, location.address ?: location.name)
                }
            })
    }

    /** Opens the pick-up / drop-off editor with the current route, or the pick-up and an empty destination. */
    private fun openSearchLocation() {
        // The editor's rows show each entry's pin, so the map goes with its pins set.
        val map = LMUtils.getPinAddedMap(routeLocationsMap ?: hashMapOf(0 to (currentLocation ?: LMLocation().apply { name = getString(R.string.add_pick_up); address = name }),
            1 to LMLocation().apply { name = getString(R.string.add_destination); address = name }), this)
        // Without a route the editor gets two entries. Entry 0 is the current place, or a
        // placeholder named with the add-pick-up text, and entry 1 is the add-destination
        // placeholder.
        val intent = Intent(this, LMSearchPickUpDropOffActivity::class.java)
        intent.putExtra("SEARCH_LOCATION", map)
        intent.putExtra("CURRENT_LOCATION", currentLocation)
        startActivityForResult(intent, REQUEST_SEARCH_LOCATION)
    }

    @Suppress("UNCHECKED_CAST")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The language was changed in the settings: applied as the language screen does, and home shown anew in it.
        if (requestCode == REQUEST_SETTINGS && resultCode == Activity.RESULT_OK) {
            // This screen finishes and a fresh instance starts without a transition, so the new
            // instance builds its views in the new language.
            LMUtils.setLanguage(this, LMUserAuthPreference.getLanguageCode(this))
            finish()
            startActivity(Intent(this, LMHomeActivity::class.java))
            overridePendingTransition(0, 0)
        }
        // Any other result, including a cancelled editor or code 1001, stops here.
        if (requestCode != REQUEST_SEARCH_LOCATION || resultCode != Activity.RESULT_OK) return
        // A missing extra, or one that is not a map, returns quietly.
        val map = data?.getSerializableExtra("SEARCH_LOCATION") as? HashMap<Int, LMLocation> ?: return
        // A route needs at least a pick-up and a destination. A single entry is ignored.
        if (map.size < 2) return
        routeLocationsMap = map
        val info = LMRouteInfo()
        info.pickUp = map[0]
        // With four entries, for example, the pick-up is map[0], the destination is map[3] and the
        // vias are map[1] and map[2]. A missing middle key is skipped by mapNotNull.
        info.dropOff = map[map.size - 1]
        info.vias = ArrayList((1 until map.size - 1).mapNotNull { map[it] })
        routeInfo = info
        // The car search is given the same route object that requests are built from.
        searchCheapestBestCars?.routeInfo = info
        LMUtils.setValueToView(pickUpAddress, info.pickUp?.address ?: info.pickUp?.name)
        LMUtils.setValueToView(dropOffAddress, info.dropOff?.address ?: info.dropOff?.name)
        homeMap?.zoomToCurrentLocation(info)
        // Without location allowed the map is never set up, and there is nothing to fit.
        if (homeMap?.googleMap != null) homeMap?.animateToBoundAfterSearch(map)
        // The zone lookup then starts the car search for this route.
        getPickUpZone(info.pickUp)
    }

    /** Gets the zone of the pick-up and its airport exits, then searches the cheapest and best cars. */
    private fun getPickUpZone(pickUp: LMLocation?) {
        // One request object serves both the airport lookup and the zone lookup.
        val request = LMPickupZoneRequest()
        request.latitude = pickUp?.latitude
        request.longitude = pickUp?.longitude
        request.city = pickUp?.city
        request.sessionId = LMPreference.getSessionId(this)
        // Cleared so that exits from a previous pick-up cannot be used if the new airport reply
        // fails or arrives late.
        airportPickupData = null
        // Runs beside the zone lookup without the progress indicator. Its failures are ignored and
        // leave airportPickupData null.
        LMRetrofitClient.createNodeClient(this).getAirportPickup(request).enqueue(object : Callback<LMAirportPickupResponse> {
            override fun onResponse(call: Call<LMAirportPickupResponse>, response: Response<LMAirportPickupResponse>) {
                if (10000 == response.body()?.statusCode) airportPickupData = response.body()?.data
            }

            override fun onFailure(call: Call<LMAirportPickupResponse>, t: Throwable) {}
        })
        requestDidStart()
        // Runs behind the progress indicator with the usual reply handling. Only a 10000 reply
        // sets the zone and starts the search.
        LMRetrofitClient.createNodeClient(this).getPickUpZone(request).enqueue(replyCallback<LMPickUpZoneResponse> { body ->
            zoneId = body.data?.zoneId ?: 0
            LMPreference.setCurrentZoneId(this@LMHomeActivity, zoneId)
            // Drivers blocked on an earlier route are forgotten once the new zone is known.
            blockedDrivers.clear()
            autoPickSearch.visibility = View.VISIBLE
            searchCheapestBestCars?.getNearByBestCheapestCars(nearDriverRequest(0))
        })
    }

    /**
     * Every search orders by "cheapest". The autoPick flag is 1 for auto-pick searches and 0
     * otherwise.
     */
    private fun nearDriverRequest(autoPick: Int): LMGetNearDriverRequest {
        val request = LMGetNearDriverRequest()
        request.sessionId = LMPreference.getSessionId(this)
        request.routeInfo = routeInfo
        request.zoneId = zoneId
        request.autoPick = autoPick
        request.orderBy = "cheapest"
        return request
    }

    /** Writes the route to the user's Firebase node, or first makes the user online. */
    fun setLocationDataToFirebase(routeInfo: LMRouteInfo) {
        // The route is written directly once the user node exists. Otherwise callOnlineApi first
        // makes the user online.
        if (userExist) LMFireBaseManager.setLocationDetails(LMPreference.getUserId(this), routeInfo)
        else callOnlineApi(routeInfo)
    }

    fun setUserExist(exists: Boolean) {
        userExist = exists
    }

    /** Makes the user online on the booking server, then writes the route when one is given. */
    fun callOnlineApi(routeInfo: LMRouteInfo?) {
        val request = LMUserOnlineRequest()
        request.id = LMPreference.getUserId(this)
        request.sessionId = LMPreference.getSessionId(this)
        // The route is written only after a 10000 reply. A null route, or a failure, only leaves
        // the user online or unchanged.
        LMRetrofitClient.createNodeClient(this).makeUserOnline(request).enqueue(object : Callback<LMBaseResponse> {
            override fun onResponse(call: Call<LMBaseResponse>, response: Response<LMBaseResponse>) {
                if (10000 == response.body()?.statusCode && routeInfo != null)
                    LMFireBaseManager.setLocationDetails(LMPreference.getUserId(this@LMHomeActivity), routeInfo)
            }

            override fun onFailure(call: Call<LMBaseResponse>, t: Throwable) {}
        })
    }

    // ---------------------------------------------------------------- cheapest and best cars

    fun setCheapestBestCars() {
        // The cheapest, auto-pick and category panels are used one at a time. Each of these
        // methods shows one and hides the others.
        findViewById<View>(R.id.cheapestBestCarsView).visibility = View.VISIBLE
        findViewById<View>(R.id.autoPickView).visibility = View.GONE
        categoryLayout.visibility = View.GONE
        // The cars shown are searched anew every 15 seconds.
        searchCheapestBestCars?.setRefreshVehicleListTimer()
    }

    /**
     * Shows the category panel. A category chosen there then leads to getNearByAllDrivers.
     */
    fun setStandardPremiumCars() {
        findViewById<View>(R.id.cheapestBestCarsView).visibility = View.GONE
        findViewById<View>(R.id.autoPickView).visibility = View.GONE
        categoryLayout.visibility = View.VISIBLE
    }

    fun scrollTop() {
        bottomScroll.scrollTo(0, 0)
    }

    fun searchDone() {
        drawerLayout.closeDrawer(GravityCompat.START)
    }

    fun resetBestCarsList() {
        searchCheapestBestCars?.clearBestCarList()
    }

    /** The shown cars have expired: they are dropped and the search runs again. */
    fun removeBestCarListAfterRefreshTime() {
        searchCheapestBestCars?.clearBestCarList()
        searchCheapestBestCars?.getNearByBestCheapestCars(nearDriverRequest(0), true)
    }

    fun enableDisableSliderMenu(enable: Boolean) {
        // Locked closed while a search or request is in progress. Dismissing noVehicleFoundDialog
        // unlocks it again.
        drawerLayout.setDrawerLockMode(if (enable) DrawerLayout.LOCK_MODE_UNLOCKED else DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
    }

    fun setIsPremium(isPremium: Boolean) {
        this.isPremium = isPremium
    }

    fun setVehicleTypeId(id: Int?) {
        vehicleTypeId = id
    }

    fun setCassandraId(id: String?) {
        cassandraId = id
    }

    fun setIncentiveId(id: String?) {
        incentiveId = id
    }

    fun addBestDriversToBlock(drivers: ArrayList<LMDriver>) {
        // Appends the ids without removing duplicates. Drivers without an id are skipped.
        drivers.mapNotNullTo(blockedDrivers) { it.driverID }
    }

    /** A cheapest card was tapped: the incentives are read and the booking is confirmed. */
    fun onStartCheapestRequest(type: Int, driver: LMDriver) {
        // The ids of every car shown go along with the tapped driver. The !! argument is only
        // evaluated after the safe call has found the object non-null.
        searchCheapestBestCars?.getActiveIncentives(zoneId, driver,
            ArrayList(searchCheapestBestCars!!.bestCarList.mapNotNull { it.driverID }))
    }

    /** The confirmed driver is requested. */
    fun buildRequest(zoneId: Int, driver: LMDriver, isCheapest: Boolean) {
        // The order is "cheapest" or "best". isTaxi is true only when driver.isTaxi is 1, and
        // isVan only when it is exactly true, so null counts as false. The single id goes into
        // driverIds.
        sendRequestBuild(listOf(driver), if (isCheapest) "cheapest" else "best", driver.isTaxi == 1, driver.isVan == true, false)
    }

    /**
     * A category was chosen: all its drivers near the pick-up, but the blocked ones, are listed
     * and, with [sendRequest], requested at once.
     */
    fun getNearByAllDrivers(showProgress: Boolean, isAutoPick: Boolean, sendRequest: Boolean) {
        // Unlike the cheapest search, this request sends the chosen category and the blocked
        // drivers.
        val request = nearDriverRequest(if (isAutoPick) 1 else 0)
        request.vehicleCategoryId = vehicleTypeId
        request.blockDrivers = blockedDrivers
        if (showProgress) requestDidStart()
        LMRetrofitClient.createNodeClient(this).getNearByDrivers(request).enqueue(object : Callback<LMNearDriverListResponse> {
            override fun onResponse(call: Call<LMNearDriverListResponse>, response: Response<LMNearDriverListResponse>) {
                if (showProgress) requestDidFinish()
                val body = response.body() ?: return showToast(getString(R.string.error_api_message), 1)
                when (body.statusCode) {
                    10000 -> {
                        // The reply is filtered again by category. A null category keeps every
                        // driver.
                        val drivers = body.data?.drivers?.filter { vehicleTypeId == null || it.vehicleCategoryId == vehicleTypeId }
                        // An empty result shows the no-vehicle dialog. Without sendRequest, a
                        // non-empty list changes nothing here.
                        if (drivers.isNullOrEmpty()) noVehicleFoundDialog(getString(R.string.sorry_no_vehicle_available))
                        else if (sendRequest) {
                            cassandraId = body.data?.cassandraId ?: cassandraId
                            // Every remaining driver of the category is requested at once with
                            // order "fastest".
                            sendRequestBuild(drivers, "fastest", false, false, false)
                        }
                    }
                    30000 -> {
                        showToast(body.message, 1)
                        logout()
                    }
                    else -> noVehicleFoundDialog(body.message)
                }
            }

            override fun onFailure(call: Call<LMNearDriverListResponse>, t: Throwable) {
                if (showProgress) requestDidFinish()
                showToast(t.localizedMessage, 1)
            }
        })
    }

    /** Sends requestBuild; LMHomeFireBaseListener then follows the request on Firebase. */
    private fun sendRequestBuild(drivers: List<LMDriver>, orderBy: String, isTaxi: Boolean, isVan: Boolean, isAutoPick: Boolean) {
        val request = LMRequestBuildRequest()
        request.sessionId = LMPreference.getSessionId(this)
        request.routeInfo = routeInfo
        request.zoneId = zoneId
        request.orderBy = orderBy
        request.vehicleTypeId = vehicleTypeId
        // The category comes from the first driver and falls back to vehicleTypeId when the list
        // is empty or that driver has none.
        request.vehicleCategoryId = drivers.firstOrNull()?.vehicleCategoryId ?: vehicleTypeId
        request.isTaxi = isTaxi
        request.isVan = isVan
        request.nearByDetails = drivers
        val ids = drivers.mapNotNull { it.driverID }
        // Auto-pick ids go into autopickDriverIds and all other ids into driverIds, never both.
        if (isAutoPick) request.autopickDriverIds = ids else request.driverIds = ids
        // Marked as a preferred pick-up when the pick-up carries a terminal name.
        request.isPreferredPickUp = routeInfo?.pickUp?.terminalName != null
        request.riderIncentiveId = incentiveId
        request.cassandraId = cassandraId
        requestDidStart()
        LMRetrofitClient.createNodeClient(this).requestBuild(request).enqueue(object : Callback<LMBaseResponse> {
            override fun onResponse(call: Call<LMBaseResponse>, response: Response<LMBaseResponse>) {
                val body = response.body()
                when (body?.statusCode) {
                    10000 -> {
                        // For a request that is not auto-pick, the progress indicator stays up.
                        // showAcceptedScreen, paymentFailure or noVehicleFoundDialog end it later.
                        isRequestSent = true
                        // The auto-pick search dialog, with its cancel, stays in front instead.
                        if (isAutoPick) requestDidFinish()
                        homeFireBaseListener?.setRequestIdListener()
                        homeFireBaseListener?.checkTripStatus()
                    }
                    30000 -> {
                        requestDidFinish()
                        showToast(body.message, 1)
                        logout()
                    }
                    // The trip listener is removed and the trip status checked again, with the
                    // indicator left showing.
                    90000 -> {
                        homeFireBaseListener?.removeTripListener()
                        homeFireBaseListener?.checkTripStatus()
                    }
                    else -> {
                        // A missing body also lands here, with the generic error text.
                        requestDidFinish()
                        autoPick?.dismissRetryDialog()
                        showToast(body?.message ?: getString(R.string.error_api_message), 1)
                    }
                }
            }

            override fun onFailure(call: Call<LMBaseResponse>, t: Throwable) {
                requestDidFinish()
                autoPick?.dismissRetryDialog()
                showToast(t.localizedMessage, 1)
            }
        })
    }

    fun noVehicleFoundDialog(message: String?) {
        // Ends any indicator a request left showing. Dismissing the dialog re-enables the side
        // menu.
        requestDidFinish()
        LMUtils.okayDialog(this, message ?: getString(R.string.sorry_no_vehicle_available), getString(R.string.okay),
            getString(R.string.app_name)).setOnDismissListener { enableDisableSliderMenu(true) }
    }

    // ---------------------------------------------------------------- auto pick

    fun showAutoPickList(data: LMAutoPickDriverListResponse.AutoPickDriverData?, isCheapest: Boolean) {
        // A new cassandraId replaces the old one only when the auto-pick data carries one.
        cassandraId = data?.cassandraId ?: cassandraId
        findViewById<View>(R.id.cheapestBestCarsView).visibility = View.GONE
        categoryLayout.visibility = View.GONE
        findViewById<View>(R.id.autoPickView).visibility = View.VISIBLE
        // A new panel is built each time and replaces the previous one.
        autoPick = LMAutoPick(this, findViewById(R.id.autoPickView), data, cassandraId, isCheapest,
            routeLocationsMap, airportPickupData)
    }

    /** Requests every listed driver of the chosen vehicle type and shows the search dialog. */
    fun getBestCar(isCheapest: Boolean, taxiSelected: Boolean, vanSelected: Boolean, data: LMActiveIncentiveResponse.Data?) {
        // Overwritten on each call, with null when no incentive came.
        incentiveId = data?.incentive?.id
        // Returns quietly while no auto-pick panel exists.
        val drivers = autoPick?.getDriverList()?.filter { vehicleTypeId == null || it.vehicleCategoryId == vehicleTypeId } ?: return
        // For example, a list of taxis filtered by a category none of them has gives the
        // no-vehicle dialog, and no request is sent.
        if (drivers.isEmpty()) return noVehicleFoundDialog(getString(R.string.sorry_no_vehicle_available))
        autoPick?.showAutoPickSearchDialog()
        sendRequestBuild(drivers, if (isCheapest) "cheapest" else "fastest", taxiSelected, vanSelected, true)
    }

    /** At an airport the rider is shown the exit to walk to, which becomes the pick-up. */
    fun showPickUpGuidanceDialog(routeLocationsMap: HashMap<Int, LMLocation>?, isCheapest: Boolean, taxiSelected: Boolean,
                                 vanSelected: Boolean, data: LMActiveIncentiveResponse.Data?,
                                 airportPickupData: LMAirportPickupResponse.AirportPickupData?) {
        // Only the first exit is used. It replaces entry 0 of the route map and the route's
        // pick-up, so requestBuild sends the exit.
        val exit = airportPickupData?.exits?.firstOrNull()
        if (exit != null) {
            routeLocationsMap?.put(0, exit)
            routeInfo?.pickUp = exit
        }
        // The walking guidance is shown only when airport data came. The taxi flag is passed as 1
        // or 0.
        if (airportPickupData != null)
            LMUtils.showPreferredPickUpWalk(this, if (taxiSelected) 1 else 0, exit, airportPickupData)
        // Booking goes on whether or not the pick-up was at an airport.
        getBestCar(isCheapest, taxiSelected, vanSelected, data)
    }

    /** The rider left the driver search: the open request is cancelled. */
    fun cancelAutoPick() {
        requestDidFinish()
        val request = com.torratec.lymouser.api.request.LMCancelRequest()
        request.sessionId = LMPreference.getSessionId(this)
        // Uses the listener's request id, or the stored one when the listener has none.
        request.requestId = homeFireBaseListener?.requestId ?: LMPreference.getCurrentRequestId(this)
        // Cleared before the cancel reply, so a late no-driver event shows nothing.
        isRequestSent = false
        LMRetrofitClient.createNodeClient(this).cancelRequest(request).enqueue(object : Callback<LMBaseResponse> {
            override fun onResponse(call: Call<LMBaseResponse>, response: Response<LMBaseResponse>) {
                // The reply's message is shown as a success toast whatever its status code.
                showToast(response.body()?.message, 2)
            }

            override fun onFailure(call: Call<LMBaseResponse>, t: Throwable) {
                showToast(t.localizedMessage, 1)
            }
        })
    }

    // ---------------------------------------------------------------- outstanding amount

    /** An amount is outstanding: the rider pays it with one of the cards before booking. */
    fun getPaymentList(amount: String, currency: String?) {
        val request = LMBaseRequest()
        request.sessionId = LMPreference.getSessionId(this)
        requestDidStart()
        LMRetrofitClient.create(this).getPaymentMethods(request).enqueue(replyCallback<LMCardListResponse> { body ->
            showPaymentPendingDialog(body.data, amount, currency)
        })
    }

    private fun showPaymentPendingDialog(cards: List<LMCardListResponse.Data>?, amount: String, currency: String?) {
        // The full-screen dialog lists the rider's cards to pay the outstanding amount.
        val dialog = Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_payment_pending)
        LMUtils.setValueToView(dialog.findViewById<View>(R.id.pendingAmount), "$amount ${currency ?: ""}")
        val list = ArrayList<LMPaymentData>()
        // Each card becomes one payment entry, carrying the card data and its payment method id.
        cards?.forEach { card ->
            val paymentData = LMPaymentData()
            paymentData.setCard(card.responseData)
            paymentData.setPaymentMethodId(card.id)
            list.add(paymentData)
        }
        val adapter = LMPaymentListAdapter(this, list, true, null, true)
        val recyclerView = dialog.findViewById<RecyclerView>(R.id.payment_details)
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = adapter
        dialog.findViewById<View>(R.id.make_payment_accept).setOnClickListener {
            val selected = adapter.selectedPaymentData
            // Paying needs a chosen card. Without one the dialog stays open with a hint.
            if (selected == null) {
                LMUtils.showToastOnTop(this, getString(R.string.please_select_payment_method), Toast.LENGTH_LONG)
            } else {
                dialog.dismiss()
                payOutstandingAmount(selected.paymentMethodId)
            }
        }
        dialog.findViewById<View>(R.id.make_payment_cancel).setOnClickListener { dialog.dismiss() }
        dialog.show()
    }

    private fun payOutstandingAmount(paymentId: String?) {
        val request = LMPaymentRequest()
        request.paymentId = paymentId
        request.sessionId = LMPreference.getSessionId(this)
        requestDidStart()
        // After a successful payment, the car search runs again for the same route.
        LMRetrofitClient.createNodeClient(this).payOutstandingAmount(request).enqueue(replyCallback<LMBaseResponse> { body ->
            showToast(body.message, 2)
            searchCheapestBestCars?.getNearByBestCheapestCars(nearDriverRequest(0))
        })
    }

    // ---------------------------------------------------------------- request followed on Firebase

    override fun requestRejectedByDriver() {}

    /**
     * These request events need no action on this screen.
     */
    override fun noAcceptDrivers(noAcceptDrivers: List<DriverDetails>) {}

    override fun currentDriver(driverId: String) {}

    override fun nearByDetails(orderBy: String, nearByDrivers: List<LMDriver>, routeInfo: LMRouteInfo?) {}

    /** The trip was accepted: the trip screen takes over. */
    override fun showAcceptedScreen(currentTripId: String) {
        isRequestSent = false
        requestDidFinish()
        autoPick?.dismissRetryDialog()
        // Home stops following Firebase: a later change of the user node would attach the trip
        // listener again (populateDetails → checkTripStatus) and start the trip screen a second time.
        homeFireBaseListener?.removeAllListeners()
        // The trip screen gets the current route and zone. Home then finishes.
        openTrip(currentTripId, 0)
        finish()
    }

    override fun noDriverFound() {
        // Acts only while a request sent from this screen is open.
        if (isRequestSent) {
            isRequestSent = false
            autoPick?.dismissRetryDialog()
            noVehicleFoundDialog(getString(R.string.sorry_no_vehicle_available))
        }
    }

    override fun paymentFailure() {
        // Ends the waiting state without a dialog, and leaves isRequestSent unchanged.
        requestDidFinish()
        autoPick?.dismissRetryDialog()
    }

    override fun rejectAllDrivers() {
        // Unlike noDriverFound, the dialog is shown whether or not a request was open.
        isRequestSent = false
        autoPick?.dismissRetryDialog()
        noVehicleFoundDialog(getString(R.string.sorry_no_vehicle_available))
    }

    private fun openTrip(tripId: String, notificationType: Int) {
        // Also used from readIntent, where routeInfo may still be null and zoneId 0.
        val intent = Intent(this, LMTripActivity::class.java)
        intent.putExtra("CURRENT_TRIP_ID", tripId)
        intent.putExtra("ROUTE_INFO", routeInfo)
        intent.putExtra("ZONE_ID", zoneId)
        intent.putExtra("notificationType", notificationType)
        startActivity(intent)
    }

    // ---------------------------------------------------------------- side menu

    private fun openContainer(fragmentId: Int, name: String): Intent {
        // Only builds the intent. Callers add extras and start it.
        val intent = Intent(this, LMContainerActivity::class.java)
        intent.putExtra("FRAGMENT_ID", fragmentId)
        intent.putExtra("FRAGMENT_NAME", name)
        return intent
    }

    private fun openActivity(type: Class<out Activity>) {
        startActivity(Intent(this, type))
    }

    /** Lists the rider's accounts under "My payment methods", the active one ticked. */
    private fun getUserAccounts() {
        val request = LMBaseRequest()
        request.sessionId = LMPreference.getSessionId(this)
        LMRetrofitClient.create(this).getUserAccounts(request).enqueue(object : Callback<LMUserAccountResponse> {
            override fun onFailure(call: Call<LMUserAccountResponse>, t: Throwable) {}

            override fun onResponse(call: Call<LMUserAccountResponse>, response: Response<LMUserAccountResponse>) {
                // Any reply other than 10000, and any failure, leaves the menu as it is.
                val data = response.body()?.takeIf { 10000 == it.statusCode }?.data ?: return
                LMPreference.setInvitationCount(this@LMHomeActivity, data.invitationCount)
                // The active account is stored as JSON, or as null when the reply has none.
                LMPreference.setActiveAccount(this@LMHomeActivity, data.activeAccount?.let { Gson().toJson(it, LMGroup::class.java) })
                // Accounts are listed in the order personal, family, business, then other groups,
                // and missing lists are skipped. Type 1 is labelled with the personal text, and an
                // entry is ticked when its id matches the active account.
                val accounts = listOfNotNull(data.personal, data.familyGroup, data.businessGroup, data.groups).flatten().map {
                    LMMenuSubGroup(if (1 == it.type) getString(R.string.personal) else it.name, it.type, it, it.id == data.activeAccount?.id)
                } + LMMenuSubGroup(getString(R.string.add_group), null, LMGroup(), isCreate = true) +
                    LMMenuSubGroup(getString(R.string.invites), null, LMGroup(), isInvite = true)
                // Only the menu group at position 1 gets the account list. The other groups are
                // kept as the factory makes them.
                val adapter = LMMenuExpandableAdapter(this@LMHomeActivity, LMMenuDataFactory(this@LMHomeActivity,
                    LMPreference.getNotificationCount(this@LMHomeActivity)).makeMenuGroup()
                    .map { if (1 == it.position) LMMenuGroup(1, it.title, accounts, it.iconResId, it.cardExpired) else it })
                adapter.onChildClickListener = object : LMMenuExpandableAdapter.OnChildClickListener {
                    override fun onChangeAccount(group: LMGroup?, type: Int) = changeAccount(group, type)
                }
                // This replaces the adapter that onCreate set. getNotificationCount later casts
                // whichever adapter is current.
                menuList.adapter = adapter
            }
        })
    }

    /** Unread notifications and the rebates left, as badges in the side menu. */
    private fun getNotificationCount() {
        val request = LMBaseRequest()
        request.sessionId = LMPreference.getSessionId(this)
        LMRetrofitClient.create(this).getNotificationCount(request).enqueue(object : Callback<LMNotificationCountResponse> {
            override fun onFailure(call: Call<LMNotificationCountResponse>, t: Throwable) {}

            override fun onResponse(call: Call<LMNotificationCountResponse>, response: Response<LMNotificationCountResponse>) {
                val data = response.body()?.takeIf { 10000 == it.statusCode }?.data ?: return
                // The stored count may be null, and the badge shows 0 for it. The rebate badge
                // shows what is left, for example 5 total and 2 used give 3.
                LMPreference.setNotificationCount(this@LMHomeActivity, data.count)
                (menuList.adapter as LMMenuExpandableAdapter).setNotificationCount(data.count ?: 0, data.rebateCountTotal - data.rebateCountUsed)
            }
        })
    }

    /** Makes the ticked account the active one, at the backend and in the preferences. */
    private fun changeAccount(group: LMGroup?, type: Int) {
        val request = LMBaseRequest()
        request.sessionId = LMPreference.getSessionId(this)
        request.accountId = group?.id
        request.typeId = type
        requestDidStart()
        // On 10000 the reply's account is stored as the active one, in the same JSON form
        // getUserAccounts uses.
        LMRetrofitClient.create(this).changeAccountType(request).enqueue(replyCallback<LMAccountChangeResponse> { body ->
            LMPreference.setActiveAccount(this@LMHomeActivity, Gson().toJson(body.data, LMGroup::class.java))
        })
    }

    fun goToInvites() {
        startActivity(openContainer(1, getString(R.string.invites)))
    }

    fun goToPersonalAccount(group: LMGroup? = null) {
        val intent = openContainer(2, getString(R.string.personal))
        intent.putExtra("group", group)
        intent.putExtra("GROUP_ID", group?.id)
        startActivity(intent)
    }

    fun showMyTrips() {
        startActivity(openContainer(4, getString(R.string.trips)))
    }

    fun showPayment() {
        startActivity(openContainer(8, getString(R.string.my_payment_methods)))
    }

    fun addGroups() {
        startActivity(openContainer(15, getString(R.string.add_group)))
    }

    /**
     * GROUP_TYPE is added only when the type is known.
     */
    fun getGroupDetails(type: Int?, groupId: String) {
        val intent = openContainer(16, getString(R.string.group))
        intent.putExtra("GROUP_ID", groupId)
        type?.let { intent.putExtra("GROUP_TYPE", it) }
        startActivity(intent)
    }

    fun goToPromotion() {
        startActivity(openContainer(17, getString(R.string.lbl_promotions)))
    }

    fun goToNotification() {
        startActivity(openContainer(18, getString(R.string.notification)))
    }

    fun showMyFavorites() {
        openActivity(LMFavoritesActivity::class.java)
    }

    /**
     * Started for a result, so a language change comes back to onActivityResult as
     * REQUEST_SETTINGS.
     */
    fun showSettings() {
        startActivityForResult(Intent(this, LMSettingsActivity::class.java), REQUEST_SETTINGS)
    }

    fun showInfoAndHelp() {
        openActivity(LMLymoAboutActivity::class.java)
    }

    fun goToEditProfile() {
        startActivity(openContainer(11, getString(R.string.edit_account_details)))
    }
}
