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

class LMTripActivity : LMBaseActivity(), View.OnClickListener, LMBookRequestingMap.InitMapDataListner, LMJourneyFireBaseListener.FirbaseUpdateListner, Runnable, LMUserOnline, LMPingManager.PingUpdate {

    private var bookRequestingMap: LMBookRequestingMap? = null
    private var journeyListener: LMJourneyFireBaseListener? = null
    private var deviceLocation: Location? = null
    private var routeInfo: LMRouteInfo? = null
    private var locationList: ArrayList<LMLocation> = ArrayList()
    private var routeListAdapter: LMBookingRouteAdapter? = null
    private var currentTripId: String? = null
    private var driverDetails: DriverDetails? = null
    private val handler = Handler()
    private var startTime: Long = 0
    private var countDownTimer: CountDownTimer? = null
    private var isRunning: Boolean = true
    private var counter: Int = 0
    private var driverLocation: LMLocation? = null
    private var chargableWaitingTime = 0L
    private var currentTripStatus: Int? = 0

    private var etaPickUpLatLng: LatLng? = null
    private val pollIntervalMs = 3000L
    private val networkHandler = Handler()

    private var serverTimestamp: Long = 0
    private var isDriverArrived: Boolean = false
    private var retryCount: Int = 0
    private var isMapInitialized: Boolean = false
    private var fareAmount: Double? = 0.0
    private var lastUpdateTime: Long = 0
    private var timer: Timer? = null
    private var preferredPickUp: Boolean = false
    private var airportPickUp: Boolean = false

    private var isCancelTripByUser: Boolean = false
    private var changeDestinationRequestingDialog: Dialog? = null
    private var isFirstLaunch: Boolean = true
    private var shouldZoomMap: Boolean = true
    private var isChatOpen: Boolean = false
    private var isRatingScreenOpened: Boolean = false
    private var isNetworkDialogShown: Boolean = false
    private var isDestinationChanged: Boolean = false

