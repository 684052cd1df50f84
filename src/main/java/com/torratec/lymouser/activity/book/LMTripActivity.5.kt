package com.torratec.lymouser.activity.book

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.location.Location
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.view.View
import android.view.WindowManager
import com.google.firebase.database.ValueEventListener
import com.torratec.lymouser.R
import com.torratec.lymouser.activity.LMBaseActivity
import com.torratec.lymouser.adapter.booking.LMBookingRouteAdapter
import com.torratec.lymouser.api.LMRetrofitClient
import com.torratec.lymouser.api.response.eta.ETAResponse
import com.torratec.lymouser.app.LMApplication
import com.torratec.lymouser.app.LMConstants
import com.torratec.lymouser.firebase.LMFireBaseManager
import com.torratec.lymouser.firebase.listeners.LMJourneyFireBaseListener
import com.torratec.lymouser.location.LMLocationUpdateManager
import com.torratec.lymouser.map.LMBookRequestingMap
import com.torratec.lymouser.models.DriverDetails
import com.torratec.lymouser.models.LMLocation
import com.torratec.lymouser.models.LMRouteInfo
import com.torratec.lymouser.utils.AnimationEndCallback
import com.torratec.lymouser.utils.LMEtaEtdUpdate
import com.torratec.lymouser.utils.LMLog
import com.torratec.lymouser.utils.LMPingManager
import com.torratec.lymouser.utils.LMPreference
import com.torratec.lymouser.utils.LMUserOnline
import com.torratec.lymouser.utils.LMUtils
import kotlinx.android.synthetic.main.activity_lm_request_accepted.*
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class LMTripActivity : LMBaseActivity(), View.OnClickListener, LMBookRequestingMap.InitMapDataListner,
        LMJourneyFireBaseListener.FirbaseUpdateListner, Runnable, LMUserOnline, LMPingManager.PingUpdate {

    var bookRequestingMap: LMBookRequestingMap? = null
    private var journeyListener: LMJourneyFireBaseListener? = null
    private var currentTripListener: ValueEventListener? = null
    private var deviceLocation: Location? = null
    private var routeInfo: LMRouteInfo? = null
    private var routeAdapter: LMBookingRouteAdapter? = null
    private var tripId: String? = null
    private var driverDetails: DriverDetails? = null
    private var countDownTimer: CountDownTimer? = null
    private var counter: Int = 0
    private var currentLocation: LMLocation? = null
    private var chargeableWaitingTime: Long = 0
    private val handler = Handler()

    private lateinit var networkCheckRunnable: Runnable
    private var isResumed = false
    private lateinit var networkHandler: Handler
    private var userSessionListener : ValueEventListener? = null
    private var userEventListener: ValueEventListener? = null

    fun getEtaFromHere() {
        // Nothing happens unless both the route and the current location are known. The result is
        // used only when the route has a drop-off.
        routeInfo?.let { routeInfo ->
            currentLocation?.let { currentLocation ->
                LMEtaEtdUpdate(this, { value ->
                    if (routeInfo.dropOff != null) {
                        handleTripCompleted(value.toString())
                    }
                }).getEtaFromLocation(
                        routeInfo,
                        currentLocation
                )
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {

        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                // Request 1008 returns the new destination chosen by the user.
                1008 -> {
                    //change destination
                    if (data != null) {
                        // The cast throws if the extra is missing or is not an LMLocation.
                        val location = data.getSerializableExtra("SEARCH_LOCATION") as LMLocation
                        requestChangeDestinationEstimate(location)
                    }
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    fun fetchLocation() {
        LMLocationUpdateManager.getLocation(this, object : LMLocationUpdateManager.LocationUpdateListener {
            override fun locationUpdate(location: Location) {
                // Only the first location fix is kept. Later updates are ignored.
                if (deviceLocation == null) {
                    deviceLocation = location
                }
            }
        })
    }

    fun fetchPickUpEta() {
        routeInfo?.let { routeInfo ->
            if (routeInfo.dropOff != null) {
                // Both ETA lookups skip the request when there is no drop-off or no current
                // location.
                if (currentLocation != null) {
                    val placesViewModel =
                            LMRetrofitClient.createPlacesClient(activityContext)
                    placesViewModel.getEta(
                            "${currentLocation!!.latitude},${currentLocation!!.longitude}",
                            "${this.routeInfo!!.pickUp!!.latitude},${this.routeInfo!!.pickUp!!.longitude}",
                            key = "YOUR_GOOGLE_API_KEY"
                    ).enqueue(object : Callback<ETAResponse> {
                        override fun onFailure(call: Call<ETAResponse>, t: Throwable) {
                            // A failed request still updates the pickup state, with an ETA of "0".
                            handleTripAccepted(0.toString())
                        }

                        override fun onResponse(call: Call<ETAResponse>, response: Response<ETAResponse>) {
                            // The counter goes up for every response that arrives, including error
                            // responses with no body.
                            LMPreference.setGoogleApiCount(
                                    activityContext,
                                    LMPreference.getGoogleApiCount(activityContext) + 1
                            )
                            val eta = response.body()
                            eta?.let { eta ->
                                if (eta.rows != null && eta.rows!!.size != 0) {
                                    if (eta.rows!![0].elements != null && eta.rows!![0].elements!!.size != 0) {
                                        if (eta.rows!![0].elements!![0].duration != null && eta.rows!![0].elements!![0].duration!!.text != null) {
                                            val etaValue =
                                                    eta.rows!![0].elements!![0].duration_in_traffic!!.value!!.toInt()
                                            val is_taxi = driverDetails?.vehicle?.isTaxi
                                            // Only vehicles whose isTaxi is exactly 1 get the
                                            // scaled ETA. A null driver, vehicle or isTaxi counts
                                            // as a non-taxi.
                                            val calucatedEta: Double? = when (is_taxi != null && is_taxi == 1) {
                                                true -> {
                                                    val eta = etaValue.toDouble()
                                                    // A taxi ETA is 70% of the traffic duration. For
                                                    // example, 600 becomes 420.0.
                                                    eta * 0.7
                                                }
                                                else -> {
                                                    etaValue.toDouble()
                                                }
                                            }
                                            calucatedEta?.toString()?.apply {
                                                if (this.isNotEmpty()) {
                                                    // A Double always prints with a decimal point, so a
                                                    // zero ETA matches "0.0". A zero is passed on as "1"
                                                    // so the screen never shows a zero ETA.
                                                    if (calucatedEta.toString().equals(
                                                                    "0.0",
                                                                    true
                                                            ) || calucatedEta.toString().equals("0", true)
                                                    ) {
                                                        // a zero ETA is shown as 1
                                                        handleTripAccepted(1.toString())
                                                    } else {
                                                        handleTripAccepted(calucatedEta.toString())
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    })
                }
            }
        }
    }

    fun fetchDropOffEta() {
        routeInfo?.let { routeInfo ->
            if (routeInfo.dropOff != null) {
                if (currentLocation != null) {
                    val placesViewModel =
                            LMRetrofitClient.createPlacesClient(activityContext)
                    placesViewModel.getEta(
                            "${currentLocation!!.latitude},${currentLocation!!.longitude}",
                            "${this.routeInfo!!.dropOff!!.latitude},${this.routeInfo!!.dropOff!!.longitude}",
                            key = "YOUR_GOOGLE_API_KEY"
                    ).enqueue(object : Callback<ETAResponse> {
                        // A failed drop-off request leaves the screen unchanged, and
                        // requestDidFinish is not called.
                        override fun onFailure(call: Call<ETAResponse>, t: Throwable) {

                        }

                        override fun onResponse(call: Call<ETAResponse>, response: Response<ETAResponse>) {
                            // This runs before the response body is read, so requestDidFinish is
                            // called even when the body is null or has no rows.
                            requestDidFinish()
                            LMPreference.setGoogleApiCount(
                                    activityContext,
                                    LMPreference.getGoogleApiCount(activityContext) + 1
                            )
                            val eta = response.body()
                            eta?.let { eta ->
                                if (eta.rows != null && eta.rows!!.size != 0) {
                                    if (eta.rows!![0].elements != null && eta.rows!![0].elements!!.size != 0) {
                                        if (eta.rows!![0].elements!![0].duration != null && eta.rows!![0].elements!![0].duration!!.text != null) {
                                            val etaValue =
                                                    eta.rows!![0].elements!![0].duration_in_traffic!!.value!!.toInt()
                                            val is_taxi = driverDetails?.vehicle?.isTaxi
                                            val calucatedEta: Double? = when (is_taxi != null && is_taxi == 1) {
                                                true -> {
                                                    val eta = etaValue.toDouble()
                                                    // Uses the same taxi scaling as the pickup ETA. For
                                                    // example, 900 becomes 630.0.
                                                    eta * 0.7
                                                }
                                                else -> {
                                                    etaValue.toDouble()
                                                }
                                            }
                                            calucatedEta?.toString()?.apply {
                                                if (this.isNotEmpty()) {
                                                    if (calucatedEta.toString().equals(
                                                                    "0.0",
                                                                    true
                                                            ) || calucatedEta.toString().equals("0", true)
                                                    ) {
                                                        // a zero ETA is shown as 1
                                                        handleTripCompleted("1")
                                                    } else {
                                                        handleTripCompleted(calucatedEta.toString())
                                                    }

                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    })
                }
            }
        }
    }

    fun releaseResources() {
        // The countdown is stopped and this runnable is removed before leaving, so run() cannot
        // repost itself onto the handler after the screen is gone.
        countDownTimer?.cancel()
        handler?.removeCallbacks(this@LMTripActivity)
        journeyListener?.removeListeners()
        // The flag is set before goToHome so it is already true when the home flow starts.
        LMConstants.GROUP_CREATED = true
        goToHome()
    }

    override fun onClick(view: View?) {
        // A null view throws here. Several ids share a handler, so both header and detail buttons
        // trigger the same action.
        when (view!!.id) {
            R.id.cancelRide -> finish()
            R.id.btnPrimary -> contactDriver()
            R.id.changeDestination -> showChangeDestinationDialog()
            R.id.pickUPAddress -> drawRouteInfo()
            R.id.dropOffAddress -> drawRouteInfo()
            R.id.currentLocation -> zoomToCurrentLocation()
            R.id.cancel_dialog -> launchBookRideContainer()
            R.id.expandCollapseLayout -> toggleExpandCollapse()
            R.id.expandCollapse -> toggleExpandCollapse()
            R.id.chatOperations -> toggleProfileLayout()
            R.id.chatOperation -> toggleProfileLayout()
            R.id.driverDetailsCall -> callDriver()
            R.id.driverOperationCall -> callDriver()
            R.id.driverDetailsChat -> openChatScreen()
            R.id.driverOperationChat -> openChatScreen()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Keeps the screen on for the whole trip.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        LMUtils.changeStatusBarColor(window, LMUtils.getColor(activityContext, R.color.green))
        // tripId stays null when the extra is absent, and then no trip listener is attached on
        // resume.
        intent.getStringExtra("CURRENT_TRIP_ID")?.apply {
            tripId = this
        }
        intent.getSerializableExtra("ROUTE_INFO")?.apply {
            routeInfo = this as LMRouteInfo
        }
        // The notification type doubles as a flag, and value 10 opens the chat on launch.
        counter = intent.getIntExtra("notificationType", 0)
        var zoneId = intent.getIntExtra("ZONE_ID", 0)
        // The extras are read before the layout is inflated, so routeInfo and tripId are already
        // set when the components and map are set up.
        setContentView(R.layout.activity_lm_request_accepted)
        initializeComponents()
        setupMapView()
        setupClickListeners()
        //counter == 10 is for chat
        if (10 == counter) {
            openChatScreen()
        }
        clearPendingDialogs()
        clearPendingDialogs()
        LMApplication.instance?.tagScreenName("Booking")
    }


    override fun onDestroy() {
        super.onDestroy()
        isResumed = false
        // The network check runnable was posted in onResume and is removed here.
        networkHandler.removeCallbacks(networkCheckRunnable)
        removeDriverEventListener()
        LMLog.instaBugLogger("Called the trip activity destroy")
    }


    override fun onPause() {
        super.onPause()
        isResumed = false
    }


    override fun onResume() {
        super.onResume()
        // This is posted on every resume but only removed in onDestroy.
        networkHandler.post(networkCheckRunnable)
        // The trip listener is reattached only after a pause, not on every onResume. Removing it
        // first keeps a second listener from stacking on the same trip.
        if (!isResumed) {
            tripId?.apply {
                journeyListener!!.removeTripListener()
                journeyListener!!.setTripListener(this, true)
            }
        }
        isResumed = true
        // The reset runs 100 ms after resume, and only if the chatUnreadCount view exists.
        chatUnreadCount?.postDelayed({
            resetTripState()
        }, 100)
        LMConstants.IS_CHAT_READ
    }

    inner class ChatNotificationOnClickReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            openChatScreen()
        }
    }

    var chatClickReceiver: ChatNotificationOnClickReceiver? = null
    override fun onStart() {
        super.onStart()
        LMFireBaseManager.setUserListener(userEventListener, LMPreference.getUserId(this).toString())
        // A new receiver is registered on each start and unregistered in onStop, so only one is
        // active while the activity is visible.
        chatClickReceiver = ChatNotificationOnClickReceiver()
        registerReceiver(
                chatClickReceiver,
                IntentFilter("push_notification.onclick")
        )
    }

    override fun onStop() {
        super.onStop()
        unregisterReceiver(chatClickReceiver)
    }


    fun removeDriverEventListener() {
        // The listeners are keyed by the stored user id. The trip listener is removed only when a
        // trip id was passed in.
        LMFireBaseManager.removeUserSessionListener(
                userSessionListener,
                LMPreference.getUserId(this).toString()
        )
        LMFireBaseManager.removeUserListener(userEventListener, LMPreference.getUserId(this).toString())
        tripId?.apply {
            LMFireBaseManager.removeCurrentTripIDListener(currentTripListener, this)
        }
    }

    private var airportPickUp: Boolean = false

    // Shows the elapsed waiting time and reschedules itself every second
    override fun run() {

        // Seconds and minutes both wrap at 60, so hours are never shown. For example, 125000 ms
        // gives 2 mins 5 sec, and 3725000 ms also gives 2 mins 5 sec.
        val seconds = (chargeableWaitingTime / 1000).toInt() % 60
        val minutes = ((chargeableWaitingTime / (1000 * 60)) % 60).toInt()
        runOnUiThread {
            LMUtils.setCharSequenceToView(
                    eta,
                    LMUtils.getFormattedAmount(
                            minutes.toString(),
                            resources.getString(com.torratec.lymouser.R.string.mins),
                            " $seconds",
                            resources.getString(com.torratec.lymouser.R.string.sec),
                    )
            )
        }
        chargeableWaitingTime += 1000
        // The method reposts itself every second until releaseResources removes this runnable from
        // the handler. The counter is advanced before reposting, so each tick shows the time one
        // second after the previous one.
        handler.postDelayed(this, 1000)
    }

    fun toggleExpandCollapseLayout() {
        // The layout expands only when it is currently gone. Otherwise only the airport banner
        // check below runs.
        if (expandCollapseLayout.visibility == View.GONE) {
            LMUtils.expand(
                    expandCollapseLayout,
                    expandCollapse,
                    R.drawable.minimize,
                    object : AnimationEndCallback {
                        // The cancel swipe is shown, the top chat bar is hidden and the map
                        // padding is updated only after the expand animation ends.
                        override fun onAnimationEnd() {
                            LMUtils.expand(swipeBookingCancel, 500)
                            topChatLayout.setVisibility(View.GONE)
                            updateMapPadding(request_layout_driver_arrived)
                        }
                    }
            )
        }
        // The airport banner is collapsed only on airport pickups and only while it is visible.
        if (airportPickUp) {
            if (isAirportPickUp.visibility == View.VISIBLE) {
                LMUtils.collapse(isAirportPickUp, 500)
            }
        }
    }
}
