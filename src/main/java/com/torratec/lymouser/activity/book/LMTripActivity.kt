package com.torratec.lymouser.activity.book

import android.app.Dialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.graphics.drawable.Drawable
import android.location.Location
import android.os.CountDownTimer
import android.os.Handler
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target
import com.github.siyamed.shapeimageview.CircularImageView
import com.google.android.gms.maps.model.LatLng
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import com.torratec.lymouser.R
import com.torratec.lymouser.activity.LMBaseActivity
import com.torratec.lymouser.adapter.booking.LMBookingRouteAdapter
import com.torratec.lymouser.api.LMRetrofitClient
import com.torratec.lymouser.api.response.LMBaseResponse
import com.torratec.lymouser.firebase.LMFireBaseManager
import com.torratec.lymouser.firebase.listeners.LMJourneyFireBaseListener
import com.torratec.lymouser.map.LMBookRequestingMap
import com.torratec.lymouser.models.DeviceInfoRequest
import com.torratec.lymouser.models.DriverDetails
import com.torratec.lymouser.models.LMLocation
import com.torratec.lymouser.models.LMRouteInfo
import com.torratec.lymouser.utils.LMPingManager
import com.torratec.lymouser.utils.LMPreference
import com.torratec.lymouser.utils.LMUserOnline
import com.torratec.lymouser.utils.LMUtils
import com.torratec.lymouser.views.SwipeButton
import com.torratec.lymouser.views.font.gotham.LMGothamRoundedBoldTextView
import com.torratec.lymouser.views.font.gotham.LMGothamRoundedMediumTextView
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.util.ArrayList
import java.util.Calendar
import java.util.Timer
import android.widget.ListView
import com.torratec.lymouser.activity.LMContainerActivity
import com.torratec.lymouser.api.request.booking.LMPickupZoneRequest
import com.torratec.lymouser.api.response.booking.LMAirportPickupResponse
import com.torratec.lymouser.utils.LMLog
import com.torratec.lymouser.views.font.gotham.LMGothamRoundedBookTextView
import java.math.BigDecimal
import java.math.RoundingMode
import okhttp3.ResponseBody
import android.graphics.Point
import android.view.Window
import android.view.WindowManager
import com.google.gson.Gson
import com.torratec.lymouser.api.request.node.LMUserOnlineRequest
import com.torratec.lymouser.models.LMChangeDestinationRequestDetails
import com.torratec.lymouser.models.LMCost
import com.torratec.lymouser.models.LMGroup
import kotlin.math.ceil
import com.google.android.gms.maps.GoogleMap
import com.torratec.lymouser.activity.search.LMSearchLocationsActivity
import com.torratec.lymouser.api.request.LMBaseRequest
import com.torratec.lymouser.api.response.booking.LMRequestCancellationResponse
import com.torratec.lymouser.api.response.payment.LMCardListResponse
import com.torratec.lymouser.utils.AnimationEndCallback
import java.util.Date
import java.util.TimerTask
import android.app.Activity
import android.content.IntentFilter
import android.os.Bundle
import com.torratec.lymouser.api.response.eta.ETAResponse
import com.torratec.lymouser.api.response.eta.Summary
import com.torratec.lymouser.app.LMApplication
import com.torratec.lymouser.app.LMConstants
import com.torratec.lymouser.location.LMLocationUpdateManager
import com.torratec.lymouser.utils.LMEtaEtdUpdate
import kotlinx.android.synthetic.main.activity_lm_request_accepted.*
import android.view.ViewGroup
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.android.gms.maps.SupportMapFragment
import com.torratec.lymouser.activity.home.LMHomeActivity
import android.widget.Toast
import com.torratec.lymouser.api.request.booking.LMCancelTripRequest
import com.torratec.lymouser.api.request.payment.LMPaymentRequest
import com.whinc.widget.ratingbar.RatingBar
import android.graphics.BitmapFactory
import androidx.appcompat.app.AppCompatActivity
import com.torratec.lymouser.api.request.LMTripRequest
import com.torratec.lymouser.api.request.changedestination.LMChangeDestinationRequest
import com.torratec.lymouser.api.response.changedestination.LMChangeDestinationEstimateResponse
import fr.castorflex.android.smoothprogressbar.SmoothProgressBar
import java.util.concurrent.TimeUnit
import android.os.SystemClock
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.torratec.lymouser.adapter.payment.LMPaymentListAdapter
import com.torratec.lymouser.models.LMPaymentData
import com.torratec.lymouser.utils.LMVerticalSpaceItemDecoration


/**
 * Serves as listener for the map helper, the journey listener, user online state and ping updates,
 * and is itself the Runnable that handler reposts each second for the chargeable waiting clock.
 */
class LMTripActivity : LMBaseActivity(), View.OnClickListener, LMBookRequestingMap.InitMapDataListner, LMJourneyFireBaseListener.FirbaseUpdateListner, Runnable, LMUserOnline, LMPingManager.PingUpdate {

    /**
     * Created in initializeComponents; most map calls go through !!, so it must exist before
     * setupMapView and before any journey callback arrives.
     */
    private var bookRequestingMap: LMBookRequestingMap? = null
    /**
     * Created in initializeComponents with this activity as its listener; onResume sets its trip
     * listener again, while releaseResources and onDestroy remove its listeners.
     */
    private var journeyListener: LMJourneyFireBaseListener? = null
    /**
     * Holds only the first fix from fetchLocation; zoomToCurrentLocation does nothing and
     * startChangeDestination sends null coordinates until it is set.
     */
    private var deviceLocation: Location? = null
    private var routeInfo: LMRouteInfo? = null
    /**
     * Route entries shown by routeAdapter: vias at the front, drop-off last. handleTripAccepted,
     * handleTripCompleted and changeDropOff all write into the last index, so the drop-off must
     * stay at the end.
     */
    private var locationList: ArrayList<LMLocation> = ArrayList()
    private var routeListAdapter: LMBookingRouteAdapter? = null
    /**
     * Trip id delivered by the journey listener through setTripId; it is apart from tripId, which
     * comes from the launch intent.
     */
    private var currentTripId: String? = null
    private var driverDetails: DriverDetails? = null
    private val handler = Handler()
    private var startTime: Long = 0
    private var countDownTimer: CountDownTimer? = null
    /**
     * Gates the driver image loads in setDriverDetailsOnAccept and setDriverDetailsOnTripStarted.
     */
    private var isRunning: Boolean = true
    /**
     * Holds the notificationType extra; onCreate opens the driver contact path when it is 10.
     */
    private var counter: Int = 0
    private var driverLocation: LMLocation? = null
    private var chargableWaitingTime = 0L
    /**
     * Last status from the journey listener or drawRoute; currentTripListener branches on it and
     * the map zoom calls receive it.
     */
    private var currentTripStatus: Int? = 0

    private var etaPickUpLatLng: LatLng? = null
    /**
     * Delay between heartbeat checks; with the 10-second threshold in checkNetworkConnection a
     * stale heartbeat is noticed at most about 13 seconds after the last update.
     */
    private val pollIntervalMs = 3000L
    /**
     * Carries only networkCheckRunnable, so removing it in onDestroy leaves handler and its
     * waiting clock untouched, and the other way round.
     */
    private val networkHandler = Handler()

    /**
     * Last value read by currentTripListener, kept as a Long.
     */
    private var serverTimestamp: Long = 0
    private var isDriverArrived: Boolean = false
    private var retryCount: Int = 0
    private var isMapInitialized: Boolean = false
    /**
     * Cancellation price stored by the Yes button of the cancel dialog and sent by cancelTrip2
     * when the swipe button is accepted; it starts at 0.0, so an accept before any dialog sends
     * "0.0".
     */
    private var fareAmount: Double? = 0.0
    /**
     * Wall-clock millis of the last pick-up ETA refresh; the poll timer in resetTripState2
     * refreshes once more than 20000 ms have passed since it, and currentTripListener restamps it
     * on each update.
     */
    private var lastUpdateTime: Long = 0
    /**
     * Pick-up ETA poll timer; resetTripState2 cancels and replaces it, and its task cancels it
     * once the stored trip status is no longer 1.
     */
    private var timer: Timer? = null
    private var preferredPickUp: Boolean = false
    /**
     * Set from setRouteInfo's preferredPickUp flag; it shows the airport pick-up rows and decides
     * whether isAirportPickUp expands or collapses with the details panel.
     */
    private var airportPickUp: Boolean = false

    private var isCancelTripByUser: Boolean = false
    /**
     * The single waiting dialog for a destination change request; kept so repeated requests show
     * the same dialog again and dismissDialog can close it.
     */
    private var changeDestinationRequestingDialog: Dialog? = null
    private var isFirstLaunch: Boolean = true
    private var shouldZoomMap: Boolean = true
    private var isChatOpen: Boolean = false
    private var isRatingScreenOpened: Boolean = false
    private var isNetworkDialogShown: Boolean = false
    private var isDestinationChanged: Boolean = false

    /**
     * Registered on the trip's ETA node by setEtaListener and removed by
     * removeDriverEventListener; a null value is ignored, any other value is read as a Long and
     * restamps lastUpdateTime, so the poll timer waits another 20 seconds.
     */
    var currentTripListener: ValueEventListener = object : ValueEventListener {
        override fun onDataChange(dataSnapshot: DataSnapshot) {
            if (dataSnapshot.value == null) return
            serverTimestamp = dataSnapshot.value as Long
            lastUpdateTime = Calendar.getInstance().timeInMillis

            // Status 1 restarts the poll timer and hands the value to handleTripAccepted, status 3
            // hands it to handleTripCompleted; other statuses only update the stored timestamp.
            when (currentTripStatus) {
                1 -> {
                    resetTripState2()
                    handleTripAccepted(serverTimestamp.toString())
                }
                3 -> handleTripCompleted(serverTimestamp.toString())
            }
        }

        override fun onCancelled(databaseError: DatabaseError) {}
    }
    /**
     * Watches the user's node; a missing or empty currentTrip means the trip is over, so the
     * progress bar and notification 0 are cleared, the Firebase listeners removed and
     * releaseResources leads home.
     */
    private var userEventListener: ValueEventListener = object : ValueEventListener {

        override fun onDataChange(dataSnapshot: DataSnapshot) {
            if (dataSnapshot.value != null) {
                val tripId = dataSnapshot.child("currentTrip").getValue(String::class.java)

                if (tripId == null || tripId.isEmpty()) {
                    setProgressVisibility(false)
                    LMUtils.cancelNotification(getActivityContext()!!, 0)
                    removeDriverEventListener()
                    releaseResources()
                }
            }
        }

        override fun onCancelled(databaseError: DatabaseError) {
        }
    }

    // Logs out when the session stored for this user differs from the local session.
    private var userSessionListener: ValueEventListener = object : ValueEventListener {

        override fun onDataChange(dataSnapshot: DataSnapshot) {

            if (dataSnapshot.key == null) return

            if (dataSnapshot.value == null) return

            if (LMPreference.getUserId(getActivityContext()) == null) return

            // Only a String value under this user's own key is compared; both the user id and the
            // session id are matched ignoring case.
            if (LMPreference.getUserId(
                    this@LMTripActivity
                ).equals(dataSnapshot.key, true) && dataSnapshot.value is String
            ) {
                if (!LMPreference.getSessionId(this@LMTripActivity)
                        .equals(dataSnapshot.value as String, true)
                ) {
                    // Inside the object expression this is the listener itself, so it unregisters
                    // itself before logout and cannot fire again for the same mismatch.
                    LMFireBaseManager.removeUserSessionListener(
                        this, LMPreference.getUserId(
                            this@LMTripActivity
                        )!!
                    )

                    logout()
                }
            }
        }

        override fun onCancelled(databaseError: DatabaseError) {}
    }
    /**
     * Heartbeat loop run on networkHandler every pollIntervalMs: it checks the heartbeat, queues
     * the next run, then tracks plain connectivity in noNetwork.
     */
    private val networkCheckRunnable = object : Runnable {
        override fun run() {
            checkNetworkConnection()
            scheduleNetworkCheck()

            if (!isInternetAvailable(this@LMTripActivity)) {
                // "noNetwork" is recorded through addNetWorkJson only on the change into no
                // connectivity, since noNetwork stays true until a connected check clears it.
                if (!isNoNw()) {
                    addNetWorkJson("noNetwork")
                }
                setNoNw(true)
            } else {
                setNoNw(false)
            }
        }
    }

    /**
     * Queues the next heartbeat check 3 seconds from now; the loop ends only when onDestroy
     * removes the runnable.
     */
    fun scheduleNetworkCheck() {
        networkHandler.postDelayed(networkCheckRunnable, pollIntervalMs)
    }

    /**
     * Returns the cancel controls to their idle state after a failed or declined cancellation:
     * slides the swipe button back, re-enables and recolours cancelBooking and hides the progress
     * bar.
     */
    fun resetCancelButton() {
        findViewById<SwipeButton>(R.id.swipeBookingCancel)?.moveButtonBack()

        findViewById<LMGothamRoundedBoldTextView>(R.id.cancelBooking)?.isEnabled = true
        findViewById<LMGothamRoundedBoldTextView>(R.id.cancelBooking)?.background =
            LMUtils.getDrawable(getActivityContext(), R.drawable.button_solid_theme)
        setProgressVisibility(false)
    }

    /**
     * Uploads the network log stored in preferences through the node client;
     * checkNetworkConnection calls it when the heartbeat is fresh and the log is not empty.
     */
    fun sendDeviceInfo() {

        val request = DeviceInfoRequest()
        request.data = LMPreference.getNetworkInfoJson(applicationContext)

        LMRetrofitClient.createNodeClient(this).sendDeviceLog(request)
            .enqueue(object : Callback<LMBaseResponse> {

                override fun onFailure(call: Call<LMBaseResponse>, t: Throwable) {

                }

                override fun onResponse(
                    call: Call<LMBaseResponse>,
                    response: Response<LMBaseResponse>
                ) {

                    val baseResponse = response.body() ?: return

                    // The stored log is emptied on any successful HTTP response with a body,
                    // before the status code is looked at; a failed call keeps it for the next
                    // fresh heartbeat.
                    if (response.isSuccessful) {
                        LMPreference.saveNetworkInfoJson(applicationContext, ArrayList())
                    }

                    val code = baseResponse.statusCode ?: return

                    // Status 10000 needs nothing more; 30000 shows the server message and logs
                    // out, and other codes are ignored.
                    if (code == 10000) {

                    } else if (code == 30000) {
                        LMUtils.showToastOnTop(this@LMTripActivity, baseResponse.message, 1)
                        logout()
                    }
                }
            })
    }

