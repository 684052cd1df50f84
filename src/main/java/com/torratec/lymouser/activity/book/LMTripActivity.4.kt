package com.torratec.lymouser.activity.book

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.Point
import android.location.Location
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.google.android.gms.maps.GoogleMap
import com.torratec.lymouser.R
import com.torratec.lymouser.activity.LMBaseActivity
import com.torratec.lymouser.activity.search.LMSearchLocationsActivity
import com.torratec.lymouser.api.LMRetrofitClient
import com.torratec.lymouser.api.request.LMBaseRequest
import com.torratec.lymouser.api.response.booking.LMRequestCancellationResponse
import com.torratec.lymouser.api.response.payment.LMCardListResponse
import com.torratec.lymouser.firebase.listeners.LMJourneyFireBaseListener
import com.torratec.lymouser.map.LMBookRequestingMap
import com.torratec.lymouser.models.DriverDetails
import com.torratec.lymouser.models.LMLocation
import com.torratec.lymouser.models.LMRouteInfo
import com.torratec.lymouser.utils.AnimationEndCallback
import com.torratec.lymouser.utils.LMPingManager
import com.torratec.lymouser.utils.LMPreference
import com.torratec.lymouser.utils.LMUserOnline
import com.torratec.lymouser.utils.LMUtils
import com.torratec.lymouser.views.SwipeButton
import java.util.Calendar
import java.util.Date
import java.util.Timer
import java.util.TimerTask
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class LMTripActivity : LMBaseActivity(), View.OnClickListener, LMBookRequestingMap.InitMapDataListner, LMJourneyFireBaseListener.FirbaseUpdateListner, Runnable,
    LMUserOnline, LMPingManager.PingUpdate {



    var journeyFireBaseListener: LMJourneyFireBaseListener? = null
        private set
    private var deviceLocation: Location? = null

    private var routeInfo: LMRouteInfo? = null

    private var driverDetails: DriverDetails? = null
    /**
     * Epoch millis of the last pickup-ETA refresh. A value of 0 means no refresh has happened yet.
     */
    private var lastUpdateTime = 0L

    private var timer: Timer? = null
    private var airportPickUp = false
    private var isActivityResumed = false

    private fun cancelTripRequest(){
        setProgressVisibility(true)
        val cancelButton = findViewById<TextView>(R.id.cancelBooking)
        // Disable and grey out the button so a second cancel can't be sent while this one is
        // pending. Only the failure and unknown-status paths re-enable it.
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
                                // Cancellation data that arrives while the screen is not resumed
                                // is dropped, not queued.
                                if(isActivityResumed){
                                    handleCancellationData(data)
                                }
                            }

                        }
                        // Status 30000 ends the session: show the server message, then log out.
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

    override fun initData(map: GoogleMap) {
        journeyFireBaseListener?.setMap(map)
    }
    private var lowNetwork = false
    private var noNetwork = false


    fun isLowNw(): Boolean {
        return lowNetwork
    }

    fun isNoNw(): Boolean {
        return noNetwork
    }

    private fun drawRouteInfo() {
        routeInfo?.let { it1 -> requestAirportPickup(it1) }
    }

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
                    // Only 10000 (show the pending-payment dialog) and 30000 (log out) are acted
                    // on. Any other status, or a missing card list, shows nothing.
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
                    }
                }
            }
        })
    }
    private fun startChangeDestination() {
        val intent = Intent(activityContext, LMSearchLocationsActivity::class.java)
        // Flags the search screen as a destination change. Its result returns under the
        // CHANGE_DESTINATION request code.
        intent.putExtra("CHANGE_DESTINATION",true)
        val location = LMLocation()
        // If no device location is known yet, latitude and longitude are passed as null.
        location.latitude = deviceLocation?.latitude
        location.longitude = deviceLocation?.longitude
        intent.putExtra("CURRENT_LOCATION", location)
        startActivityForResult(intent, CHANGE_DESTINATION)
    }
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
        // Copy the current window attributes so that only the width and height are overridden.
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
        // This is the same view as bookingTitle above, made visible there. Its text is set here.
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
        // Cancel any earlier timer first; otherwise a second call would leave two timers polling
        // and refreshing the ETA in parallel.
        if (timer != null) {
            timer?.cancel()
            timer = null
        }
        timer = Timer()
        // Runs every 1000 ms starting at once, on the Timer's own background thread rather than
        // the main thread, so the task body must not touch views directly.
        timer?.scheduleAtFixedRate(object : TimerTask() {
            override fun run() {
                val currentTripStatus = LMPreference.getCurrentTripStatus(activityContext)
                if (currentTripStatus != null && currentTripStatus.toInt() == 1) {
                    val d1 = Date(lastUpdateTime)
                    val d2: Date = Calendar.getInstance().time
                    val diff: Long = LMUtils.getDiffTime(d1, d2)
                    // While lastUpdateTime is still 0, d1 is the epoch, so the first tick passes
                    // this check and refreshes at once. After that, with one-second ticks and a
                    // strict "greater than", a refresh at t fires again around t+21s.
                    if (diff > 20000) {
                        // Stamp the time before starting the refresh, so a slow reply doesn't
                        // trigger another refresh on each following tick.
                        lastUpdateTime = Calendar.getInstance().timeInMillis
                        if (LMPreference.isHere(this@LMTripActivity)) {
                            updateEtaPickUp()
                        } else {
                            fetchPickUpEta()
                        }
                    }
                } else {
                    // The timer stops itself once the stored status is missing or no longer 1. A
                    // new timer then needs another call to resetTripState2.
                    timer?.cancel()
                    timer = null
                }
            }
        }, 0, 1000)
    }

    private fun toggleExpandCollapse() {
        // The visibility of expandCollapseLayout decides the direction. The cancel swipe button
        // always moves with the panel, while the top chat bar and the airport-pickup row (only
        // when airportPickUp) move the opposite way.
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
                            // Map padding is recalculated only after the chat bar animation
                            // finishes, so it is measured against the final layout.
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
                            // Set INVISIBLE explicitly once the collapse ends, before the map
                            // padding is recalculated.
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
        // Request code for the destination search. Results are matched against it.
        private const val CHANGE_DESTINATION = 1008
    }
}
