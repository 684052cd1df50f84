package com.torratec.lymouser.activity.book

import android.app.Dialog
import android.content.Intent
import android.location.Location
import android.os.CountDownTimer
import android.os.Handler
import android.view.View
import android.view.ViewGroup
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.google.android.gms.maps.SupportMapFragment
import com.google.firebase.database.ValueEventListener
import com.torratec.lymouser.R
import com.torratec.lymouser.activity.LMBaseActivity
import com.torratec.lymouser.activity.home.LMHomeActivity
import com.torratec.lymouser.app.LMApplication
import com.torratec.lymouser.firebase.LMFireBaseManager
import com.torratec.lymouser.firebase.listeners.LMJourneyFireBaseListener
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
import kotlinx.android.synthetic.main.activity_trip.*

class LMTripActivity : LMBaseActivity(), View.OnClickListener, LMBookRequestingMap.InitMapDataListner,
    LMJourneyFireBaseListener.FirbaseUpdateListner, Runnable, LMUserOnline, LMPingManager.PingUpdate {

    var isResumed: Boolean = false
    var currentTripListener: ValueEventListener? = null
    var userSessionListener: ValueEventListener? = null

    fun updateEtaPickUp() {
        // The ETA request is made only when a route with a pickup point and a current location are
        // both known. Otherwise the call is skipped without any output.
        if (routeInfo != null && currentLocation != null && routeInfo!!.pickUp != null) {
            routeInfo?.let { info ->
                currentLocation?.let { location ->
                    LMEtaEtdUpdate(this, EtaPickUpFromHereListener(info, this)).getEtaPickupFromLocation(info, location)
                }
            }
        }

    }

    override fun sendGoogleCount() {
        // Logs the number of Google API calls counted for this trip, then resets the counter so
        // the next report covers only later calls.
        LMLog.instaBugLogger(LMPreference.getGoogleApiCount(this).toString() + " Google API calls made for Trip Id:" + currentTripId)
        LMPreference.setGoogleApiCount(activityContext, 0)
    }

    override fun sendImageToGlide() {
        // Images are loaded only while the activity is resumed. A driver without an image URL gets
        // the dummy picture.
        if (driverDetails != null && isResumed) {
            if (driverDetails!!.image != null) {
                val reqOptions = RequestOptions()
                // Both the error and placeholder images are the dummy picture, so a failed load
                // looks the same as a missing image.
                reqOptions.error(R.drawable.profile_pic_dummy)
                reqOptions.placeholder(R.drawable.profile_pic_dummy)
                val target = Glide.with(activityContext).load(driverDetails!!.image).apply(reqOptions).listener(ImageLoadListener()).into(driverImageTripStarted)
                if (target == null) {
                    driverImageTripStarted.setImageResource(R.drawable.profile_pic_dummy)
                }
            } else {
                driverImageTripStarted.setImageResource(R.drawable.profile_pic_dummy)
            }
        }

        if (driverDetails != null && driverDetails!!.vehicle != null) {
            val lmCar = driverDetails!!.vehicle
            // The check ignores case. An "Undefined" category shows the undefinedCar view and
            // never loads a vehicle type image.
            if ("Undefined".equals(lmCar!!.vehicleCategoryName, ignoreCase = true)) {
                undefinedCar.visibility = View.VISIBLE
            } else if (isResumed) {
                if (lmCar.vehicleTypeImage != null) {
                    Glide.with(activityContext).load(lmCar
                            .vehicleTypeImage).listener(VehicleImageListener()).into(carTypeImage)
                }
            }
        }
    }

    override fun setDriverDetails(driverDetails: DriverDetails) {
        this.driverDetails = driverDetails
        setVehicleDetails()
        setDriverDetailsOnAccept()
        val name = activityContext.resources.getString(R.string.driver_account) + driverDetails.fName + " " + driverDetails.lName
        LMUtils.setValueToView(accountName, name)
        val proofText = activityContext.resources.getString(R.string.tel) + " " + driverDetails.mobile + " - " + activityContext
                .resources.getString(R.string.no_prof) + driverDetails.proofNumber
        LMUtils.setValueToView(proofNo, proofText)
    }

    fun setEtaListener() {
        currentTripId?.let {
            // Removes the listener for this trip before adding it again, so repeated calls do not
            // leave it registered twice.
            LMFireBaseManager.removeCurrentTripIDListener(currentTripListener,  it)
            LMFireBaseManager.setTripEtaListener(currentTripListener, it)
        }
    }

    fun setJourneyFireBaseListener(journeyListener: LMJourneyFireBaseListener?) {
        this.journeyListener = journeyListener
    }

    fun setLowNw(lowNw: Boolean) {
        this.lowNetwork = lowNw
    }

    fun setNoNw(noNw: Boolean) {
        this.noNetwork = noNw
    }

    override fun setRouteInfo(routeInfo: LMRouteInfo?, preferredPickUp: Boolean) {
        this.routeInfo = routeInfo
        displayRouteInfo()
        updateEstimateView()
        this.airportPickUp = preferredPickUp
        updatePreferredPickUpVisibility()
    }

    override fun setTripId(tripId: String?) {
        // The trip id is also persisted to preferences, and null is stored as given.
        currentTripId = tripId
        LMPreference.setCurrentTripId(activityContext, tripId)
    }

    override fun setZoomLevel(zoomLevel: Float) {
        journeyListener?.setZoomLevel(zoomLevel)
    }

    override fun showAcceptedScreen(routeInfo: LMRouteInfo?, acceptedOn: Long?) {
        // Zero means no accepted time is stored yet. A repeated accept callback keeps the first
        // timestamp.
        if (LMPreference.getAcceptedTime(activityContext) == 0L){
            LMPreference.setAcceptedTime(activityContext, acceptedOn)
        }
        LMApplication.instance?.tagScreenName("Driver Arriving")
        request_layout_driver_arrived.visibility = View.VISIBLE
        updateMapPadding(request_layout_driver_arrived)
        setVehicleDetails()
        toggleExpandCollapseLayout()
    }

    override fun showArrivedScreen(arrivedOn: Long?) {
        reportActualPickUpTime(arrivedOn)
        // From arrival onward, cancellation is treated as chargeable.
        cancellationCharged = true
        LMApplication.instance?.tagScreenName("Driver Waiting")
        // The layout is made visible here in case the arrived state comes without the accepted
        // screen having been shown.
        if (request_layout_driver_arrived.visibility == View.GONE) {
            request_layout_driver_arrived.visibility = View.VISIBLE
        }
        toggleExpandCollapseLayout()
        bookRequestingMap!!.clearPolyLine()
        bookRequestingMap!!.setPickUpLocation(routeInfo)
        LMUtils.setValueToView(driverStatusText, activityContext.resources.getString(R.string.i_have_arrived))
        LMUtils.setValueToView(etAChanges, activityContext.resources.getString(R.string.free_waiting_time))
        LMFireBaseManager.setServerTime()
        val estimate = routeInfo?.estimate
        if (estimate != null) {
            // The dialog is shown only while resumed. The waiting-time listener below is still
            // registered either way.
            if (isResumed) {
                showArrivedDialog(estimate)
            }
            val freeWaitingTime = estimate.freeWaitingTime
            if (freeWaitingTime != null) {
                // Free waiting time is shown in minutes. For example, 5 becomes "5 mins".
                val time = freeWaitingTime.toLong()
                LMUtils.setCharSequenceToView(eta, time.toString() + " " + resources.getString(R.string.mins))
                LMFireBaseManager.setServerTimeListener(ArrivedTimeListener(time, estimate,
                        this, arrivedOn))
            }
        }
    }

    override fun showTripStartedView(startedAt: Long) {
        LMApplication.instance?.tagScreenName("Ride Ongoing")
        LMUtils.cancelNotification(activityContext, 3)
        LocalBroadcastManager.getInstance(this).sendBroadcast(Intent("trip.broadcast"))
        bookRequestingMap!!.removeMyLocationButton()
        // Once the trip starts, the waiting countdown and any run of this Runnable posted on
        // handler are cancelled.
        if (countDownTimer != null) {
            countDownTimer!!.cancel()
        }
        if (handler != null) {
            handler.removeCallbacks(this)
        }
        setDriverDetailsOnTripStarted()
        request_layout_driver_arrived.visibility = View.GONE
        request_layout_driver_trip_started.visibility = View.VISIBLE
        updateMapPadding(request_layout_driver_trip_started)
        spitFare.visibility = View.GONE
        // The change destination view takes the full width once spitFare is hidden.
        val layoutParams = changeDestination!!.layoutParams
        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
        changeDestination!!.layoutParams = layoutParams
    }

    fun goToHome() {
        // Does nothing while a cancellation is in progress.
        if (!cancelInProgress) {
            requestDidFinish()
            val homeIntent = Intent(activityContext, LMHomeActivity::class.java)
            // CLEAR_TASK with NEW_TASK empties the back stack, so Back from home cannot return to
            // the trip.
            homeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
            startActivity(homeIntent)
        }
    }

    fun openChatScreen() {
        contactDriver()
    }

    override fun updateEtaTotal(location: LMLocation?) {
        // Each ETA update counts as one Google API call. The total is reported and reset in
        // sendGoogleCount.
        LMPreference.setGoogleApiCount(activityContext, LMPreference.getGoogleApiCount(activityContext) + 1)
        currentLocation = location

    }

    override fun updateNetworkInfo(networkInfo: Boolean) {
        // View changes are posted to the UI thread, so this method may be called from any thread.
        runOnUiThread(Runnable {
            if (networkInfo) {
                networkInfoLayout.visibility = View.GONE

            } else {
                networkInfoLayout.visibility = View.VISIBLE
            }
        })
    }

    // When offline, the location goes through the online API call. When online, it is written to
    // Firebase under the user id.
    override fun userOffline(routeInfo: LMRouteInfo) {
        callOnlineApi(routeInfo)
    }

    override fun userOnline(routeInfo: LMRouteInfo) {
        LMFireBaseManager.setLocationDetails(LMPreference.getUserId(this), routeInfo)
    }

    fun dismissDialog() {
        if (changeDestinationRequestingDialog != null && changeDestinationRequestingDialog!!.isShowing) {
            changeDestinationRequestingDialog?.dismiss()
            // Set to null after dismissal so later checks see no dialog.
            changeDestinationRequestingDialog = null
        }
    }

    private var routeInfo: LMRouteInfo? = null
    private var bookRequestingMap: LMBookRequestingMap? = null
    private var journeyListener: LMJourneyFireBaseListener? = null
    private var currentLocation: LMLocation? = null
    var currentTripId: String? = null
    var airportPickUp: Boolean = false
    var cancellationCharged: Boolean = false
    var cancelInProgress: Boolean = false
    private var driverDetails: DriverDetails? = null
    var changeDestinationRequestingDialog: Dialog? = null
    var deviceLocation: Location? = null
    var timeMillis: Long = 0L
    private var noNetwork: Boolean = false
    private var lowNetwork: Boolean = false
    var countDownTimer: CountDownTimer? = null
    // Created when the activity is constructed, so it is bound to the main looper.
    private val handler = Handler()

    fun setupMapView() {
        header_back.visibility = View.INVISIBLE
        bookRequestingMap!!.setupMap(supportFragmentManager.findFragmentById(R.id.map) as SupportMapFragment)
        // Requires initializeComponents to have run first, because bookRequestingMap and
        // journeyListener are dereferenced with !!.
        bookRequestingMap!!.setCurrentTripStatus(journeyListener!!.currentTripStatus)
        fetchLocation()
    }

    fun initializeComponents() {
        LMFireBaseManager.setUserSessionListener(userSessionListener, LMPreference.getUserId(this).toString())
        bookRequestingMap = LMBookRequestingMap(activityContext)
        bookRequestingMap?.setListener(this)
        journeyListener = LMJourneyFireBaseListener(activityContext)
        journeyListener!!.setListener(this)
        journeyListener!!.setViews(progressTrip, requestingLayout)
    }

    fun toggleProfileLayout() {
        if (profileLayout.visibility == View.VISIBLE) {
            // Map padding is recomputed only when the animation ends, after the layout has reached
            // its final height.
            LMUtils.collapse(profileLayout, minimizeMaximizeButton, R.drawable.expand, object : AnimationEndCallback{
                override fun onAnimationEnd() {
                    updateMapPadding(request_layout_driver_trip_started)
                }
            })
        } else {
            LMUtils.expand(profileLayout, minimizeMaximizeButton, R.drawable.minimize, object : AnimationEndCallback{
                override fun onAnimationEnd() {
                    updateMapPadding(request_layout_driver_trip_started)
                }
            })
        }
    }

    fun dismissDialogAndReset() {
        dismissDialog()
        resetRouteMap()
    }

    fun updatePickUpMarker(pickUpAddress: String?) {
        bookRequestingMap?.updatePickUpMarkerInfo(0, pickUpAddress)
    }

    fun setProgressVisibility(status: Boolean) {
        if (status) {
            progressLayout.visibility = View.VISIBLE
            // Progress is reset to 0 both before starting and on stopping, so each run begins
            // empty.
            requestingProgress.setProgress(0)
            requestingProgress.progressiveStart()
        } else {
            progressLayout.visibility = View.GONE
            requestingProgress.progress = 0
            requestingProgress.progressiveStop()
        }
    }
}