    /**
     * Zooms to level 17.2 around the device position, passing trip status, taxi flag, route and
     * driver location so the map helper can choose what to frame; it needs bookRequestingMap and a
     * first location fix.
     */
    fun zoomToCurrentLocation() {
        deviceLocation?.let { location ->
            bookRequestingMap!!.zoomToCurrentLocationNonPoly(
                location,
                17.2f,
                currentTripStatus,
                driverDetails?.vehicle?.isTaxi,
                routeInfo,
                driverLocation
            )
        }
    }
    /**
     * Fills the driver-arriving panel from driverDetails; overallRating is read with !!, so it
     * must be non-null whenever allowRating is not false. Example: a rating of 4.56 goes through
     * roundOneDecimals, while 0 hides the view.
     */
    fun setDriverDetailsOnAccept() {

        if (driverDetails != null) {
            LMUtils.setValueToView(
                findViewById<LMGothamRoundedMediumTextView>(R.id.driverName),
                driverDetails?.fName
            )

            // The rating is hidden when rating is not allowed or the overall rating is not above
            // 0.
            if (driverDetails?.allowRating == false) {
                findViewById<TextView>(R.id.driverRate).visibility = View.GONE
            } else {
                if (driverDetails?.overallRating!! > 0) {
                    LMUtils.setValueToView(
                        findViewById<LMGothamRoundedMediumTextView>(R.id.driverRate),
                        LMUtils.roundOneDecimals(
                            getActivityContext(),
                            driverDetails?.overallRating!!
                        )
                    )
                } else {
                    findViewById<TextView>(R.id.driverRate).visibility = View.GONE
                }
            }

            // The driver image is loaded only while isRunning is set. If image is null, the
            // view is left unchanged.
            if (isRunning) {
                driverDetails?.image?.let {
                    val options = RequestOptions()
                        .error(R.drawable.profile_pic_dummy)
                        .placeholder(R.drawable.profile_pic_dummy)
                    Glide.with(getActivityContext()).load(it).apply(options)
                        .listener(DriverAcceptImageListener())
                        .into(findViewById<CircularImageView>(R.id.driverImage))
                }
            }
        }
    }

    /**
     * Same name and rating rules as setDriverDetailsOnAccept, for the trip-started panel; here a
     * null image sets the dummy profile picture directly while isRunning is set.
     */
    fun setDriverDetailsOnTripStarted() {

        if (driverDetails != null) {

            LMUtils.setValueToView(
                findViewById<LMGothamRoundedMediumTextView>(R.id.driverNameTripStarted),
                driverDetails?.fName
            )

            if (driverDetails?.allowRating == false) {
                findViewById<TextView>(R.id.driverRateTripStarted).visibility = View.GONE
            } else {
                if (driverDetails?.overallRating!! > 0) {
                    LMUtils.setValueToView(
                        findViewById<LMGothamRoundedMediumTextView>(R.id.driverRateTripStarted),
                        LMUtils.roundOneDecimals(
                            getActivityContext(),
                            driverDetails?.overallRating!!
                        )
                    )
                } else {
                    findViewById<TextView>(R.id.driverRateTripStarted).visibility = View.GONE
                }
            }

            if (isRunning) {
                driverDetails?.image?.let {

                    val options = RequestOptions()
                        .error(R.drawable.profile_pic_dummy)
                        .placeholder(R.drawable.profile_pic_dummy)
                    Glide.with(getActivityContext()).load(it).apply(options)
                        .listener(DriverStartedImageListener())
                        .into(findViewById<CircularImageView>(R.id.driverImageTripStarted))

                } ?: findViewById<CircularImageView>(R.id.driverImageTripStarted)
                    .setImageResource(R.drawable.profile_pic_dummy)
            }
        }
    }

    /**
     * Fills the eta and rate views from routeInfo's estimate as value plus unit through
     * getFormattedAmount; setRouteInfo calls it after each new route.
     */
    fun updateEstimateView() {

        // Both views are left unchanged when there is no route or estimate. eTAUnit must not
        // be null, or the !! throws.
        if (routeInfo != null && routeInfo?.estimate != null) {

            val est = routeInfo?.estimate!!

            // If eTA holds a floating value, toInt() truncates it, so 4.8 shows as "4".
            LMUtils.setSpannableToView(
                findViewById<LMGothamRoundedMediumTextView>(R.id.eta),
                LMUtils.getFormattedAmount(
                    (est.eTA.toInt()).toString(),
                    " " + est.eTAUnit!!
                )
            )

            LMUtils.setSpannableToView(
                findViewById<LMGothamRoundedMediumTextView>(R.id.rate),
                LMUtils.getFormattedAmount(
                    est.amount,
                    " " + est.currency
                )
            )
        }
    }

    /**
     * Starts the chargeable waiting clock: run() executes on handler one second later and keeps
     * reposting itself. Called from the free-waiting countdown's onFinish.
     */
    fun startTimer() {
        handler.postDelayed(this, 1000)
    }