    var currentTripListener: ValueEventListener = object : ValueEventListener {
        override fun onDataChange(dataSnapshot: DataSnapshot) {
            // The listener does nothing until the snapshot has a value, and that value must be a
            // Long. The cast throws for any other type.
            if (dataSnapshot.value == null) return
            serverTimestamp = dataSnapshot.value as Long
            lastUpdateTime = Calendar.getInstance().timeInMillis

            // The server timestamp and local receipt time are recorded first, so they update even
            // when the status is neither 1 nor 3.
            when (currentTripStatus) {
                1 -> {
                    // The reset runs before handleTripAccepted, so the accepted handling starts
                    // from the state the reset leaves.
                    resetTripState2()
                    handleTripAccepted(serverTimestamp.toString())
                }
                3 -> handleTripCompleted(serverTimestamp.toString())
            }
        }

        override fun onCancelled(databaseError: DatabaseError) {}
    }
    private var userEventListener: ValueEventListener = object : ValueEventListener {

        override fun onDataChange(dataSnapshot: DataSnapshot) {
            if (dataSnapshot.value != null) {
                val tripId = dataSnapshot.child("currentTrip").getValue(String::class.java)

                // A missing or empty currentTrip means the user has no active trip. In that case
                // the activity hides progress, cancels notification 0, drops the driver listener
                // and releases resources. A snapshot with no value at all is ignored.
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

            // The snapshot key is the user id and its value is the session id, and both are
            // compared ignoring case. Logout happens only when the key is this user and the stored
            // session differs from the local one.
            if (LMPreference.getUserId(
                    this@LMTripActivity
                ).equals(dataSnapshot.key, true) && dataSnapshot.value is String
            ) {
                if (!LMPreference.getSessionId(this@LMTripActivity)
                        .equals(dataSnapshot.value as String, true)
                ) {
                    // The listener is detached before logout so later snapshots for this user do
                    // not trigger logout again.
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
     * This runnable re-posts itself on every run, so polling continues every pollIntervalMs (3000
     * ms) until it is removed from networkHandler.
     */
    private val networkCheckRunnable = object : Runnable {
        override fun run() {
            checkNetworkConnection()
            scheduleNetworkCheck()

            if (!isInternetAvailable(this@LMTripActivity)) {
                // The isNoNw flag records "noNetwork" only on the change from online to offline.
                // For example, three offline polls in a row add one entry, and going online and
                // then offline again adds a second one.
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
     * Each call posts another run. Calling this while a run is pending starts a second chain that
     * polls alongside the first.
     */
    fun scheduleNetworkCheck() {
        networkHandler.postDelayed(networkCheckRunnable, pollIntervalMs)
    }

    fun resetCancelButton() {
        findViewById<SwipeButton>(R.id.swipeBookingCancel)?.moveButtonBack()

        findViewById<LMGothamRoundedBoldTextView>(R.id.cancelBooking)?.isEnabled = true
        findViewById<LMGothamRoundedBoldTextView>(R.id.cancelBooking)?.background =
            LMUtils.getDrawable(getActivityContext(), R.drawable.button_solid_theme)
        setProgressVisibility(false)
    }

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

                    // If there is no body, nothing is cleared, so the stored network info is kept
                    // for the next send.
                    val baseResponse = response.body() ?: return

                    if (response.isSuccessful) {
                        // The stored log is cleared whenever the response is successful, before
                        // the status code is checked, so a 30000 response clears it too.
                        LMPreference.saveNetworkInfoJson(applicationContext, ArrayList())
                    }

                    val code = baseResponse.statusCode ?: return

                    // Code 10000 needs no action. Code 30000 shows the server message and logs the
                    // user out, and any other code is ignored.
                    if (code == 10000) {

                    } else if (code == 30000) {
                        LMUtils.showToastOnTop(this@LMTripActivity, baseResponse.message, 1)
                        logout()
                    }
                }
            })
    }

    fun zoomToCurrentLocation() {
        // Zooming is skipped until a device location is known. bookRequestingMap must already be
        // set, or the !! throws.
        deviceLocation?.let { location ->
            bookRequestingMap!!.zoomToCurrentLocationNonPoly(
                location,
                17.2f,
                currentTripStatus,
                driverDetails?.vehicle?.isTaxi(),
                routeInfo,
                driverLocation
            )
        }
    }
    fun setDriverDetailsOnAccept() {

        if (driverDetails != null) {
            LMUtils.setValueToView(
                findViewById<LMGothamRoundedMediumTextView>(R.id.driverName),
                driverDetails?.fName
            )

            // The rating is hidden when rating is not allowed or the overall rating is not above
            // 0. When rating is allowed, getOverallRating() must not be null.
            if (driverDetails?.getAllowRating() == false) {
                findViewById<TextView>(R.id.driverRate).visibility = View.GONE
            } else {
                if (driverDetails?.getOverallRating()!! > 0) {
                    LMUtils.setValueToView(
                        findViewById<LMGothamRoundedMediumTextView>(R.id.driverRate),
                        LMUtils.roundOneDecimals(
                            getActivityContext(),
                            driverDetails?.getOverallRating()!!
                        )
                    )
                } else {
                    findViewById<TextView>(R.id.driverRate).visibility = View.GONE
                }
            }

            // The driver image is loaded only while isRunning is set. If getImage() is null, the
            // view is left unchanged.
            if (isRunning) {
                driverDetails?.getImage()?.let {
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

    fun setDriverDetailsOnTripStarted() {

        if (driverDetails != null) {

            LMUtils.setValueToView(
                findViewById<LMGothamRoundedMediumTextView>(R.id.driverNameTripStarted),
                driverDetails?.fName
            )

            // This uses the same rating rules as setDriverDetailsOnAccept, applied to the
            // trip-started views.
            if (driverDetails?.getAllowRating() == false) {
                findViewById<TextView>(R.id.driverRateTripStarted).visibility = View.GONE
            } else {
                if (driverDetails?.getOverallRating()!! > 0) {
                    LMUtils.setValueToView(
                        findViewById<LMGothamRoundedMediumTextView>(R.id.driverRateTripStarted),
                        LMUtils.roundOneDecimals(
                            getActivityContext(),
                            driverDetails?.getOverallRating()!!
                        )
                    )
                } else {
                    findViewById<TextView>(R.id.driverRateTripStarted).visibility = View.GONE
                }
            }

            if (isRunning) {
                // Unlike the accept view, a null image here explicitly sets the dummy profile
                // picture.
                driverDetails?.getImage()?.let {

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

    fun updateEstimateView() {

        // Both views are left unchanged when there is no route or estimate. getETAUnit() must not
        // be null, or the !! throws.
        if (routeInfo != null && routeInfo?.getEstimate() != null) {

            val est = routeInfo?.getEstimate()!!

            // If getETA() returns a floating value, toInt() truncates it, so 4.8 shows as "4".
            LMUtils.setSpannableToView(
                findViewById<LMGothamRoundedMediumTextView>(R.id.eta),
                LMUtils.getFormattedAmount(
                    (est.getETA().toInt()).toString(),
                    " " + est.getETAUnit()!!
                )
            )

            LMUtils.setSpannableToView(
                findViewById<LMGothamRoundedMediumTextView>(R.id.rate),
                LMUtils.getFormattedAmount(
                    est.getAmount(),
                    " " + est.currency
                )
            )
        }
    }

    fun startTimer() {
        // This schedules this activity's run() once after 1000 ms. Any repeat has to be posted
        // again from run().
        handler.postDelayed(this, 1000)
    }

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

        // The trip listener is attached only when a trip id is known. journeyListener must already
        // exist, or the !! throws.
        if (currentTripId != null) {
            journeyListener!!.setTripListener(currentTripId!!, true)
        }
        findViewById<SwipeButton>(R.id.swipeBookingCancel)?.apply {
            topText = getString(R.string.cancellation)
        }

        // Expanding the swipe button starts the cancel request, and accepting it cancels the trip
        // with the current fareAmount.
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

    inner class ChatNotificationOnClickReceiver: BroadcastReceiver() {
        /**
         * Tapping the chat notification broadcast opens the chat screen. The intent content is not
         * read.
         */
        override fun onReceive(context: Context, intent: Intent) {

            openChatScreen()
        }
    }

    private var chatClickReceiver: ChatNotificationOnClickReceiver? = null

    private var tripEnded: Boolean = false

    private var dialog: Dialog? = null

    private class DriverAcceptImageListener : RequestListener<Drawable> {
        override fun onLoadFailed(
                e: GlideException?, model: Any?, target: Target<Drawable>?,
                isFirstResource: Boolean
        ): Boolean {
            // Returning false lets Glide apply the error drawable to the target itself.
            return false
        }

        override fun onResourceReady(
                resource: Drawable?, model: Any?, target: Target<Drawable>?, dataSource: DataSource?,
                isFirstResource: Boolean
        ): Boolean {
            // Returning false lets Glide place the loaded image into the target.
            return false
        }
    }

    private class DriverStartedImageListener : RequestListener<Drawable> {
        override fun onLoadFailed(
                e: GlideException?, model: Any?, target: Target<Drawable>?,
                isFirstResource: Boolean
        ): Boolean {
            // Returning false lets Glide apply the error drawable to the target itself.
            return false
        }

        override fun onResourceReady(
                resource: Drawable?, model: Any?, target: Target<Drawable>?, dataSource: DataSource?,
                isFirstResource: Boolean
        ): Boolean {
            // Returning false lets Glide place the loaded image into the target.
            return false
        }
    }

}