    /**
     * Routes every panel control to onClick and wires the swipe cancel button; it uses
     * journeyListener with !!, so initializeComponents must run first.
     */
    fun setupClickListeners() {
        findViewById<ImageView>(R.id.header_back).setOnClickListener(this)
        findViewById<ImageView>(R.id.expandCollapse).setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.expandCollapseClickLayout).setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.topChatLayout).setOnClickListener(this)
        findViewById<LMGothamRoundedMediumTextView>(R.id.riderChat).setOnClickListener(this)
        findViewById<LMGothamRoundedMediumTextView>(R.id.riderCall).setOnClickListener(this)
        findViewById<LMGothamRoundedBoldTextView>(R.id.cancelBooking).setOnClickListener(this)
        findViewById<LMGothamRoundedBoldTextView>(R.id.changeDestination).setOnClickListener(this)
        findViewById<LMGothamRoundedBoldTextView>(R.id.spitFare).setOnClickListener(this)
        findViewById<LMGothamRoundedMediumTextView>(R.id.driverSMS).setOnClickListener(this)
        findViewById<LMGothamRoundedMediumTextView>(R.id.driverCall).setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.preferredPickUp).setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.preferredPickUpAirport).setOnClickListener(this)
        findViewById<ImageView>(R.id.currentLocationIcon).setOnClickListener(this)
        findViewById<ImageView>(R.id.minimizeMaximizeButton).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.expandLayout).setOnClickListener(this)
        findViewById<LMGothamRoundedMediumTextView>(R.id.driverChat).setOnClickListener(this)

        if (currentTripId != null) {
            journeyListener!!.setTripListener(currentTripId!!, true)
        }
        findViewById<SwipeButton>(R.id.swipeBookingCancel)?.apply {
            topText = getString(R.string.cancellation)
        }

        // Expanding the swipe button asks the server for the cancellation price; accepting it
        // sends the cancel with the price that the price dialog stored in fareAmount.
        findViewById<SwipeButton>(R.id.swipeBookingCancel)?.setCallback(object : SwipeButton.Callback {
            override fun onExpand() {
                cancelTripRequest()
            }
            override fun onAccept() {
                cancelTrip2(fareAmount)
            }
        })
        findViewById<SwipeButton>(R.id.swipeBookingCancel)?.setFont(LMUtils.getCustomFont(getActivityContext()))

    }

    /**
     * Receives the chat notification tap broadcast registered in onStart; openChatScreen sends it
     * to contactDriver.
     */
    inner class ChatNotificationOnClickReceiver: BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {

            openChatScreen()
        }
    }

    /**
     * A new receiver is made and registered in each onStart and unregistered in onStop.
     */
    private var chatClickReceiver: ChatNotificationOnClickReceiver? = null

    /**
     * Set by the first handleTripCompleted, so the zoom to the route happens once per screen.
     */
    private var tripEnded: Boolean = false

    /**
     * Driver-cancel dialog; it is assigned in driverCancel and never cleared in this class, so
     * driverCancel builds its dialog at most once per activity.
     */
    private var dialog: Dialog? = null

    /**
     * Used by setDriverDetailsOnAccept for the driver photo; neither callback consumes the event.
     */
    private class DriverAcceptImageListener : RequestListener<Drawable> {
        override fun onLoadFailed(
                e: GlideException?, model: Any?, target: Target<Drawable>?,
                isFirstResource: Boolean
        ): Boolean {
            return false
        }

        override fun onResourceReady(
                resource: Drawable?, model: Any?, target: Target<Drawable>?, dataSource: DataSource?,
                isFirstResource: Boolean
        ): Boolean {
            return false
        }
    }

    /**
     * Used by setDriverDetailsOnTripStarted for the driver photo; neither callback consumes the
     * event.
     */
    private class DriverStartedImageListener : RequestListener<Drawable> {
        override fun onLoadFailed(
                e: GlideException?, model: Any?, target: Target<Drawable>?,
                isFirstResource: Boolean
        ): Boolean {
            return false
        }

        override fun onResourceReady(
                resource: Drawable?, model: Any?, target: Target<Drawable>?, dataSource: DataSource?,
                isFirstResource: Boolean
        ): Boolean {
            return false
        }
    }


    private class ImageLoadListener : RequestListener<Drawable> {
        // Returning false lets Glide apply the error drawable or the loaded image itself.
        override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable>?, isFirstResource: Boolean): Boolean = false

        override fun onResourceReady(resource: Drawable?, model: Any?, target: Target<Drawable>?, dataSource: DataSource?, isFirstResource: Boolean): Boolean = false
    }

    /**
     * Used by sendImageToGlide for the vehicle type image; neither callback consumes the event.
     */
    private class VehicleImageListener : RequestListener<Drawable> {
        override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable>?, isFirstResource: Boolean): Boolean = false

        override fun onResourceReady(resource: Drawable?, model: Any?, target: Target<Drawable>?, dataSource: DataSource?, isFirstResource: Boolean): Boolean = false
    }

    /**
     * Gets the server time once after the driver has arrived. The free waiting time (minutes) left
     * since arrivedOn is counted down; once it is used up, the chargeable waiting time counts up.
     */
    private class ArrivedTimeListener(
            private val time: Long,
            private val estimate: LMRouteInfo.Estimate,
            private val activity: LMTripActivity,
            private val arrivedOn: Long?
    ) : ValueEventListener {
        /**
         * A value that is not a Long ends the listener without starting either clock.
         */
        override fun onDataChange(dataSnapshot: DataSnapshot) {
            val serverTime = dataSnapshot.value as? Long ?: return
            // Example: time 5 gives freeMillis 300000; arrival 120000 ms before serverTime starts
            // the charge clock at 0 with a 180000 ms countdown, while 400000 ms waited starts it
            // at 100000 with a countdown of 0.
            val freeMillis = TimeUnit.MINUTES.toMillis(time)
            // Without an arrival time the whole free waiting time is left.
            val waited = serverTime - (arrivedOn ?: serverTime)
            // Time already waited beyond the free time is where the count-up starts; a countdown
            // of 0 finishes at once and starts it.
            activity.chargeableWaitingTime = Math.max(waited - freeMillis, 0)
            activity.startEtaCountdown(Math.max(freeMillis - waited, 0), estimate.waitingCharge, estimate.currency)
        }

        override fun onCancelled(databaseError: DatabaseError) {}
    }

    /**
     * Pick-up ETA from the HERE-based trip ETA service; the traffic time in seconds is shown as
     * the pick-up ETA.
     */
    private class EtaPickUpFromHereListener(
            private val routeInfo: LMRouteInfo,
            private val activity: LMTripActivity
    ) : LMEtaEtdUpdate.UpdateEtaListener {
        /**
         * trafficTime goes on as a string of seconds; a null trafficTime becomes null, which
         * handleTripAccepted ignores.
         */
        override fun updateEta(summary: Summary) {
            activity.handleTripAccepted(summary.trafficTime?.toString())
        }
    }

    /**
     * Driver cancellation with a fee, cash account: writes to the driver by email about the fee.
     */
    private class EmailDriverClickListener(
            private val lmCost: LMCost,
            private val group: LMGroup?,
            private val activity: LMTripActivity,
            private val tripId: String?
    ) : View.OnClickListener {
        /**
         * A null driver email gives a bare "mailto:"; the subject is the cancellation label plus
         * the trip id or nothing, and the body is fare and currency.
         */
        override fun onClick(v: View?) {
            val intent = Intent(Intent.ACTION_SENDTO, android.net.Uri.parse("mailto:" + (activity.driverDetails?.email ?: "")))
            intent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.cancellation) + " " + (tripId ?: ""))
            intent.putExtra(Intent.EXTRA_TEXT, lmCost.fare + " " + lmCost.currency)
            activity.startActivity(intent)
        }
    }

    /**
     * Driver cancellation with a fee, cash account: the rider accepts the cancellation; the trip
     * screen closes when Firebase clears the current trip.
     */
    private class CancelTripClickListener(
            private val lmCost: LMCost,
            private val group: LMGroup?,
            private val activity: LMTripActivity,
            private val tripId: String?
    ) : View.OnClickListener {
        override fun onClick(v: View?) {
            // The loader keeps running; without a trip id nothing is sent to Firebase and only the
            // loader shows.
            activity.dialog?.dismiss()
            activity.requestDidStart(color = R.color.green_transparent)
            tripId?.let { LMFireBaseManager.userCancelAcceptance(it) }
        }
    }

    /**
     * Driver cancellation with a fee. A cash account (payment mode 1) pays the fee by card through
     * the payment-pending dialog; any other account, charged already, accepts the cancellation.
     */
    private class OkayClickListener(
            private val group: LMGroup?,
            private val lmCost: LMCost,
            private val activity: LMTripActivity,
            private val tripId: String?
    ) : View.OnClickListener {
        /**
         * The fare and currency travel through getPaymentList's two string parameters into the
         * pending dialog's amount line; a null active account takes the else branch and accepts
         * the cancellation.
         */
        override fun onClick(v: View?) {
            activity.dialog?.dismiss()
            if (group?.prefPaymentMode == 1) {
                activity.getPaymentList(lmCost.fare ?: "", lmCost.currency ?: "")
            } else {
                activity.requestDidStart(color = R.color.green_transparent)
                tripId?.let { LMFireBaseManager.userCancelAcceptance(it) }
            }
        }
    }


    /**
     * Adapter over locationList created by displayRouteInfo; changeDropOff refreshes the list only
     * once it exists, and handleTripAccepted uses it with !!, so a pick-up ETA needs
     * displayRouteInfo to have run.
     */
    var routeAdapter: LMBookingRouteAdapter? = null
    // Named apart on the JVM from the listener callback setTripId(String?).
    @set:JvmName("setTripIdValue")
    var tripId: String? = null
    /**
     * Uptime millis at the moment the free waiting countdown finished.
     */
    var etaFinishedAtMillis: Long = 0
    var currentLocation: LMLocation? = null
    /**
     * True while a Firebase reconnect is pending; it blocks another connectToFirebase until the
     * heartbeat recovers or more than five further checks miss.
     */
    var firebaseConnecting: Boolean = false
    /**
     * Missed heartbeat checks since the last reconnect attempt.
     */
    var heartbeatMissCount = 0
    /**
     * Set on the first missed heartbeat so "lowNetwork" is recorded once per episode, and cleared
     * by the next fresh heartbeat.
     */
    var lowNetwork = false
    /**
     * Gates the extra-waiting and payment-pending dialogs; while false they are skipped, not
     * queued.
     */
    // Named apart on the JVM from Activity.isResumed(), which it would otherwise override.
    @get:JvmName("isTripScreenResumed") @set:JvmName("setTripScreenResumed")
    var isResumed = false

    /**
     * Both airport pick-up rows show together for an airport pick-up and hide together otherwise.
     */
    fun updatePreferredPickUpVisibility() {
        if (airportPickUp) {
            (findViewById<RelativeLayout>(R.id.preferredPickUp)).visibility = View.VISIBLE
            (findViewById<LinearLayout>(R.id.isAirportPickUp)).visibility = View.VISIBLE
        } else {
            (findViewById<RelativeLayout>(R.id.preferredPickUp)).visibility = View.GONE
            (findViewById<LinearLayout>(R.id.isAirportPickUp)).visibility = View.GONE
        }
    }

    /**
     * Builds locationList from routeInfo and binds it to the route list, vias first in their own
     * order, then the drop-off; a null routeInfo leaves everything as it is.
     */
    fun displayRouteInfo() {
        routeInfo?.let { routeInfo ->
            val vias = routeInfo.vias
            vias?.let {
                val size = vias.size
                for (i in 0 until size) {
                    vias[i].pin = R.drawable.via_point
                    locationList.add(i, vias[i])
                }
            }
            // The drop-off gets the trip pin before it is appended; the cast lets a null drop-off
            // enter the list as its last entry.
            with(routeInfo.dropOff) { if (this != null) this.pin = R.drawable.dropoff_icon_trip }

            @Suppress("UNCHECKED_CAST")
            (locationList as ArrayList<LMLocation?>).add(locationList.size, routeInfo.dropOff)

            routeAdapter = LMBookingRouteAdapter(activityContext, locationList)
            findViewById<ListView>(R.id.routeLocations)?.adapter = routeAdapter

            // With more than three entries the list height is fixed to three rows, so five stops
            // scroll within three visible rows.
            if(locationList.size > 3){
                LMUtils.setListViewHeightBasedOnChildrenCount(findViewById<ListView>(R.id.routeLocations), 3)
            }

            // Change of destination is offered only on a route without vias: the button
            // container's weight sum is 2 with the button shown, 1 with it gone.
            if (routeInfo.vias == null || routeInfo.vias!!.size <= 0) {
                (findViewById<LinearLayout>(R.id.buttonContainer)).weightSum = 2F
                (findViewById<LMGothamRoundedBoldTextView>(R.id.changeDestination)).visibility = View.VISIBLE
            } else {
                (findViewById<LinearLayout>(R.id.buttonContainer)).weightSum = 1F
                (findViewById<LMGothamRoundedBoldTextView>(R.id.changeDestination)).visibility = View.GONE
            }
            // Each location line shows the address, or the name when the address is null.
            val pickUpLocation = routeInfo.pickUp
            val dropOffLocation = routeInfo.dropOff
            LMUtils.setValueToView<LMGothamRoundedBookTextView>(findViewById(R.id.pickUplocation), pickUpLocation?.address ?: pickUpLocation?.name)
            LMUtils.setValueToView<LMGothamRoundedBookTextView>(findViewById(R.id.pickupAirportLocation), pickUpLocation?.address ?: pickUpLocation?.name)
            LMUtils.setValueToView<LMGothamRoundedBookTextView>(findViewById(R.id.dropOffLocation), dropOffLocation?.address ?: dropOffLocation?.name)
        }
    }

    /**
     * Shows make, model and plate; the category "Undefined" in any case shows the undefinedCar
     * label in place of the type image, and the image loads only while the screen is resumed.
     */
    fun setVehicleDetails() {
        driverDetails?.vehicle?.let { vehicle ->
            LMUtils.setValueToView<LMGothamRoundedBookTextView>(findViewById(R.id.carName), vehicle.vehicleMakeName + " " + vehicle.vehicleModel)
            LMUtils.setValueToView<LMGothamRoundedMediumTextView>(findViewById(R.id.plateNumber), vehicle.plateNumber)
            if ("Undefined".equals(vehicle.vehicleCategoryName, true)) {
                (findViewById<LMGothamRoundedMediumTextView>(R.id.undefinedCar)).visibility = View.VISIBLE
            } else {
                (findViewById<LMGothamRoundedMediumTextView>(R.id.undefinedCar)).visibility = View.GONE
                if (isResumed) {
                    vehicle.vehicleTypeImage?.let { image ->
                        Glide.with(activityContext).load(image).listener(object : RequestListener<Drawable> {
                            override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable>?, isFirstResource: Boolean): Boolean {
                                return false
                            }

                            override fun onResourceReady(resource: Drawable?, model: Any?, target: Target<Drawable>?, dataSource: DataSource?, isFirstResource: Boolean): Boolean {
                                return false
                            }
                        }).into(findViewById<ImageView>(R.id.carTypeImage))
                    }
                }
            }
        }
    }

    /**
     * Shows the driver's account name, phone and proof number in the SMS/call dialog; the cross
     * closes it and then calls the driver's masked number.
     */
    fun showDriverContactDialog() {
        val msg = activityContext.resources.getString(R.string.message_from_independent_driver) + "${driverDetails?.fName} " + "${driverDetails?.lName}"
        val buttonTxt = activityContext.resources.getString(R.string.message_call_info)
        val heading = resources.getString(R.string.okay)
        val dialog = LMUtils.dialogSMSCall(this, buttonTxt, heading, msg, null, true)
        dialog.findViewById<View>(R.id.proofNumberHeader)?.visibility = View.VISIBLE
        LMUtils.setValueToView<LMGothamRoundedBookTextView>(dialog.findViewById(R.id.driverNameValue), activityContext.resources.getString(R.string.driver_account) + "${driverDetails?.fName} " + "${driverDetails?.lName}")
        LMUtils.setValueToView<LMGothamRoundedBookTextView>(dialog.findViewById(R.id.mobileValue), activityContext.resources.getString(R.string.tel) + " " + "${driverDetails?.mobile}" + " - " + activityContext.resources.getString(R.string.no_prof) + "${driverDetails?.proofNumber}")

        dialog.findViewById<View>(R.id.cross).setOnClickListener({
            dialog.dismiss()
            driverDetails?.let {
                LMUtils.callUser(activityContext, it.maskedNumber)
            }
        })

    }

    /**
     * Shared by the SMS, chat and notification paths; nothing happens while driverDetails is null.
     */
    fun contactDriver() {
        driverDetails?.let { driver ->
            // Users with a +41 mobile code text the driver; everyone else gets the contact dialog
            val mobileCode = LMPreference.getMobileCode(activityContext)
            if (null != mobileCode && mobileCode.equals("+41", true)) {
                LMUtils.smsUser(activityContext, driver.smsNumber)
            } else {
                showDriverContactDialog()
            }
        }
    }

    /**
     * Opens LMContainerActivity with FRAGMENT_ID 6 and the book-a-ride title, carrying the trip id
     * and, when an estimate exists, its amount and currency; used by spitFare and cancel_dialog.
     */
    fun launchBookRideContainer() {
        val intent = Intent(activityContext, LMContainerActivity::class.java)
        intent.putExtra("FRAGMENT_ID", 6)
        intent.putExtra("TRIP_ID", tripId)
        routeInfo?.let { info ->
            val estimate = info.estimate
            estimate?.let {
                intent.putExtra("FARE_ESTIMATE", estimate.amount)
                intent.putExtra("FARE_CURRENCY", estimate.currency)
            }
        }
        intent.putExtra("FRAGMENT_NAME", activityContext.resources.getString(R.string.book_a_ride))
        startActivity(intent)
    }

    /**
     * Removes the route line and reframes the map on routeInfo and currentLocation;
     * bookRequestingMap must exist.
     */
    fun clearRouteAndZoom() {
        bookRequestingMap!!.clearPolyLine()
        bookRequestingMap!!.zoomToCurrentLocationNonPoly(routeInfo, false,currentLocation)
    }

    /**
     * Notifies the node server that the destination changed; neither result nor failure is read.
     */
    fun updateChangeDestinationNode() {
        LMRetrofitClient.createNodeClient(activityContext).changeDestinationUpdate().enqueue(object : Callback<LMBaseResponse> {
            override fun onFailure(call: Call<LMBaseResponse>, t: Throwable) {
            }

            override fun onResponse(call: Call<LMBaseResponse>, response: Response<LMBaseResponse>) {
            }
        })
    }

    /**
     * Compares now with the heartbeat time stored in preferences; over 10000 ms old counts as a
     * miss. Example: the first miss connects and zeroes the count, misses two to six raise it to
     * 5, and the seventh reaches 6, which is over 5, so a new connect starts.
     */
    fun checkNetworkConnection() {
        val current = Calendar.getInstance()
        val connectedTime = current.timeInMillis - LMPreference.getHeartBeatUpdatedTime(this)
        // No heartbeat for more than 10 seconds: show the network warning and reconnect to Firebase
        if (connectedTime > 10 * 1000) {
            LMLog.log("Connected Time", "false")
            heartbeatMissCount += 1
            if (!lowNetwork) {
                addNetWorkJson("lowNetwork")
                lowNetwork = true
            }
            // The banner changes go through runOnUiThread, so the method can be called from any
            // thread.
            runOnUiThread {
                findViewById<LinearLayout>(R.id.networkInfoLayout).visibility = View.VISIBLE
            }
            if (heartbeatMissCount > 5) {
                firebaseConnecting = false
            }
            if (!firebaseConnecting) {
                firebaseConnecting = true
                heartbeatMissCount = 0
                LMFireBaseManager.connectToFirebase()
            }
        } else {
            // A fresh heartbeat clears the pending reconnect, uploads any stored network log and
            // hides the banner.
            firebaseConnecting = false
            LMLog.log("Connected Time", "true")
            val networkJson = LMPreference.getNetworkInfoJson(this)
            if (networkJson != null && networkJson.isNotEmpty()) {
                sendDeviceInfo()
            }
            lowNetwork = false
            runOnUiThread {
                findViewById<LinearLayout>(R.id.networkInfoLayout).visibility = View.GONE
            }
        }
    }

    /**
     * Asks the server for pick-up zone exits around routeInfo's pick-up and shows the walk guide,
     * with a loader for the request.
     */
    fun requestAirportPickup(routeInfo: LMRouteInfo) {
        requestDidStart()
        val request = LMPickupZoneRequest()
        val pickUpLocation = routeInfo.pickUp
        request.latitude = pickUpLocation?.latitude
        request.longitude = pickUpLocation?.longitude
        request.sessionId = LMPreference.getSessionId(this)
        request.city = pickUpLocation?.city
        request.country = pickUpLocation?.countryCode
        LMRetrofitClient.create(this).getAirportPickup(request).enqueue(object : Callback<LMAirportPickupResponse> {
            override fun onFailure(call: Call<LMAirportPickupResponse>, t: Throwable) {
                requestDidFinish()
            }

            override fun onResponse(call: Call<LMAirportPickupResponse>, response: Response<LMAirportPickupResponse>) {
                requestDidFinish()
                val pickUpApiResponse = response.body()
                pickUpApiResponse?.let {
                    // A null body or a status other than 10000 only ends the loader.
                    if (10000 == pickUpApiResponse.statusCode) {
                        var preferredPickUp: LMLocation? = null
                        pickUpApiResponse.data?.let {
                            data -> data.exits?.let {
                                    // The preferred exit is the first whose name equals the
                                    // pick-up name or address ignoring case; with no match it
                                    // stays null and the guide still gets the full data.
                                    exits -> for (location in exits) {
                                            val exitPoint: LMLocation = location as LMLocation
                                            val isPreferredPickUp: Boolean = exitPoint.name.equals(routeInfo.pickUp?.name, true)
                                                    || exitPoint.name.equals(routeInfo.pickUp?.address, true)
                                            if (isPreferredPickUp) {
                                                preferredPickUp = exitPoint
                                                break
                                            }
                                        }
                                }
                            // The taxi flag is 0 when the driver or vehicle is unknown.
                            LMUtils.showPreferredPickUpWalk(this@LMTripActivity, driverDetails?.vehicle?.isTaxi ?: 0, preferredPickUp, data)
                        }
                    }
                }
            }
        })
    }

    /**
     * Applies a new drop-off; routeInfo must be set, as it is read with !!.
     */
    fun changeDropOff(dropOff: LMLocation){
        with(routeInfo!!){
            this.dropOff = dropOff
        }

        // The list, map and drop-off ETA refresh only once displayRouteInfo has created the
        // adapter; the last entry is replaced in place.
        routeAdapter?.let{
            dropOff.pin = R.drawable.dropoff_icon_trip
            locationList[locationList.size - 1] = dropOff
            it.setLocationList(locationList)

            // updateEtaTotal here counts one API call and stores currentLocation again before the
            // route is redrawn.
            updateEtaTotal(currentLocation)

            clearRouteAndZoom()
            if (LMPreference.isHere(this)) {
                getEtaFromHere()
                // The HERE lookup reports only a successful ETA, so the loader ends here.
                requestDidFinish()
            } else {
                fetchDropOffEta()
            }
        }
    }

    /**
     * Turns a drop-off ETA in seconds into whole minutes for the last list entry and map marker 1.
     * Example: "250", rounded to two decimals as "250.00", divides by 60 at scale 2 to 4.17 and
     * ceil gives 5; the string must parse as a double.
     */
    fun handleTripCompleted(etaSeconds: String) {
        runOnUiThread {
            // Seconds are rounded up to whole minutes for the drop-off ETA
            val roundedEta: String = LMUtils.roundTwoDecimals(activityContext, etaSeconds.toDouble()).replace(",", ".")
            val divisionResult: BigDecimal = BigDecimal(roundedEta).divide(BigDecimal("60.00"), RoundingMode.HALF_EVEN)
            val totalETA: Int = kotlin.math.ceil(divisionResult.toDouble()).toInt()
            val dropOffLocation: LMLocation = locationList[locationList.size - 1]!!
            dropOffLocation.eta = "" + totalETA
            routeAdapter?.let {
                it.setLocationList(locationList)
            }
            bookRequestingMap?.let {
                it.updateMarkerInfo(1, totalETA)
            }
            // Only the first call zooms the map to the route.
            if (!tripEnded) {
                tripEnded = true
                bookRequestingMap?.let {
                    it.zoomToCurrentLocation(routeInfo)
                }
            }
        }
    }


    @kotlin.jvm.JvmField
    var locationAdapter: LMBookingRouteAdapter? = null
    /**
     * Set by the first finishActivity so its loader starts once.
     */
    @kotlin.jvm.JvmField
    var finishRequested: Boolean = false
    /**
     * Set after the first tracked pick-up ETA.
     */
    @kotlin.jvm.JvmField
    var etaSent: Boolean = false
    /**
     * isFirstLoad and isInitialized alternate in handleTripAccepted: a zoom at an ETA of 2 minutes
     * or less moves the state to isFirstLoad, a zoom above 2 moves it back, so each crossing of
     * that line zooms to the pick-up once.
     */
    @kotlin.jvm.JvmField
    var isFirstLoad: Boolean = false
    @kotlin.jvm.JvmField
    var isInitialized: Boolean = false

    /**
     * Marks the user online on the node server; on 10000 a non-null route's location details are
     * written to Firebase, on 30000 the user is logged out, and failures are ignored.
     */
    fun callOnlineApi(locationDetails: LMRouteInfo?) {
        val lmUserDetailsRequest = LMUserOnlineRequest()
        lmUserDetailsRequest.id = LMPreference.getUserId(this)
        val lmNodeInterface = LMRetrofitClient.createNodeClient(this)
        lmNodeInterface.makeUserOnline(lmUserDetailsRequest).enqueue(object : Callback<LMBaseResponse> {
            override fun onResponse(call: Call<LMBaseResponse>, response: Response<LMBaseResponse>) {
                val lmBaseResponse = response.body()
                if (lmBaseResponse != null) {
                    when (lmBaseResponse.statusCode) {
                        10000 -> {
                            if (locationDetails != null) {
                                LMFireBaseManager.setLocationDetails(LMPreference.getUserId(this@LMTripActivity), locationDetails)
                            }
                        }
                        30000 -> {
                            logout()
                        }
                    }
                }
            }

            override fun onFailure(call: Call<LMBaseResponse>, throwable: Throwable) {
            }
        })
    }

    /**
     * Status 1 shows the waiting dialog for the requested drop-off, 2 applies the new drop-off, 3
     * closes the dialog and reframes the map; other statuses are ignored.
     */
    override fun changedDestination(changedDestinationRequestDetails: LMChangeDestinationRequestDetails) {
        when (changedDestinationRequestDetails.status) {
            1 -> {
                handleDestinationChange2(changedDestinationRequestDetails)
            }
            2 -> {
                handleDestinationChange(changedDestinationRequestDetails)
            }
            3 -> {
                dismissDialogAndReset()
            }
        }
    }

    /**
     * Stored for currentTripListener's branch and for the map zoom calls.
     */
    override fun currentTripStatus(currentTripStatus: Int) {
        this.currentTripStatus = currentTripStatus
    }

    /**
     * Shows the pick-up ETA from seconds as whole minutes in the eta view, the last list entry and
     * the pick-up marker, with the same rounding as handleTripCompleted and a floor of 1; a null
     * eta changes nothing.
     */
    public fun handleTripAccepted(eta: String?) {
        runOnUiThread {
            if (eta != null) {
                // "0", which fetchPickUpEta sends on failure, shows "--" in place of minutes.
                if ("0".equals(eta, true)) {
                    LMUtils.setSpannableToView(findViewById<LMGothamRoundedMediumTextView>(R.id.eta), LMUtils.getFormattedAmount("--", activityContext.resources.getString(R.string.min)))
                    locationList[locationList.size - 1].eta = "--"
                    routeAdapter!!.setLocationList(locationList)
                    updatePickUpMarker("--")
                } else {
                    val roundEta = LMUtils.roundTwoDecimals(activityContext, eta.toDouble())
                    val data = roundEta.replace(",", ".")
                    val decimalEta = BigDecimal(data)
                    // Example: "30" gives 0.50 and ceil 1 with the singular unit; "570" gives 9.50
                    // and ceil 10, which takes the plural unit.
                    var intEta = ceil(decimalEta.divide(BigDecimal("60.00"), RoundingMode.HALF_EVEN).toDouble()).toInt()
                    if (intEta < 1) {
                        intEta = 1
                    }
                    if (intEta > 9) {
                        LMUtils.setSpannableToView(findViewById<LMGothamRoundedMediumTextView>(R.id.eta), LMUtils.getFormattedAmount(intEta.toString(), activityContext.resources.getString(R.string.mins)))
                    } else {
                        LMUtils.setSpannableToView(findViewById<LMGothamRoundedMediumTextView>(R.id.eta), LMUtils.getFormattedAmount(intEta.toString(), activityContext.resources.getString(R.string.min)))
                    }
                    locationList[locationList.size - 1].eta = "" + intEta
                    routeAdapter!!.setLocationList(locationList)
                    updatePickUpMarker("" + intEta)
                    // Track the pick-up ETA only once
                    if (!etaSent) {
                        etaSent = true
                        trackEtaEvent(eta, "eta_pick_up")
                    }
                    if (intEta <= 2) {
                        if (isInitialized) {
                            bookRequestingMap!!.zoomPickup(routeInfo?.pickUp, currentLocation)
                            isFirstLoad = true
                            isInitialized = false
                        }
                    } else if (isFirstLoad) {
                        bookRequestingMap!!.zoomPickup(routeInfo?.pickUp, currentLocation)
                        isFirstLoad = false
                        isInitialized = true
                    }
                }
            }
        }
    }

    /**
     * Counts a Google API call, records the status and redraws the route framing from scratch.
     */
    override fun drawRoute(routeInfo: LMRouteInfo?, isDriverEta: Boolean, tripStatus: Int, driverLocation: LMLocation?) {
        LMPreference.setGoogleApiCount(activityContext, LMPreference.getGoogleApiCount(activityContext) + 1)

        currentTripStatus = tripStatus
        bookRequestingMap!!.clearPolyLine()
        bookRequestingMap!!.zoomToCurrentLocationNonPoly(routeInfo, isDriverEta, driverLocation)
    }

    /**
     * Handles a driver cancellation: stops the free-waiting countdown, then builds one full-screen
     * dialog only when a cost is given, no dialog exists yet and the screen is resumed. A fare of
     * exactly "0" opens the rating dialog for the trip; any other fare shows the fee dialog.
     */
    override fun driverCancel(lmCost: LMCost?, currentTripId: String?) {
        countDownTimer?.cancel()
        countDownTimer = null
        if (lmCost != null && dialog == null && isResumed) {
            dialog = Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
            dialog?.requestWindowFeature(Window.FEATURE_NO_TITLE)

            if ("0".equals(lmCost.fare, true)) {
                showCancelTripRateDialog(currentTripId)
            } else {
                dialog?.setContentView(R.layout.dialog_driver_cancel)
                dialog?.window?.setBackgroundDrawableResource(R.color.green_transparent)
                dialog?.setCancelable(false)

                // Sizes the dialog to the whole display, like the other full-screen dialogs here.
                val wm = getSystemService(WINDOW_SERVICE) as WindowManager
                val display = wm.defaultDisplay
                val size = Point()
                display.getSize(size)
                val width = size.x
                val height = size.y
                val lp = WindowManager.LayoutParams()
                lp.copyFrom(dialog?.window?.attributes)
                lp.width = width
                lp.height = height
                dialog?.window?.attributes = lp
                dialog?.show()

                dialog?.findViewById<View>(R.id.proofNumberHeader)?.visibility = View.VISIBLE

                LMUtils.setValueToView(dialog?.findViewById(R.id.driver_details), activityContext.resources.getString(R.string.driver_account) +
                        driverDetails?.fName + " " + driverDetails?.lName)
                LMUtils.setValueToView(dialog?.findViewById(R.id.driver_contact), activityContext.resources.getString(R.string.tel) + " " + driverDetails?.mobile + " - "
                        + activityContext.resources.getString(R.string.no_prof) + driverDetails?.proofNumber)
                LMUtils.setValueToView(dialog?.findViewById(R.id.dialogTitle), activityContext.resources.getString(R.string.message_from_independent_driver) + driverDetails?.fName + " " + driverDetails?.lName)
                // The active account is stored as JSON; prefPaymentMode 1 gets the card-payment
                // label, the cash amount and the e-mail and accept buttons, other modes show the
                // amount with the stored card's summary and variant.
                val group = Gson().fromJson(LMPreference.getActiveAccount(this), LMGroup::class.java)
                if (group != null) {
                    if (null != group.prefPaymentMode && 1 == group.prefPaymentMode) {

                        LMUtils.setValueToView(dialog!!.findViewById(R.id.dialogOkay), activityContext.resources.getString(R.string.pay_by_credit_card))
                        dialog?.findViewById<LinearLayout>(R.id.cashLayout)?.visibility = View.VISIBLE
                        LMUtils.setValueToView(dialog?.findViewById(R.id.cancelAmountCash), lmCost.fare + " " + lmCost.currency)
                        dialog?.findViewById<LinearLayout>(R.id.statusLayout)?.visibility = View.GONE
                        dialog?.findViewById<View>(R.id.emailDriver)?.setOnClickListener(EmailDriverClickListener(lmCost, group, this, currentTripId))
                        dialog?.findViewById<View>(R.id.btnCancelTrip)?.setOnClickListener(CancelTripClickListener(lmCost, group, this, currentTripId))
                    } else {
                        LMUtils.setValueToView(dialog!!.findViewById(R.id.dialogOkay), activityContext.resources.getString(R.string.okay))
                        dialog?.findViewById<LinearLayout>(R.id.cashLayout)?.visibility = View.GONE
                        dialog?.findViewById<LinearLayout>(R.id.statusLayout)?.visibility = View.VISIBLE
                        LMUtils.setValueToView(dialog?.findViewById(R.id.cancelAmount), lmCost.fare + " " + lmCost.currency)
                        val prefPaymentMethod = group.paymentMethod
                        // responseData and its variant are read with !!, so both must be present
                        // whenever a payment method is stored.
                        if (prefPaymentMethod != null) {
                            LMUtils.setValueToView(dialog?.findViewById(R.id.last4), prefPaymentMethod.responseData!!.cardSummary)
                            LMUtils.setCardVariantImage(dialog?.findViewById<ImageView>(R.id.cardType)!!, prefPaymentMethod.responseData!!.paymentMethodVariant!!)
                        }
                    }
                }
                dialog!!.findViewById<View>(R.id.dialogOkay).setOnClickListener(OkayClickListener(group, lmCost, this, currentTripId))
            }
        }
    }

    /**
     * Users with a +41 mobile code call the driver's masked number directly; others get the
     * contact dialog, whose cross also calls. Nothing happens without driverDetails.
     */
    fun callDriver() {
        if (driverDetails != null) {
            val mobileCode = LMPreference.getMobileCode(activityContext)
            if (mobileCode != null && mobileCode.equals("+41", true)) {
                LMUtils.callUser(activityContext, driverDetails!!.maskedNumber)
            } else {
                showDriverContactDialog()
            }
        }
    }

    override fun findEtaPickUp(currentLocation: LatLng?) {
        etaPickUpLatLng = currentLocation
    }

    /**
     * Only the first call starts the green loader; later calls do nothing.
     */
    override fun finishActivity(isKillApp: Boolean) {
        if (!finishRequested) {
            finishRequested = true
            requestDidStart(color = R.color.green)
        }
    }



    var journeyFireBaseListener: LMJourneyFireBaseListener? = null
        private set



    private var isActivityResumed = false

    /**
     * Fetches the cancellation price: greys out cancelBooking and shows the progress bar and
     * loader. On 10000 with data the price dialog opens only while resumed; 30000 logs out; other
     * statuses and failures restore the controls.
     */
    private fun cancelTripRequest(){
        setProgressVisibility(true)
        val cancelButton = findViewById<TextView>(R.id.cancelBooking)
        cancelButton?.isEnabled = false
        cancelButton?.background = LMUtils.getDrawable(activityContext, R.drawable.button_solid_grey_out)
        requestDidStart(color = R.color.green)
        LMRetrofitClient.createNodeClient(this).cancelRequestDetails().enqueue(object :
            Callback<LMRequestCancellationResponse> {
            override fun onFailure(call: Call<LMRequestCancellationResponse>, t: Throwable) {
                resetCancelButton()
                requestDidFinish()
                showToast(t.localizedMessage, 1)
            }

            override fun onResponse(call: Call<LMRequestCancellationResponse>, response: Response<LMRequestCancellationResponse>) {
                requestDidFinish()
                val baseResponse = response.body()
                baseResponse?.let {
                    when (baseResponse.statusCode) {
                        10000 -> {
                            val data = baseResponse.data
                            if(data != null){
                                setProgressVisibility(false)
                                if(isResumed){
                                    showCancelBookingDialog(data)
                                }
                            }

                        }
                        30000 -> {
                            val message: String = baseResponse.message!!
                            LMUtils.showToastOnTop(activityContext, message, 1)
                            logout()
                        }
                        else -> {
                            resetCancelButton()
                            showToast(baseResponse.message, 1)
                        }
                    }
                } ?: showToast(
                    activityContext.resources.getString(R.string.error_api_message),
                    1
                )
            }
        })
    }

    /**
     * Hands the ready map to the journey listener.
     */
    override fun initData(map: GoogleMap) {
        journeyListener?.setMap(map)
    }
    /**
     * True while isInternetAvailable reports no connection, as set by networkCheckRunnable.
     */
    private var noNetwork = false


    fun isLowNw(): Boolean {
        return lowNetwork
    }

    fun isNoNw(): Boolean {
        return noNetwork
    }

    /**
     * Starts the airport pick-up request when route info exists; the pick-up and preferred pick-up
     * controls lead here.
     */
    private fun drawRouteInfo() {
        routeInfo?.let { it1 -> requestAirportPickup(it1) }
    }

    /**
     * Loads the saved cards and, on 10000 with data, opens the payment-pending dialog;
     * paymentTitle and paymentMessage arrive there as pendingAmount and currency. Failures end the
     * loader with a toast, other statuses only end it.
     */
    fun getPaymentList(paymentTitle: String, paymentMessage: String) {
        val request = LMBaseRequest()
        request.sessionId = LMPreference.getSessionId(this)
        requestDidStart(color = R.color.green)
        LMRetrofitClient.create(this).getPaymentMethods(request).enqueue(object :
            Callback<LMCardListResponse> {
            override fun onFailure(call: Call<LMCardListResponse>, t: Throwable) {
                requestDidFinish()
                LMUtils.showToastOnTop(this@LMTripActivity, t.localizedMessage, 1)
            }

            override fun onResponse(call: Call<LMCardListResponse>, response: Response<LMCardListResponse>) {
                requestDidFinish()
                val baseResponse = response.body()
                baseResponse?.let {
                    when (baseResponse.statusCode) {
                        10000 -> {
                            val data = baseResponse.data
                            data?.let { cardList ->
                                showPaymentPendingDialog(cardList, paymentTitle, paymentMessage)

                            }
                        }
                        30000 -> {
                            val message: String = baseResponse.message!!
                            LMUtils.showToastOnTop(this@LMTripActivity, message, 1)
                            logout()
                        }
                        else -> {}
                    }
                }
            }
        })
    }
    /**
     * Opens the location search in change-destination mode with the device position; the choice
     * returns to onActivityResult under CHANGE_DESTINATION.
     */
    private fun startChangeDestination() {
        val intent = Intent(activityContext, LMSearchLocationsActivity::class.java)
        intent.putExtra("CHANGE_DESTINATION",true)
        val location = LMLocation()
        location.latitude = deviceLocation?.latitude
        location.longitude = deviceLocation?.longitude
        intent.putExtra("CURRENT_LOCATION", location)
        startActivityForResult(intent, CHANGE_DESTINATION)
    }
    /**
     * Asks the rider to confirm a change of destination; Confirm opens the search screen, Cancel
     * only closes.
     */
    private fun showChangeDestinationDialog() {
        val dialog = Dialog(activityContext, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.lymo_common_dialog)
        dialog.window!!.setBackgroundDrawableResource(R.color.green_transparent)
        // Size the dialog to the full display
        val manager = activityContext.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val display = manager.defaultDisplay
        val point = Point()
        display.getSize(point)

        val width = point.x
        val height = point.y

        val params = WindowManager.LayoutParams()
        params.copyFrom(dialog.window!!.attributes)
        params.width = width
        params.height = height
        dialog.window!!.attributes = params
        dialog.show()
        val container = dialog.findViewById<View>(R.id.proofNumberHeader)
        container?.visibility = View.VISIBLE
        val driverName = dialog.findViewById<View>(R.id.driver_info_name)
        LMUtils.setValueToView(driverName, activityContext.resources.getString(R.string.driver_account) + "${driverDetails?.fName} ${driverDetails?.lName}")
        val driverInfo = dialog.findViewById<View>(R.id.driver_info)
        LMUtils.setValueToView(
            driverInfo,
            (activityContext.resources.getString(R.string.tel) + " " + "${driverDetails?.mobile}") + " - " +
                    activityContext.resources.getString(R.string.no_prof) + "${driverDetails?.proofNumber}"
        )
        val dialog_title = dialog.findViewById<View>(R.id.dialog_title)
        dialog_title.visibility = View.GONE
        val bookingTitle = dialog.findViewById<View>(R.id.bookingTitle)
        bookingTitle.visibility = View.VISIBLE
        val dialog_content = dialog.findViewById<View>(R.id.dialog_content)
        dialog_content.visibility = View.GONE
        val dialog_sub_title = dialog.findViewById<View>(R.id.dialog_sub_title) as TextView
        dialog_sub_title.text = LMUtils.fromHtml(activityContext.resources.getString(R.string.change_destination_message))
        val fromDriver = dialog.findViewById<View>(R.id.bookingTitle)
        LMUtils.setValueToView(fromDriver, activityContext.resources.getString(R.string.message_from_independent_driver) + "${driverDetails?.fName} ${driverDetails?.lName}")
        LMUtils.setValueToView(dialog.findViewById(R.id.dialog_no), activityContext.resources.getString(R.string.cancel))
        LMUtils.setValueToView(dialog.findViewById(R.id.dialog_yes), activityContext.resources.getString(R.string.confirm))

        dialog.findViewById<View>(R.id.dialog_no).setOnClickListener { dialog.dismiss() }
        dialog.findViewById<View>(R.id.dialog_yes).setOnClickListener {
            dialog.dismiss()
            startChangeDestination()
        }

    }

    // Ticks every second while the trip status is 1 and refreshes the pickup ETA at most every 20 seconds
    private fun resetTripState2() {
        if (timer != null) {
            timer?.cancel()
            timer = null
        }
        timer = Timer()
        timer?.scheduleAtFixedRate(object : TimerTask() {
            // Runs on the Timer's own thread once a second; the refresh methods only enqueue
            // requests, and their results reach the views through runOnUiThread in
            // handleTripAccepted.
            override fun run() {
                val currentTripStatus = LMPreference.getCurrentTripStatus(activityContext)
                if (currentTripStatus != null && currentTripStatus.toInt() == 1) {
                    val d1 = Date(lastUpdateTime)
                    val d2: Date = Calendar.getInstance().time
                    val diff: Long = LMUtils.getDiffTime(d1, d2)
                    if (diff > 20000) {
                        // Stamped before the request, so a slow or failed request is not repeated
                        // until another 20 seconds pass.
                        lastUpdateTime = Calendar.getInstance().timeInMillis
                        if (LMPreference.isHere(this@LMTripActivity)) {
                            updateEtaPickUp()
                        } else {
                            fetchPickUpEta()
                        }
                    }
                } else {
                    // Once the stored status leaves 1 the timer stops itself; the next
                    // resetTripState2 starts a new one.
                    timer?.cancel()
                    timer = null
                }
            }
        }, 0, 1000)
    }

    /**
     * Collapsing the details hides the swipe cancel button, shows the airport rows and the top
     * chat bar; expanding does the reverse, leaving the chat bar INVISIBLE. Map padding is
     * recomputed after the last animation either way.
     */
    private fun toggleExpandCollapse() {
        if(findViewById<LinearLayout>(R.id.expandCollapseLayout).visibility == View.VISIBLE) {
            LMUtils.collapse(findViewById<LinearLayout>(R.id.expandCollapseLayout), findViewById(R.id.expandCollapse), R.drawable.expand, object :
                AnimationEndCallback {
                override fun onAnimationEnd() {
                    LMUtils.collapse(findViewById<SwipeButton>(R.id.swipeBookingCancel), 500)
                    if(airportPickUp){
                        LMUtils.expand(findViewById<LinearLayout>(R.id.isAirportPickUp), 500)
                    }
                    LMUtils.expand(findViewById<RelativeLayout>(R.id.topChatLayout), 500, object :
                        AnimationEndCallback {
                        override fun onAnimationEnd() {
                            findViewById<RelativeLayout>(R.id.topChatLayout).visibility = View.VISIBLE
                            updateMapPadding(findViewById(R.id.request_layout_driver_arrived))
                        }
                    })
                }
            })
        }else {
            LMUtils.expand(findViewById<LinearLayout>(R.id.expandCollapseLayout), findViewById(R.id.expandCollapse), R.drawable.minimize, object :
                AnimationEndCallback {
                override fun onAnimationEnd() {
                    LMUtils.expand(findViewById<SwipeButton>(R.id.swipeBookingCancel), 500)
                    if(airportPickUp){
                        LMUtils.collapse(findViewById<LinearLayout>(R.id.isAirportPickUp), 500)
                    }
                    LMUtils.collapse(findViewById<RelativeLayout>(R.id.topChatLayout), 500, false, object :
                        AnimationEndCallback {
                        override fun onAnimationEnd() {
                            findViewById<RelativeLayout>(R.id.topChatLayout).visibility = View.INVISIBLE
                            updateMapPadding(findViewById<View>(R.id.request_layout_driver_arrived))
                        }
                    })
                }
            })

        }
    }

    companion object
    {
        // Request code for the location search; onActivityResult matches the same value 1008.
        private const val CHANGE_DESTINATION = 1008
    }

    /**
     * Milliseconds of chargeable waiting shown by run(); ArrivedTimeListener seeds it with the
     * time waited beyond the free period and run() adds 1000 on each tick.
     */
    private var chargeableWaitingTime: Long = 0


    /**
     * Drop-off ETA through LMEtaEtdUpdate; it needs routeInfo and currentLocation and updates the
     * view only for a route with a drop-off.
     */
    fun getEtaFromHere() {
        routeInfo?.let { routeInfo ->
            currentLocation?.let { currentLocation ->
                LMEtaEtdUpdate(this, object : LMEtaEtdUpdate.UpdateEtaListener {
                    override fun updateEta(summary: Summary) {
                        if (routeInfo.dropOff != null) {
                            handleTripCompleted(summary.trafficTime.toString())
                        }
                    }
                }).getEtaFromLocation(
                        routeInfo,
                        currentLocation
                )
            }
        }
    }

    /**
     * Only RESULT_OK for request 1008 with data is handled; the chosen place is read as an
     * LMLocation under SEARCH_LOCATION and starts the estimate request.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {

        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                1008 -> {
                    //change destination
                    if (data != null) {
                        val location = data.getSerializableExtra("SEARCH_LOCATION") as LMLocation
                        requestChangeDestinationEstimate(location)
                    }
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Keeps only the first location delivered; later updates are ignored.
     */
    fun fetchLocation() {
        LMLocationUpdateManager.getLocation(this, object : LMLocationUpdateManager.LocationUpdateListener {
            override fun locationUpdate(location: Location) {
                if (deviceLocation == null) {
                    deviceLocation = location
                }
            }
        })
    }

    /**
     * Requests driving time from currentLocation to the pick-up through the places client. Traffic
     * duration is taken over plain duration and its value treated as seconds; for taxis it is
     * scaled by 0.7. Example: 600 s for a taxi becomes 420.0, shown as 7 min.
     */
    fun fetchPickUpEta() {
        routeInfo?.let { routeInfo ->
            if (routeInfo.dropOff != null) {
                if (currentLocation != null) {
                    val placesViewModel =
                            LMRetrofitClient.createPlacesClient(activityContext)
                    placesViewModel.getEta(
                            "${currentLocation!!.latitude},${currentLocation!!.longitude}",
                            "${this.routeInfo!!.pickUp!!.latitude},${this.routeInfo!!.pickUp!!.longitude}",
                            key = "YOUR_GOOGLE_API_KEY"
                    ).enqueue(object : Callback<ETAResponse> {
                        override fun onFailure(call: Call<ETAResponse>, t: Throwable) {
                            handleTripAccepted(0.toString())
                        }

                        override fun onResponse(call: Call<ETAResponse>, response: Response<ETAResponse>) {
                            LMPreference.setGoogleApiCount(
                                    activityContext,
                                    LMPreference.getGoogleApiCount(activityContext) + 1
                            )
                            val eta = response.body()
                            eta?.let { eta ->
                                if (eta.rows != null && eta.rows!!.size != 0) {
                                    if (eta.rows!![0].elements != null && eta.rows!![0].elements!!.size != 0) {
                                        // duration and its text must be present even when the
                                        // value comes from duration_in_traffic; otherwise the
                                        // response is dropped and the view keeps its old ETA.
                                        if (eta.rows!![0].elements!![0].duration != null && eta.rows!![0].elements!![0].duration!!.text != null) {
                                            val etaValue =
                                                    (eta.rows!![0].elements!![0].duration_in_traffic ?: eta.rows!![0].elements!![0].duration)!!.value!!.toInt()
                                            val is_taxi = driverDetails?.vehicle?.isTaxi
                                            val calucatedEta: Double? = when (is_taxi != null && is_taxi == 1) {
                                                true -> {
                                                    val eta = etaValue.toDouble()
                                                    eta * 0.7
                                                }
                                                else -> {
                                                    etaValue.toDouble()
                                                }
                                            }
                                            calucatedEta?.toString()?.apply {
                                                if (this.isNotEmpty()) {
                                                    // Example: a result of 0 s gives "0.0", which is
                                                    // sent as "1" and so shown as 1 min.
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

    /**
     * Same request, scaling and zero rule as fetchPickUpEta, aimed at the drop-off; the result
     * goes to handleTripCompleted, and both callbacks end the loader that the destination change
     * started.
     */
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
                        // A failed drop-off request leaves the screen unchanged apart from
                        // ending the loader.
                        override fun onFailure(call: Call<ETAResponse>, t: Throwable) {
                            requestDidFinish()
                        }

                        override fun onResponse(call: Call<ETAResponse>, response: Response<ETAResponse>) {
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
                                                    (eta.rows!![0].elements!![0].duration_in_traffic ?: eta.rows!![0].elements!![0].duration)!!.value!!.toInt()
                                            val is_taxi = driverDetails?.vehicle?.isTaxi
                                            val calucatedEta: Double? = when (is_taxi != null && is_taxi == 1) {
                                                true -> {
                                                    val eta = etaValue.toDouble()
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

    /**
     * Stops the waiting countdown, the waiting clock and the journey listeners, sets GROUP_CREATED
     * and goes home; goToHome skips navigation while a rider cancel is in progress.
     */
    fun releaseResources() {
        countDownTimer?.cancel()
        handler?.removeCallbacks(this@LMTripActivity)
        journeyListener?.removeListeners()
        LMConstants.GROUP_CREATED = true
        goToHome()
    }

    /**
     * Dispatches by view id and needs a non-null view; several ids share an action, and every chat
     * id ends in contactDriver through openChatScreen.
     */
    override fun onClick(view: View?) {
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
            R.id.header_back -> onBackPressed()
            R.id.expandCollapseClickLayout, R.id.expandLayout -> toggleExpandCollapse()
            R.id.topChatLayout, R.id.riderChat, R.id.driverChat -> openChatScreen()
            R.id.riderCall, R.id.driverCall -> callDriver()
            R.id.driverSMS -> contactDriver()
            R.id.cancelBooking -> cancelTripRequest()
            R.id.spitFare -> launchBookRideContainer()
            R.id.preferredPickUp, R.id.preferredPickUpAirport -> drawRouteInfo()
            R.id.currentLocationIcon -> zoomToCurrentLocation()
            R.id.minimizeMaximizeButton -> toggleProfileLayout()
        }
    }

    /**
     * Extras are read before the layout is set; initializeComponents must come before setupMapView
     * and setupClickListeners, which use its objects with !!. The screen is kept on for the whole
     * trip.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        LMUtils.changeStatusBarColor(window, LMUtils.getColor(activityContext, R.color.green))
        intent.getStringExtra("CURRENT_TRIP_ID")?.apply {
            tripId = this
        }
        intent.getSerializableExtra("ROUTE_INFO")?.apply {
            routeInfo = this as LMRouteInfo
        }
        counter = intent.getIntExtra("notificationType", 0)
        var zoneId = intent.getIntExtra("ZONE_ID", 0)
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


    /**
     * Marks the screen as not resumed so late callbacks skip their dialogs, and ends the heartbeat
     * loop.
     */
    override fun onDestroy() {
        super.onDestroy()
        isResumed = false
        networkHandler.removeCallbacks(networkCheckRunnable)
        // The ETA timer, the waiting countdown, the waiting clock and the trip listeners stop with
        // the screen.
        timer?.cancel()
        countDownTimer?.cancel()
        handler.removeCallbacks(this)
        journeyListener?.removeListeners()
        removeDriverEventListener()
        LMLog.instaBugLogger("Called the trip activity destroy")
    }


    /**
     * While paused, the dialogs gated by isResumed are skipped, not queued.
     */
    override fun onPause() {
        super.onPause()
        isResumed = false
    }


    /**
     * Posts a heartbeat check at once. On the first resume and after every pause the trip listener
     * for tripId is removed and set again, then the ETA poll timer restarts 100 ms later through
     * chatUnreadCount's message queue.
     */
    override fun onResume() {
        super.onResume()
        networkHandler.post(networkCheckRunnable)
        if (!isResumed) {
            tripId?.apply {
                journeyListener!!.removeTripListener()
                journeyListener!!.setTripListener(this, true)
            }
        }
        isResumed = true
        chatUnreadCount?.postDelayed({
            resetTripState2()
        }, 100)
        LMConstants.IS_CHAT_READ
    }

    /**
     * Registers the user node listener and the chat-tap receiver; onStop unregisters that
     * receiver.
     */
    override fun onStart() {
        super.onStart()
        LMFireBaseManager.setUserListener(userEventListener, LMPreference.getUserId(this).toString())
        chatClickReceiver = ChatNotificationOnClickReceiver()
        // From API 33 a receiver must say whether other apps may reach it; the broadcast comes
        // only from this app's own notification PendingIntent.
        if (android.os.Build.VERSION.SDK_INT >= 33) {
            registerReceiver(chatClickReceiver, IntentFilter("push_notification.onclick"), Context.RECEIVER_NOT_EXPORTED)
        } else {
            registerReceiver(
                    chatClickReceiver,
                    IntentFilter("push_notification.onclick")
            )
        }
    }

    override fun onStop() {
        super.onStop()
        unregisterReceiver(chatClickReceiver)
    }


    /**
     * Called from userEventListener when the trip ends and from onDestroy.
     */
    fun removeDriverEventListener() {
        // The user listeners are keyed by the stored user id. The trip-ETA listener is removed only
        // when a trip id was passed in.
        LMFireBaseManager.removeUserSessionListener(
                userSessionListener,
                LMPreference.getUserId(this).toString()
        )
        LMFireBaseManager.removeUserListener(userEventListener, LMPreference.getUserId(this).toString())
        tripId?.apply {
            LMFireBaseManager.removeTripEtaistener(currentTripListener, this)
        }
    }


    // Shows the elapsed waiting time and reschedules itself every second
    override fun run() {

        // Example: 125000 ms shows 2 mins 5 sec; minutes wrap at 60, so 3660000 ms shows 1 min 0
        // sec.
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
        // The method reposts itself every second until the trip starts, releaseResources or
        // onDestroy removes this runnable from the handler. The counter is advanced before
        // reposting, so each tick shows the time one second after the previous one.
        handler.postDelayed(this, 1000)
    }

    /**
     * Opens the details panel when it is gone, then shows the swipe cancel button, hides the top
     * chat bar and recomputes the padding; a visible airport row collapses either way. Used on
     * acceptance and arrival.
     */
    fun toggleExpandCollapseLayout() {
        if (expandCollapseLayout.visibility == View.GONE) {
            LMUtils.expand(
                    expandCollapseLayout,
                    expandCollapse,
                    R.drawable.minimize,
                    object : AnimationEndCallback {
                        override fun onAnimationEnd() {
                            LMUtils.expand(swipeBookingCancel, 500)
                            topChatLayout.setVisibility(View.GONE)
                            updateMapPadding(request_layout_driver_arrived)
                        }
                    }
            )
        }
        if (airportPickUp) {
            if (isAirportPickUp.visibility == View.VISIBLE) {
                LMUtils.collapse(isAirportPickUp, 500)
            }
        }
    }


    /**
     * Pick-up ETA through LMEtaEtdUpdate; it needs routeInfo with a pick-up and currentLocation,
     * and the poll timer uses it when isHere is set.
     */
    fun updateEtaPickUp() {
        if (routeInfo != null && currentLocation != null && routeInfo!!.pickUp != null) {
            routeInfo?.let { info ->
                currentLocation?.let { location ->
                    LMEtaEtdUpdate(this, EtaPickUpFromHereListener(info, this)).getEtaPickupFromLocation(info, location)
                }
            }
        }

    }

    /**
     * Logs the counted Google API calls with currentTripId and resets the counter; drawRoute,
     * updateEtaTotal and both ETA fetches add to it.
     */
    override fun sendGoogleCount() {
        LMLog.instaBugLogger(LMPreference.getGoogleApiCount(this).toString() + " Google API calls made for Trip Id:" + currentTripId)
        LMPreference.setGoogleApiCount(activityContext, 0)
    }

    /**
     * Reloads the trip-started driver photo and the vehicle image while resumed, with the dummy
     * picture when the driver has no image; the "Undefined" label is shown even while paused.
     */
    override fun sendImageToGlide() {
        if (driverDetails != null && isResumed) {
            if (driverDetails!!.image != null) {
                val reqOptions = RequestOptions()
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

    /**
     * The driver is stored first because setVehicleDetails and setDriverDetailsOnAccept read the
     * field; the account and proof lines follow.
     */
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

    /**
     * Removing before adding keeps a single ETA listener on the current trip when this is called
     * more than once.
     */
    fun setEtaListener() {
        currentTripId?.let {
            LMFireBaseManager.removeTripEtaistener(currentTripListener, it)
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

    /**
     * routeInfo is stored before displayRouteInfo and updateEstimateView read it, and
     * airportPickUp before the visibility update reads that.
     */
    override fun setRouteInfo(routeInfo: LMRouteInfo?, preferredPickUp: Boolean) {
        this.routeInfo = routeInfo
        displayRouteInfo()
        updateEstimateView()
        this.airportPickUp = preferredPickUp
        updatePreferredPickUpVisibility()
    }

    /**
     * The id is also persisted in preferences; sendGoogleCount and setupClickListeners use
     * currentTripId.
     */
    override fun setTripId(tripId: String?) {
        currentTripId = tripId
        LMPreference.setCurrentTripId(activityContext, tripId)
    }

    override fun setZoomLevel(zoomLevel: Float) {
        journeyListener?.setZoomLevel(zoomLevel)
    }

    /**
     * Keeps the first acceptance time: it is stored only while the saved value is 0, and
     * reportActualPickUpTime resets it to 0 at arrival.
     */
    override fun showAcceptedScreen(routeInfo: LMRouteInfo?, acceptedOn: Long?) {
        if (LMPreference.getAcceptedTime(activityContext) == 0L){
            LMPreference.setAcceptedTime(activityContext, acceptedOn)
        }
        LMApplication.instance?.tagScreenName("Driver Arriving")
        request_layout_driver_arrived.visibility = View.VISIBLE
        updateMapPadding(request_layout_driver_arrived)
        setVehicleDetails()
        toggleExpandCollapseLayout()
    }

    /**
     * On arrival: reports the pick-up delay, swaps the status texts and pins the pick-up. The eta
     * view first shows the free minutes; ArrivedTimeListener then replaces them with the countdown
     * once the server time arrives.
     */
    override fun showArrivedScreen(arrivedOn: Long?) {
        reportActualPickUpTime(arrivedOn)
        // From here on showCancelBookingDialog takes its else branch, hiding the extra cancel
        // notice and tracking the free-cancellation event.
        cancellationCharged = true
        LMApplication.instance?.tagScreenName("Driver Waiting")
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
            if (isResumed) {
                showArrivedDialog(estimate)
            }
            val freeWaitingTime = estimate.freeWaitingTime
            if (freeWaitingTime != null) {
                val time = freeWaitingTime.toLong()
                LMUtils.setCharSequenceToView(eta, time.toString() + " " + resources.getString(R.string.mins))
                LMFireBaseManager.setServerTimeListener(ArrivedTimeListener(time, estimate,
                        this, arrivedOn))
            }
        }
    }

    /**
     * Switches to the ride panel: stops the waiting countdown and clock, broadcasts
     * "trip.broadcast" locally, cancels notification 3, hides split fare and widens change
     * destination to full width.
     */
    override fun showTripStartedView(startedAt: Long) {
        LMApplication.instance?.tagScreenName("Ride Ongoing")
        LMUtils.cancelNotification(activityContext, 3)
        LocalBroadcastManager.getInstance(this).sendBroadcast(Intent("trip.broadcast"))
        bookRequestingMap!!.removeMyLocationButton()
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
        val layoutParams = changeDestination!!.layoutParams
        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
        changeDestination!!.layoutParams = layoutParams
    }

    /**
     * Clears the task and opens home unless a rider cancel is in progress; cancelTrip2 clears that
     * flag before calling releaseResources on success.
     */
    fun goToHome() {
        if (!cancelInProgress) {
            requestDidFinish()
            val homeIntent = Intent(activityContext, LMHomeActivity::class.java)
            homeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
            startActivity(homeIntent)
        }
    }

    fun openChatScreen() {
        contactDriver()
    }

    /**
     * Counts an API call and stores the driver position used by the ETA requests and the zoom
     * calls.
     */
    override fun updateEtaTotal(location: LMLocation?) {
        LMPreference.setGoogleApiCount(activityContext, LMPreference.getGoogleApiCount(activityContext) + 1)
        currentLocation = location

    }

    /**
     * true hides the network banner, false shows it, on the UI thread.
     */
    override fun updateNetworkInfo(networkInfo: Boolean) {
        runOnUiThread(Runnable {
            if (networkInfo) {
                networkInfoLayout.visibility = View.GONE

            } else {
                networkInfoLayout.visibility = View.VISIBLE
            }
        })
    }

    /**
     * Marks the user online on the server first; userOnline writes the location details to
     * Firebase straight away.
     */
    override fun userOffline(routeInfo: LMRouteInfo) {
        callOnlineApi(routeInfo)
    }

    override fun userOnline(routeInfo: LMRouteInfo) {
        LMFireBaseManager.setLocationDetails(LMPreference.getUserId(this), routeInfo)
    }

    /**
     * Closes and forgets the destination waiting dialog, so the next request builds a fresh one.
     */
    fun dismissDialog() {
        if (changeDestinationRequestingDialog != null && changeDestinationRequestingDialog!!.isShowing) {
            changeDestinationRequestingDialog?.dismiss()
            changeDestinationRequestingDialog = null
        }
    }

    /**
     * Set on driver arrival and read by showCancelBookingDialog.
     */
    var cancellationCharged: Boolean = false
    /**
     * True while cancelTrip2's request is pending; goToHome does nothing while it is set.
     */
    var cancelInProgress: Boolean = false
    var timeMillis: Long = 0L

    /**
     * Hides the back arrow, attaches the map fragment, copies the journey listener's status to the
     * map helper and asks for a location fix.
     */
    fun setupMapView() {
        header_back.visibility = View.INVISIBLE
        bookRequestingMap!!.setupMap(supportFragmentManager.findFragmentById(R.id.map) as SupportMapFragment)
        bookRequestingMap!!.currentTripStatus = journeyListener!!.currentTripStatus
        fetchLocation()
    }

    /**
     * Registers the session listener and creates the map helper and journey listener, both
     * reporting back to this activity; progressTrip and requestingLayout are handed to the journey
     * listener.
     */
    fun initializeComponents() {
        LMFireBaseManager.setUserSessionListener(userSessionListener, LMPreference.getUserId(this).toString())
        bookRequestingMap = LMBookRequestingMap(activityContext)
        bookRequestingMap?.setListener(this)
        journeyListener = LMJourneyFireBaseListener(activityContext)
        journeyListener!!.setListener(this)
        journeyListener!!.setViews(progressTrip, requestingLayout)
    }

    /**
     * Collapses or expands the driver profile in the ride panel and recomputes map padding after
     * the animation.
     */
    fun toggleProfileLayout() {
        if (profileLayout.visibility == View.VISIBLE) {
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
        clearRouteAndZoom()
    }

    /**
     * Index 0 goes to updatePickUpMarkerInfo, while handleTripCompleted uses 1 with
     * updateMarkerInfo.
     */
    fun updatePickUpMarker(pickUpAddress: String) {
        bookRequestingMap?.updatePickUpMarkerInfo(0, pickUpAddress)
    }

    /**
     * Shows or hides the progress strip and resets it to 0 either way.
     */
    fun setProgressVisibility(status: Boolean) {
        if (status) {
            progressLayout.visibility = View.VISIBLE
            requestingProgress.setProgress(0)
            requestingProgress.progressiveStart()
        } else {
            progressLayout.visibility = View.GONE
            requestingProgress.progress = 0
            requestingProgress.progressiveStop()
        }
    }


    /**
     * Charges the outstanding cancellation fee to the chosen card. On 10000 the cancellation is
     * acknowledged in Firebase and the loader keeps running; 30000 logs out; other statuses and
     * failures end the loader with a toast.
     */
    fun payOutstandingAmount2(paymentId: String?) {
        val request = LMPaymentRequest()
        request.paymentId = paymentId
        requestDidStart(false, R.color.green_transparent)
        LMRetrofitClient.createNodeClient(this).payOutstandingAmount(request).enqueue(object : Callback<LMBaseResponse> {
            override fun onResponse(call: Call<LMBaseResponse>, response: Response<LMBaseResponse>) {
                val resBody = response.body()
                if (resBody != null) {
                    when (resBody.statusCode) {
                        10000 -> {
                            if (tripId != null)
                                LMFireBaseManager.userCancelAcceptance(tripId!!)
                            LMUtils.showToastOnTop(this@LMTripActivity, resBody.message, 2)
                        }
                        30000 -> {
                            requestDidFinish()
                            LMUtils.showToastOnTop(this@LMTripActivity, resBody.message!!, Toast.LENGTH_LONG)
                            logout()
                        }
                        else -> {
                            requestDidFinish()
                            LMUtils.showToastOnTop(this@LMTripActivity, resBody.message, Toast.LENGTH_LONG)
                        }
                    }
                }
            }

            override fun onFailure(call: Call<LMBaseResponse>, t: Throwable) {
                requestDidFinish()
                LMUtils.showToastOnTop(this@LMTripActivity, t.localizedMessage, Toast.LENGTH_LONG)
            }
        })
    }

    /**
     * Parses the proposed route from JSON and shows the waiting dialog for its drop-off.
     */
    fun handleDestinationChange2(changeDestinationRequestDetails: LMChangeDestinationRequestDetails) {
        val routeInfo = Gson().fromJson(changeDestinationRequestDetails.newRouteInfo, LMRouteInfo::class.java)

        routeInfo.dropOff?.let {
            showChangeDestinationRequestingDialog(it, null)
        }
    }

    /**
     * Sends the rider cancel with the price as a string, "0" when null; 12.5 becomes "12.5".
     * Success tracks the event and releaseResources goes home; every other outcome restores the
     * cancel controls.
     */
    fun cancelTrip2(otpAmount: Double?) {
        cancelInProgress = true
        setProgressVisibility(true)
        val request = LMCancelTripRequest()
        request.userId = LMPreference.getUserId(activityContext)
        request.tripId = tripId
        if (otpAmount != null) {
            request.amount = otpAmount.toString()
        } else {
            request.amount = "0"
        }
        requestDidStart(false, R.color.green)
        LMRetrofitClient.createNodeClient(activityContext).cancelTrip(request).enqueue(object : Callback<LMBaseResponse> {
            override fun onResponse(call: Call<LMBaseResponse>, response: Response<LMBaseResponse>) {
                val resBody = response.body()
                if (resBody != null) {
                    when (resBody.statusCode) {
                        10000 -> {
                            LMApplication.getInstance()?.trackUxCamEvents("trip_cancel_by_rider")
                            cancelInProgress = false
                            requestDidFinish()
                            releaseResources()
                        }
                        30000 -> {
                            cancelInProgress = false
                            resetCancelButton()
                            setProgressVisibility(false)
                            requestDidFinish()
                            LMUtils.showToastOnTop(activityContext, resBody.message!!, Toast.LENGTH_LONG)
                            logout()
                        }
                        else -> {
                            cancelInProgress = false
                            resetCancelButton()
                            setProgressVisibility(false)
                            requestDidFinish()
                            showToast(resBody.message, Toast.LENGTH_LONG)
                        }
                    }
                }
            }

            override fun onFailure(call: Call<LMBaseResponse>, t: Throwable) {
                cancelInProgress = false
                resetCancelButton()
                setProgressVisibility(false)
                showToast(t.localizedMessage, Toast.LENGTH_LONG)
                requestDidFinish()
            }
        })
    }

    /**
     * Show popup for cancel the trip and with charging amount as well
     */
    fun showCancelBookingDialog(requestCancellationResponse: LMRequestCancellationResponse.Data?) {
        val dialog = Dialog(activityContext, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.lymo_common_dialog)
        val window = dialog.window
        window!!.setBackgroundDrawableResource(R.color.green_transparent)
        val wm = activityContext.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val display = wm.defaultDisplay
        val size = Point()
        display.getSize(size)
        val width = size.x
        val height = size.y
        val params = WindowManager.LayoutParams()
        val window1 = dialog.window!!
        window1.attributes.also { params.copyFrom(it) }
        params.width = width
        params.height = height
        dialog.window!!.attributes = params
        dialog.show()
        dialog.findViewById<View>(R.id.proofNumberHeader).visibility = View.VISIBLE
        dialog.findViewById<View>(R.id.dialog_title).visibility = View.GONE
        dialog.findViewById<View>(R.id.bookingTitle).visibility = View.VISIBLE
        LMUtils.setValueToView(dialog.findViewById(R.id.driverName), activityContext.resources.getString(R.string.driver_account) + driverDetails?.fName + " " + driverDetails?.lName)
        LMUtils.setValueToView(dialog.findViewById(R.id.driverPhoneNumber), activityContext.resources.getString(R.string.tel) + " " + driverDetails?.mobile + " - " + activityContext.resources.getString(R.string.no_prof) + driverDetails?.proofNumber)
        val dialogTitle = activityContext.resources.getString(R.string.message_from_independent_driver) + driverDetails?.fName + " " + driverDetails?.lName
        LMUtils.setValueToView(dialog.findViewById(R.id.bookingTitle), dialogTitle)

        // The price replaces "**" with two decimals in the default locale, so 7.5 and EUR become
        // "7.50 EUR"; the response data must be non-null.
        val message = activityContext.resources.getString(R.string.cancel_booking_message).replace(
                "**", String.format("%.2f", requestCancellationResponse!!.price) + " " + requestCancellationResponse.currency)
        (dialog.findViewById<View>(R.id.dialog_sub_title) as TextView).text = LMUtils.fromHtml(message)
        LMUtils.setValueToView(dialog.findViewById(R.id.dialog_content), activityContext.resources.getString(R.string.want_to_cancel))

        // The extra notice shows only for a positive price before the driver has arrived;
        // otherwise the free-cancellation event is tracked.
        if (requestCancellationResponse.price > 0 && !cancellationCharged) {

            dialog.findViewById<View>(R.id.dialog_sub_title_cancel).visibility = View.VISIBLE
        } else {
            LMApplication.getInstance()?.trackUxCamEvents("free_cancellation_within_1_minute")
            dialog.findViewById<View>(R.id.dialog_sub_title_cancel).visibility = View.GONE
        }
        LMUtils.setValueToView(dialog.findViewById(R.id.no), activityContext.resources.getString(R.string.no))
        LMUtils.setValueToView(dialog.findViewById(R.id.dialog_yes), activityContext.resources.getString(R.string.yes_cancel))
        //Get handle of no layout and set on click listener
        dialog.findViewById<View>(R.id.no).setOnClickListener {
            // No slides the swipe button back and re-enables the cancel button.
            val slideAddBooking: SwipeButton? = findViewById(R.id.swipeBookingCancel)
            if (slideAddBooking != null) {
                slideAddBooking.moveButtonBack()
            }
            dialog.dismiss()
            if (findViewById<LMGothamRoundedBoldTextView?>(R.id.cancelBooking) != null) {
                findViewById<LMGothamRoundedBoldTextView?>(R.id.cancelBooking)?.isEnabled = true
            }
            if (findViewById<LMGothamRoundedBoldTextView?>(R.id.cancelBooking) != null) {
                findViewById<LMGothamRoundedBoldTextView?>(R.id.cancelBooking)?.background = LMUtils.getDrawable(activityContext, R.drawable.button_solid_theme)
            }
        }

        //Get handle of yes layout and set on click listener
        dialog.findViewById<View>(R.id.dialog_yes).setOnClickListener {
            dialog.dismiss()
            val slideAddBooking: SwipeButton? = findViewById(R.id.swipeBookingCancel)
            if (slideAddBooking != null) {
                slideAddBooking.expandButton()
            }
            // Yes stores the price and expands the swipe button; accepting the swipe then sends it
            // through cancelTrip2.
            fareAmount = requestCancellationResponse.price
        }
    }


    /**
     * Tracks the given event with the duration in seconds converted to whole minutes
     */
    fun trackEtaEvent(duration: String?, event: String) {
        var duration = duration
        if (duration != null) {
            duration = LMUtils.roundTwoDecimals(activityContext, java.lang.Double.parseDouble(duration)).replace(",", ".")
            val seconds = BigDecimal(duration)
            val minutes = seconds.divide(BigDecimal("60.00"), RoundingMode.HALF_EVEN)
            // Example: "90" gives 1.50 and ceil 2 with the singular unit; "700" gives 11.67 and
            // ceil 12 with the plural; anything under a minute becomes 1.
            var time = Math.ceil(minutes.toDouble()).toInt()
            if (time < 1)
                time = 1
            val unit: String
            unit = if (time > 9) {
                activityContext.resources.getString(R.string.mins)
            } else {
                activityContext.resources.getString(R.string.min)
            }
            // getMap() returns a new, empty map on each call; the "duration" and "unit" keys are
            // set on it and sent with the event.
            val mp = LMApplication.getInstance()?.getMap()!!
            mp["duration"] = time.toString()
            mp["unit"] = unit
            LMApplication.getInstance()?.trackUxCamEvents(event, mp)
        }
    }


    /**
     * Show popup after the trip is cancelled that lets the user rate the driver
     */
    fun showCancelTripRateDialog(message: String?) {
        // message carries the trip id, which the Okay button passes on to showMessage with the
        // star count.
        val dialog = Dialog(activityContext, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_cancel_trip_rate)
        val window = dialog.window
        window!!.setBackgroundDrawableResource(R.color.green_transparent)
        val wm = activityContext.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val display = wm.defaultDisplay
        val size = Point()
        display.getSize(size)
        val width = size.x
        val height = size.y
        val params = WindowManager.LayoutParams()
        val window1 = dialog.window!!
        window1.attributes.also { params.copyFrom(it) }
        params.width = width
        params.height = height
        dialog.window!!.attributes = params
        dialog.show()
        dialog.findViewById<View>(R.id.proofNumberHeader).visibility = View.VISIBLE
        LMUtils.setValueToView(dialog.findViewById(R.id.driverName), activityContext.resources.getString(R.string.driver_account) + driverDetails?.fName + " " + driverDetails?.lName)
        LMUtils.setValueToView(dialog.findViewById(R.id.driverPhoneNumber), activityContext.resources.getString(R.string.tel) + " " + driverDetails?.mobile + " - " + activityContext.resources.getString(R.string.no_prof) + driverDetails?.proofNumber)
        val dialogTitle = activityContext.resources.getString(R.string.message_from_independent_driver) + driverDetails?.fName + " " + driverDetails?.lName

        LMUtils.setValueToView(dialog.findViewById(R.id.dialogTitle), dialogTitle)
        val ratebarTitle = dialogTitle
        LMUtils.setValueToView(dialog.findViewById<View>(R.id.driver_rating), ratebarTitle)
        LMUtils.setValueToView(dialog.findViewById<View>(R.id.rateText), ratebarTitle)
        dialog.findViewById<View>(R.id.driver_rating).visibility = View.VISIBLE
        dialog.findViewById<View>(R.id.rateText).visibility = View.VISIBLE
        if (dialog.findViewById<View?>(R.id.okay) != null) {
            dialog.findViewById<View>(R.id.okay).setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    requestDidStart(false, R.color.green)
                    dialog.dismiss()
                    // The star count is read after dismiss from the same dialog's rating bar.
                    val rateCount = dialog.findViewById<RatingBar>(R.id.driver_rating).count
                    showMessage(rateCount, message)
                }
            })
        }
    }


    /**
     * Submits the rating with an empty review. On 10000 it goes home and acknowledges the
     * cancellation for itemID; 30000 logs out through the activity context; other results end the
     * loader with a toast.
     */
    fun showMessage(rate: Int, itemID: String?) {
        val request = LMTripRequest()
        request.sessionId = LMPreference.getSessionId(activityContext)
        request.review = ""
        request.rating = rate
        request.tripId = itemID
        val service = LMRetrofitClient.createNodeClient(activityContext)
        service.reviewDriver(request)
            .enqueue(object : Callback<LMBaseResponse?> {
                override fun onResponse(
                    call: Call<LMBaseResponse?>,
                    response: Response<LMBaseResponse?>
                ) {
                    val responseObj = response.body()
                    if (responseObj != null) {
                        if (responseObj.statusCode != null && 10000 == responseObj.statusCode) {
                            showToast(responseObj.message!!, 2)

                            goToHome()
                            if (itemID != null) {
                                LMFireBaseManager.userCancelAcceptance(itemID)
                            } else {
                                showToast(activityContext.resources.getString(R.string.error_api_message), Toast.LENGTH_LONG)
                            }
                        } else if (responseObj.statusCode != null && 30000 == responseObj.statusCode) {
                            requestDidFinish()
                            if (activityContext is LMBaseActivity) {
                                LMUtils.showToastOnTop(
                                    activityContext as AppCompatActivity,
                                    responseObj.message!!, Toast.LENGTH_LONG
                                )
                                (activityContext as LMBaseActivity).logout()
                            }
                        } else {
                            requestDidFinish()
                            showToast(responseObj.message!!, Toast.LENGTH_LONG)
                        }
                    } else {
                        showToast(activityContext.resources.getString(R.string.error_api_message), Toast.LENGTH_LONG)
                    }
                }

                override fun onFailure(
                    call: Call<LMBaseResponse?>,
                    throwable: Throwable
                ) {
                    requestDidFinish()
                    showToast(throwable.localizedMessage, Toast.LENGTH_LONG)
                }
            })
    }

    /**
     * Asks the node server what the new drop-off would cost, sending only the drop-off inside
     * routeInfo; 10000 with data opens the confirmation dialog.
     */
    fun requestChangeDestinationEstimate(location: LMLocation) {
        val changeDestinationRequest = LMChangeDestinationRequest()
        val routeInfo = LMRouteInfo()
        routeInfo.dropOff = location
        changeDestinationRequest.routeInfo = routeInfo
        changeDestinationRequest.tripId = tripId
        changeDestinationRequest.sessionId = LMPreference.getSessionId(activityContext)
        this.requestDidStart(false, R.color.green)
        val service = LMRetrofitClient.createNodeClient(activityContext)
        service.changeDestinationEstimate(changeDestinationRequest)
            .enqueue(object : Callback<LMChangeDestinationEstimateResponse?> {
                override fun onResponse(
                    call: Call<LMChangeDestinationEstimateResponse?>,
                    response: Response<LMChangeDestinationEstimateResponse?>
                ) {
                    requestDidFinish()
                    val responseObj = response.body()
                    if (responseObj != null) {
                        when (responseObj.statusCode) {
                            10000 -> {
                                if (responseObj.data != null) {
                                    applyDestinationEstimate(
                                        responseObj.data!!,
                                        location
                                    )
                                }
                            }
                            30000 -> {
                                LMUtils.showToastOnTop(
                                    activityContext as AppCompatActivity,
                                    responseObj.message!!, Toast.LENGTH_LONG
                                )
                                logout()
                            }
                            else -> {
                                showToast(responseObj.message, Toast.LENGTH_LONG)
                            }
                        }
                    }
                }

                override fun onFailure(
                    call: Call<LMChangeDestinationEstimateResponse?>,
                    t: Throwable
                ) {
                    requestDidFinish()
                    showToast(t.localizedMessage, Toast.LENGTH_LONG)
                }
            })
    }

    /**
     * Shows the new estimate and address; Yes confirms with the estimate's changeDestinationId,
     * the cross only closes.
     */
    fun applyDestinationEstimate(
        response: LMChangeDestinationEstimateResponse.ChangeDestinationEstimate,
        location: LMLocation
    ) {
        val dialog = Dialog(activityContext, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_change_destination_confirm)

        dialog.window!!.setBackgroundDrawableResource(R.color.green_transparent)
        val display = (activityContext.getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay
        val size = Point()
        display.getSize(size)
        val width = size.x
        val height = size.y
        val params = WindowManager.LayoutParams()
        params.copyFrom(dialog.window!!.attributes)
        params.width = width
        params.height = height
        dialog.window!!.attributes = params
        dialog.show()

        val driverNumberHeader = dialog.findViewById<View>(R.id.proofNumberHeader)
        driverNumberHeader?.visibility = View.VISIBLE

        LMUtils.setValueToView(
            dialog.findViewById(R.id.tvDriverName),
            activityContext.resources.getString(R.string.driver_account) + driverDetails?.fName + " " + driverDetails?.lName
        )
        LMUtils.setValueToView(
            dialog.findViewById(R.id.tvDriverPhoneNo),
            activityContext.resources.getString(R.string.tel) + " " + driverDetails?.mobile + " - " + activityContext.resources.getString(
                R.string.no_prof
            ) + driverDetails?.proofNumber
        )
        LMUtils.setValueToView(
            dialog.findViewById(R.id.bookingTitle),
            activityContext.resources.getString(R.string.message_from_independent_driver) + driverDetails?.fName + " " + driverDetails?.lName
        )

        val tvNewEstimate = dialog.findViewById<View>(R.id.newEstimate)
        LMUtils.setValueToView(
            tvNewEstimate,
            "${response.amount} ${response.currency}"
        )

        val tvNewDestination = dialog.findViewById<View>(R.id.newDestination)
        LMUtils.setValueToView(
            tvNewDestination,
            location.address
        )

        val closeBtn = dialog.findViewById<View>(R.id.dialog_cross)
        closeBtn.setOnClickListener { dialog.dismiss() }

        val mainBTN = dialog.findViewById<View>(R.id.dialog_yes)
        mainBTN.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                dialog.dismiss()
                confirmChangeDestination(location, response)
            }
        })
    }

    /**
     * Builds the non-cancelable waiting dialog once, with the driver lines, a running progress bar
     * and the requested address; later calls only show it again. It closes through dismissDialog
     * on status 2 or 3.
     */
    fun showChangeDestinationRequestingDialog(location: LMLocation, it: LMBaseResponse?) {
        if (changeDestinationRequestingDialog == null) {
            changeDestinationRequestingDialog = Dialog(
                this,
                android.R.style.Theme_Black_NoTitleBar_Fullscreen
            )
            changeDestinationRequestingDialog!!.requestWindowFeature(Window.FEATURE_NO_TITLE)
            changeDestinationRequestingDialog!!.setContentView(R.layout.dialog_change_destination_request)
            changeDestinationRequestingDialog!!.setCancelable(false)

            changeDestinationRequestingDialog!!.window!!.setBackgroundDrawableResource(R.color.green_transparent)
            val display = (getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay
            val size = Point()
            display.getSize(size)
            val width = size.x
            val height = size.y
            val params = WindowManager.LayoutParams()
            params.copyFrom(changeDestinationRequestingDialog!!.window!!.attributes)
            params.width = width
            params.height = height
            changeDestinationRequestingDialog!!.window!!.attributes = params
            changeDestinationRequestingDialog!!.show()

            val driverNumberHeader = changeDestinationRequestingDialog!!.findViewById<View>(R.id.proofNumberHeader)
            driverNumberHeader?.visibility = View.VISIBLE

            LMUtils.setValueToView(
                changeDestinationRequestingDialog!!.findViewById(R.id.tvDriverName),
                activityContext.resources.getString(R.string.driver_account) + driverDetails?.fName + " " + driverDetails?.lName
            )
            LMUtils.setValueToView(
                changeDestinationRequestingDialog!!.findViewById(R.id.tvDriverPhoneNo),
                activityContext.resources.getString(R.string.tel) + " " + driverDetails?.mobile + " - " + activityContext.resources.getString(
                    R.string.no_prof
                ) + driverDetails?.proofNumber
            )


            changeDestinationRequestingDialog?.findViewById<SmoothProgressBar>(R.id.main_progress)?.let {
                it.setProgress(0)
            }
            changeDestinationRequestingDialog?.findViewById<SmoothProgressBar>(R.id.main_progress)?.progressiveStart()

            LMUtils.setValueToView(
                changeDestinationRequestingDialog?.findViewById(R.id.changeDestinationAddress),
                location.address ?: location.name
            )
        } else {
            if (!changeDestinationRequestingDialog!!.isShowing)
                changeDestinationRequestingDialog!!.show()
        }
    }

    /**
     * Confirms the change with the estimate's id; on 10000 the waiting dialog stays up until the
     * driver's answer arrives through changedDestination.
     */
    fun confirmChangeDestination(location: LMLocation, response: LMChangeDestinationEstimateResponse.ChangeDestinationEstimate) {
        val changeDestinationConfirmRequest = LMChangeDestinationRequest()
        val routeInfo = LMRouteInfo()
        routeInfo.dropOff = location
        changeDestinationConfirmRequest.routeInfo = routeInfo
        changeDestinationConfirmRequest.tripId = tripId
        changeDestinationConfirmRequest.sessionId = LMPreference.getSessionId(activityContext)
        changeDestinationConfirmRequest.changeDestinationId = response.changeDestinationId
        this.requestDidStart(false, R.color.green)
        val service = LMRetrofitClient.createNodeClient(activityContext)
        service.changeDestinationConfirm(changeDestinationConfirmRequest)
            .enqueue(object : Callback<LMBaseResponse?> {
                override fun onResponse(
                    call: Call<LMBaseResponse?>,
                    response: Response<LMBaseResponse?>
                ) {
                    requestDidFinish()
                    val responseObj = response.body()
                    if (responseObj != null) {
                        when (responseObj.statusCode) {
                            10000 -> {
                                showChangeDestinationRequestingDialog(location, responseObj)
                            }
                            30000 -> {
                                LMUtils.showToastOnTop(
                                    activityContext as AppCompatActivity,
                                    responseObj.message!!, Toast.LENGTH_LONG
                                )
                                logout()
                            }
                            else -> {
                                showToast(responseObj.message, Toast.LENGTH_LONG)
                            }
                        }
                    } else {
                        showToast(activityContext.resources.getString(R.string.error_api_message), Toast.LENGTH_LONG)
                    }
                }

                override fun onFailure(
                    call: Call<LMBaseResponse?>,
                    t: Throwable
                ) {
                    showToast(t.localizedMessage, Toast.LENGTH_LONG)
                    requestDidFinish()
                }
            })
    }

    /**
     * Posted so the view has been laid out; the bottom padding is the view's top minus the pick-up
     * pin height, so top 1200 and a pin of 96 give 1104, and the map then zooms again.
     */
    fun updateMapPadding(view: View) {
        view.post(object : Runnable {
            override fun run() {
                val viewRect = LMUtils.getBoundOfViewOnScreen(view, windowManager)
                val bitImage = BitmapFactory.decodeResource(resources, R.drawable.pickup_map_pin)
                val pinHeight: Int = bitImage.height
                bookRequestingMap?.setMapPadding(0, viewRect.top - pinHeight)
                zoomToCurrentLocation()
            }
        })
    }

    /**
     * Tracks how long the driver took from acceptance to arrival: whole minutes, scaled by 0.7 for
     * taxis, sent as seconds. Example: 7.5 minutes for a taxi gives 7, then 4.9, sent as about 294
     * and tracked as 5; 0 minutes is sent as "1".
     */
    fun reportActualPickUpTime(dateTimeValue: Long?) {

        val accepteTime: Long = LMPreference.getAcceptedTime(activityContext)
        val timeDifference: Long = (dateTimeValue ?: 0) - accepteTime
        val diffMinute: Long = TimeUnit.MILLISECONDS.toMinutes(timeDifference)

        val etaTime = if (driverDetails?.vehicle?.isTaxi == 1)
            (diffMinute * 0.7)
        else
            diffMinute.toDouble()

        if (etaTime.toString().isNotEmpty())
            if (!etaTime.toString().equals("0.0", true) && !etaTime.toString().equals("0", true))
                trackEtaEvent(
                    (etaTime * 60).toString(),
                    "actual_time_pick_up"
                )
            else
                trackEtaEvent(
                    "1",
                    "actual_time_pick_up"
                )

        // Cleared so showAcceptedScreen stores the next acceptance time.
        LMPreference.setAcceptedTime(activityContext, 0)
    }




    private var destinationChangeSent = false




    /**
     * Counts the remaining free waiting time down each second in the eta view. At the end the
     * label becomes extra waiting time in red, the charge dialog shows and startTimer begins the
     * chargeable clock. Example: 300000 ms starts at 5 mins 0 sec.
     */
    private fun startEtaCountdown(millis: Long, waitingCharge: Double?, currency: String?) {
        val seconds = millis / 1000
        val minutes = seconds / 60
        val sec = seconds % 60

        LMUtils.setCharSequenceToView(
            findViewById<LMGothamRoundedMediumTextView>(R.id.eta),
            LMUtils.getFormattedAmount(minutes.toString(), resources.getString(R.string.mins),
                " $sec", resources.getString(R.string.sec))
        )

        // Kept in countDownTimer so driver cancel, trip start, releaseResources and onDestroy can
        // cancel it.
        countDownTimer = object : CountDownTimer(millis, 1000) {

            override fun onTick(millisUntilFinished: Long) {

                val seconds = (millisUntilFinished / 1000).toInt() % 60
                val minutes = (millisUntilFinished / (1000 * 60) % 60).toInt()

                runOnUiThread {
                    object: Runnable {
                        override fun run() {
                            LMUtils.setCharSequenceToView(findViewById<LMGothamRoundedMediumTextView>(R.id.eta),
                                LMUtils.getFormattedAmount(minutes.toString(),
                                    resources.getString(R.string.mins), " $seconds", resources.getString(
                                        R.string.sec)))
                        }

                    }.run()
                }



            }


            override fun onFinish() {
                LMUtils.setValueToView(findViewById<LMGothamRoundedMediumTextView>(R.id.etAChanges),
                    activityContext.resources.getString(
                    R.string.extra_waiting_time))

                findViewById<LMGothamRoundedMediumTextView>(R.id.eta)
                    .setTextColor(LMUtils.getColor(activityContext, R.color.light_red))

                etaFinishedAtMillis = SystemClock.uptimeMillis()

                showExtraWaitingChargeDialog(waitingCharge, currency)


                startTimer()
            }

        }

        countDownTimer?.start()
    }

    /**
     * Shown only while resumed; the "##" in the message becomes the rounded charge and currency,
     * and OK only closes.
     */
    private fun showExtraWaitingChargeDialog(waitingCharge: Double?, currency: String?) {
        if (isResumed) {
            val dialog = Dialog(activityContext, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
            dialog.setContentView(R.layout.dialog_ok)

            dialog.window!!.setBackgroundDrawableResource(R.color.green_transparent)
            val display = (activityContext.getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay
            val size = Point()
            display.getSize(size)
            val width = size.x
            val height = size.y

            val lp = WindowManager.LayoutParams()
            lp.copyFrom(dialog.window!!.attributes)
            lp.width = width
            lp.height = height
            dialog.window!!.attributes = lp
            dialog.show()

            val textMgs = dialog.findViewById<View>(R.id.message)

            dialog.findViewById<View>(R.id.proofNumberHeader)?.visibility = View.VISIBLE

            LMUtils.setValueToView(dialog.findViewById<View>(R.id.driver_name),
                "${activityContext.resources.getString(R.string.driver_account)}${driverDetails?.fName} ${driverDetails?.lName}")

            LMUtils.setValueToView(dialog.findViewById<View>(R.id.proof_name),
                "${activityContext.resources.getString(R.string.tel)} ${driverDetails?.mobile} - " +
                    "${activityContext.resources.getString(R.string.no_prof)}${driverDetails?.proofNumber}")


            val tvTitle = dialog.findViewById<TextView>(R.id.title)
            tvTitle.visibility = View.VISIBLE

            LMUtils.setValueToView(tvTitle,
                "${activityContext.resources.getString(R.string.message_from_independent_driver)}" +
                    "${driverDetails?.fName} ${driverDetails?.lName}")

            val waitingChargeString =
                activityContext.resources.getString(R.string.extra_waiting_charge_message)

            val waitingMessage = waitingChargeString.replace(
                "##",
                "${LMUtils.roundTwoDecimals(activityContext, waitingCharge)} $currency"
            )

            (textMgs as TextView).text = LMUtils.fromHtml(waitingMessage)

            dialog.findViewById<View>(R.id.btnOk).setOnClickListener(ExtraWaitingChargeDismissListener(dialog))
        }
    }

    private inner class ExtraWaitingChargeDismissListener(private val dialog: Dialog) :
        View.OnClickListener {

        override fun onClick(v: View) {
            dialog.dismiss()

        }
    }

    /**
     * Arrival notice with the waiting charge in place of "##"; showArrivedScreen shows it only
     * while resumed.
     */
    private fun showArrivedDialog(estimate: LMRouteInfo.Estimate) {

        val driverName = "${activityContext.resources.getString(R.string.message_from_independent_driver)}" +
            "${driverDetails?.fName} ${driverDetails?.lName}"

        val arrivedMessageString =
            activityContext.resources.getString(R.string.arrived_message)


        val arrivedMessage = arrivedMessageString.replace(
            "##",
            "${LMUtils.roundTwoDecimals(activityContext, estimate.waitingCharge)} ${estimate.currency}"
        )

        val dialog = LMUtils.okayDialog(
            this, arrivedMessage,
            resources.getString(R.string.okay), driverName, null, true
        )

        dialog.findViewById<View>(R.id.proofNumberHeader)?.visibility = View.VISIBLE

        LMUtils.setValueToView(dialog.findViewById<View>(R.id.driver_name),
            "${activityContext.resources.getString(R.string.driver_account)}${driverDetails?.fName} ${driverDetails?.lName}")

        LMUtils.setValueToView(dialog.findViewById<View>(R.id.proof_name),
            "${activityContext.resources.getString(R.string.tel)} ${driverDetails?.mobile} - " +
                "${activityContext.resources.getString(R.string.no_prof)}${driverDetails?.proofNumber}")



        dialog.findViewById<View>(R.id.btnOk).setOnClickListener(ArrivedDismissListener(dialog))
    }

    private inner class ArrivedDismissListener(private val dialog: Dialog) : View.OnClickListener {

        override fun onClick(view: View) {
            dialog.dismiss()
        }
    }

    /**
     * Lets the rider pay the driver-cancellation fee by card, shown only while resumed. Each card
     * becomes an LMPaymentData with its summary and id, and the adapter exists only when there is
     * at least one card.
     */
    private fun showPaymentPendingDialog(cards: List<LMCardListResponse.Data>?, pendingAmount: String, currency: String) {
        if (isResumed) {
            val dialog = Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
            dialog.setContentView(R.layout.dialog_payment_pending)
            dialog.window?.setBackgroundDrawableResource(R.color.green_transparent)

            val display = (getSystemService(Context.WINDOW_SERVICE) as
                WindowManager).defaultDisplay

            val size = Point()
            display.getSize(size)
            val width = size.x
            val height = size.y

            val lp = WindowManager.LayoutParams()
            lp.copyFrom(dialog.window?.attributes)
            lp.width = width
            lp.height = height
            dialog.window?.attributes = lp

            if (!dialog.isShowing) {
                dialog.show()
            }

            dialog.findViewById<View>(R.id.proofNumberHeader).visibility = View.VISIBLE

            LMUtils.setValueToView(dialog.findViewById<View>(R.id.driver_name),
                "${activityContext.resources.getString(R.string.driver_account)}${driverDetails?.fName} ${driverDetails?.lName}")

            LMUtils.setValueToView(dialog.findViewById<View>(R.id.proof_name),
                "${activityContext.resources.getString(R.string.tel)} ${driverDetails?.mobile} - " +
                    "${activityContext.resources.getString(R.string.no_prof)}${driverDetails?.proofNumber}")

            LMUtils.setValueToView(dialog.findViewById<View>(R.id.pendingAmount), "$pendingAmount $currency")

            val recyclerView = dialog.findViewById<View>(R.id.payment_details) as RecyclerView

            recyclerView.layoutManager = LinearLayoutManager(this)
            recyclerView.itemAnimator = DefaultItemAnimator()
            recyclerView.addItemDecoration(
                LMVerticalSpaceItemDecoration(
                    LMUtils.getDimen(
                        this,
                        R.dimen.margin_medium
                    )
                )
            )

            val paymentDatasList = ArrayList<LMPaymentData>()

            if (cards != null) {
                for (i in cards.indices) {

                    val paymentData = LMPaymentData()


                    paymentData.setCard(cards[i].responseData)
                    paymentData.setPaymentMethodId(cards[i].id)


                    paymentDatasList.add(paymentData)

                }
            }


            var paymentListAdapter: LMPaymentListAdapter? = null
            if (paymentDatasList.isNotEmpty()) {
                paymentListAdapter =
                    LMPaymentListAdapter(this, paymentDatasList, true, null, true)
                recyclerView.adapter = paymentListAdapter
            }


            dialog.findViewById<View>(R.id.make_payment_accept).setOnClickListener(
                object : View.OnClickListener {

                    override fun onClick(v: View) {

                        // Nothing happens while there is no card list to choose from
                        paymentListAdapter?.let { adapter ->
                            val selectedPaymentData = adapter.selectedPaymentData
                            // With a card chosen the dialog closes and that card is charged;
                            // without one a toast asks for a choice and the dialog stays.
                            if (selectedPaymentData != null) {
                                dialog.dismiss()
                                val id = selectedPaymentData.paymentMethodId!!
                                payOutstandingAmount2(id)
                            } else {
                                LMUtils.showToastOnTop(
                                    this@LMTripActivity,
                                    this@LMTripActivity.getString(
                                        R.string.please_select_payment_method
                                    ), Toast.LENGTH_LONG
                                )
                            }
                        }
                    }

                })


            dialog.findViewById<View>(R.id.make_payment_cancel)
                .setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View) {
                        // Cancel skips paying: the cancellation is acknowledged in Firebase behind
                        // a loader.
                        dialog.dismiss()

                        requestDidStart(color = R.color.green_transparent)
                        tripId?.let {
                            LMFireBaseManager.userCancelAcceptance(it)
                        }
                    }
                })
        }
    }

    /**
     * Applies a driver-approved destination change; it returns before the loader when the JSON or
     * its drop-off is missing, then closes the waiting dialog, applies the drop-off and notifies
     * the node server.
     */
    private fun handleDestinationChange(details: LMChangeDestinationRequestDetails) {
        val info = Gson().fromJson(details.newRouteInfo, LMRouteInfo::class.java) ?: return
        val dropOff = info.dropOff ?: return

        requestDidStart()
        // Only the first destination change is reported to analytics
        if (!destinationChangeSent) {
            destinationChangeSent = true
            // Throws if the application instance is null.
            val map = LMApplication.getInstance()?.getMap()!!
            map["tripId"] = tripId?:""
            map["dropOff"] = info.dropOff?.address ?: (info.dropOff?.name ?: "")
            LMApplication.getInstance()?.trackUxCamEvents("destination_changed", map)
        }
        dismissDialog()
        changeDropOff(dropOff)
        updateChangeDestinationNode()
    }

    private fun resetTripState() {

    }

    override fun findEtaDropOff(latlng: LatLng?) {

    }

    override fun setTripStatus(tripStatus: Int?) {

    }

    private fun clearPendingDialogs() {

    }

    /**
     * Back does nothing because super is not called, so neither the back key nor header_back
     * leaves the trip screen.
     */
    override fun onBackPressed() {

    }
}

