package com.torratec.lymouser.activity.book

import android.content.Intent
import android.graphics.drawable.Drawable
import android.os.CountDownTimer
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.RelativeLayout
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.torratec.lymouser.R
import com.torratec.lymouser.activity.LMBaseActivity
import com.torratec.lymouser.activity.LMContainerActivity
import com.torratec.lymouser.adapter.booking.LMBookingRouteAdapter
import com.torratec.lymouser.api.LMRetrofitClient
import com.torratec.lymouser.api.request.booking.LMPickupZoneRequest
import com.torratec.lymouser.api.response.booking.LMAirportPickupResponse
import com.torratec.lymouser.firebase.LMFireBaseManager
import com.torratec.lymouser.firebase.listeners.LMJourneyFireBaseListener
import com.torratec.lymouser.map.LMBookRequestingMap
import com.torratec.lymouser.models.DriverDetails
import com.torratec.lymouser.models.LMLocation
import com.torratec.lymouser.models.LMRouteInfo
import com.torratec.lymouser.utils.LMLog
import com.torratec.lymouser.utils.LMPingManager
import com.torratec.lymouser.utils.LMPreference
import com.torratec.lymouser.utils.LMUserOnline
import com.torratec.lymouser.utils.LMUtils
import com.torratec.lymouser.views.font.gotham.LMGothamRoundedBoldTextView
import com.torratec.lymouser.views.font.gotham.LMGothamRoundedBookTextView
import com.torratec.lymouser.views.font.gotham.LMGothamRoundedMediumTextView
import java.math.BigDecimal
import java.math.RoundingMode
import java.util.ArrayList
import java.util.Calendar
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class LMTripActivity : LMBaseActivity(), View.OnClickListener, LMBookRequestingMap.InitMapDataListner, LMJourneyFireBaseListener.FirbaseUpdateListner, Runnable, LMUserOnline, LMPingManager.PingUpdate {

    var bookRequestingMap: LMBookRequestingMap? = null
    var routeInfo: LMRouteInfo? = null
    var routeAdapter: LMBookingRouteAdapter? = null
    var tripId: String? = null
    var driverDetails: DriverDetails? = null
    var etaFinishedAtMillis: Long = 0
    var countDownTimer: CountDownTimer? = null
    var counter: Int = 0
    var currentLocation: LMLocation? = null
    var chatClickReceiver:ChatNotificationOnClickReceiver ?= null
    var tripEnded: Boolean = false
    var firebaseConnecting: Boolean = false
    var heartbeatMissCount = 0
    var airportPickUp: Boolean = false
    var lowNetwork = false
    var locationList: ArrayList<LMLocation?> = ArrayList()
    var isResumed = false

    fun updatePreferredPickUpVisibility() {
        if (airportPickUp) {
            (findViewById<RelativeLayout>(R.id.preferredPickUp)).visibility = View.VISIBLE
            (findViewById<LinearLayout>(R.id.isAirportPickUp)).visibility = View.VISIBLE
        } else {
            (findViewById<RelativeLayout>(R.id.preferredPickUp)).visibility = View.GONE
            (findViewById<LinearLayout>(R.id.isAirportPickUp)).visibility = View.GONE
        }
    }

    fun displayRouteInfo() {
        routeInfo?.let { routeInfo ->
            val vias = routeInfo.vias
            vias?.let {
                val size = vias.size
                for (i in 0 until size) {
                    vias[i].pin = R.drawable.via_point
                    // Each via is inserted at index i, so vias come before anything already in the
                    // list, in their own order.
                    locationList.add(i, vias[i])
                }
            }
            with(routeInfo.dropOff) { if (this != null) this.pin = R.drawable.dropoff_icon_trip }

            // The drop-off is always appended last, even when null; changeDropOff and
            // handleTripCompleted read and replace that last slot.
            locationList.add(locationList.size, routeInfo.dropOff)

            routeAdapter = LMBookingRouteAdapter(activityContext, locationList)
            findViewById<ListView>(R.id.routeLocations)?.adapter = routeAdapter

            // With more than three stops the list height is capped at three rows.
            if(locationList.size > 3){
                LMUtils.setListViewHeightBasedOnChildrenCount(findViewById<ListView>(R.id.routeLocations), 3)
            }

            // Changing the destination is offered only for trips without vias; weightSum is set to
            // match the number of visible buttons.
            if (routeInfo.vias == null || routeInfo.vias!!.size <= 0) {
                (findViewById<LinearLayout>(R.id.buttonContainer)).weightSum = 2F
                (findViewById<LMGothamRoundedBoldTextView>(R.id.changeDestination)).visibility = View.VISIBLE
            } else {
                (findViewById<LinearLayout>(R.id.buttonContainer)).weightSum = 1F
                (findViewById<LMGothamRoundedBoldTextView>(R.id.changeDestination)).visibility = View.GONE
            }
            val pickUpLocation = routeInfo.pickUp
            val dropOffLocation = routeInfo.dropOff
            // The address is shown when present, otherwise the name.
            LMUtils.setValueToView<LMGothamRoundedBookTextView>(findViewById(R.id.pickUplocation), pickUpLocation?.address ?: pickUpLocation?.name)
            LMUtils.setValueToView<LMGothamRoundedBookTextView>(findViewById(R.id.pickupAirportLocation), pickUpLocation?.address ?: pickUpLocation?.name)
            LMUtils.setValueToView<LMGothamRoundedBookTextView>(findViewById(R.id.dropOffLocation), dropOffLocation?.address ?: dropOffLocation?.name)
        }
    }

    fun setVehicleDetails() {
        driverDetails?.vehicle?.let { vehicle ->
            LMUtils.setValueToView<LMGothamRoundedBookTextView>(findViewById(R.id.carName), vehicle.vehicleMakeName + " " + vehicle.vehicleModel)
            LMUtils.setValueToView<LMGothamRoundedMediumTextView>(findViewById(R.id.plateNumber), vehicle.plateNumber)
            // Case-insensitive match; an "Undefined" category shows the label and never loads a
            // vehicle image.
            if ("Undefined".equals(vehicle.vehicleCategoryName, true)) {
                (findViewById<LMGothamRoundedMediumTextView>(R.id.undefinedCar)).visibility = View.VISIBLE
            } else {
                (findViewById<LMGothamRoundedMediumTextView>(R.id.undefinedCar)).visibility = View.GONE
                // The image is requested only while the activity is resumed.
                if (isResumed) {
                    vehicle.vehicleTypeImage?.let { image ->
                        Glide.with(activityContext).load(image).listener(object : RequestListener<Drawable> {
                            // Returning false lets Glide handle the target itself on failure and
                            // on success.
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
                // Closing the dialog with the cross also calls the driver's masked number.
                LMUtils.callUser(activityContext, it.maskedNumber)
            }
        })

    }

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

    fun launchBookRideContainer() {
        val intent = Intent(activityContext, LMContainerActivity::class.java)
        intent.putExtra("FRAGMENT_ID", 6)
        intent.putExtra("TRIP_ID", tripId)
        routeInfo?.let { info ->
            val estimate = info.estimate
            // Fare extras are added only when an estimate exists.
            estimate?.let {
                intent.putExtra("FARE_ESTIMATE", estimate.amount)
                intent.putExtra("FARE_CURRENCY", estimate.currency)
            }
        }
        intent.putExtra("FRAGMENT_NAME", activityContext.resources.getString(R.string.book_a_ride))
        startActivity(intent)
    }

    fun clearRouteAndZoom() {
        // Throws if the map has not been set.
        bookRequestingMap!!.clearPolyLine()
        bookRequestingMap!!.zoomToCurrentLocationNonPoly(routeInfo, false,currentLocation)
    }

    fun updateChangeDestinationNode() {
        // The result is not acted on; success and failure are ignored alike.
        LMRetrofitClient.createNodeClient(activityContext).changeDestinationUpdate().enqueue(object : Callback<ResponseBody> {
            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
            }

            override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
            }
        })
    }

    fun checkNetworkConnection() {
        val current = Calendar.getInstance()
        val connectedTime = current.timeInMillis - LMPreference.getHeartBeatUpdatedTime(this)
        // No heartbeat for more than 10 seconds: show the network warning and reconnect to Firebase
        if (connectedTime > 10 * 1000) {
            LMLog.log("Connected Time", "false")
            heartbeatMissCount += 1
            // The low-network entry is recorded once per outage, not on every missed check.
            if (!lowNetwork) {
                addNetWorkJson("lowNetwork")
                lowNetwork = true
            }
            // View changes are posted to the main thread because this check may run off it.
            runOnUiThread {
                findViewById<LinearLayout>(R.id.networkInfoLayout).visibility = View.VISIBLE
            }
            // After six consecutive misses the in-progress flag is dropped so a new connection
            // attempt is made.
            if (heartbeatMissCount > 5) {
                firebaseConnecting = false
            }
            // A connection attempt starts only when none is pending, and the miss count restarts
            // at zero.
            if (!firebaseConnecting) {
                firebaseConnecting = true
                heartbeatMissCount = 0
                LMFireBaseManager.connectToFirebase()
            }
        } else {
            firebaseConnecting = false
            LMLog.log("Connected Time", "true")
            val networkJson = LMPreference.getNetworkInfoJson(this)
            // Saved network info is sent only once the heartbeat is fresh again.
            if (networkJson != null && networkJson.isNotEmpty()) {
                sendDeviceInfo()
            }
            lowNetwork = false
            runOnUiThread {
                findViewById<LinearLayout>(R.id.networkInfoLayout).visibility = View.GONE
            }
        }
    }

    fun requestAirportPickup(routeInfo: LMRouteInfo) {
        // Every requestDidStart here is matched by requestDidFinish in both callbacks.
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
                    // Only status code 10000 is handled; other codes and empty bodies show
                    // nothing.
                    if (10000 == pickUpApiResponse.statusCode) {
                        var preferredPickUp: LMLocation? = null
                        pickUpApiResponse.data?.let {
                            data -> data.exits?.let {
                                    exits -> for (location in exits) {
                                            // The cast throws if an exit is not an LMLocation.
                                            val exitPoint: LMLocation = location as LMLocation
                                            // The first exit whose name matches the pickup name or
                                            // address, case-insensitively, is preferred; with no
                                            // match it stays null.
                                            val isPreferredPickUp: Boolean = exitPoint.name.equals(routeInfo.pickUp?.name, true)
                                                    || exitPoint.name.equals(routeInfo.pickUp?.address, true)
                                            if (isPreferredPickUp) {
                                                preferredPickUp = exitPoint
                                                break
                                            }
                                        }
                                }
                            // The walk dialog is shown whenever data is present, even without a
                            // preferred exit; isTaxi defaults to 0 without a vehicle.
                            LMUtils.showPreferredPickUpWalk(this@LMTripActivity, driverDetails?.vehicle?.isTaxi ?: 0, preferredPickUp, data)
                        }
                    }
                }
            }
        })
    }

    fun changeDropOff(dropOff: LMLocation){
        // Throws if routeInfo is null.
        with(routeInfo!!){
            this.dropOff = dropOff
        }

        // The list, ETA and map are updated only once the adapter exists, i.e. after
        // displayRouteInfo has run.
        routeAdapter?.let{
            dropOff.pin = R.drawable.dropoff_icon_trip
            locationList[locationList.size - 1] = dropOff
            it.setLocationList(locationList)

            updateEtaTotal(currentLocation)

            clearRouteAndZoom()
            // The ETA source depends on the stored LMPreference.isHere setting.
            if (LMPreference.isHere(this)) {
                fetchEtaFromHere()
            } else {
                fetchDropOffEta()
            }
        }
    }

    fun handleTripCompleted(etaSeconds: String) {
        runOnUiThread {
            // Seconds are rounded up to whole minutes for the drop-off ETA
            val roundedEta: String = LMUtils.roundTwoDecimals(activityContext, etaSeconds.toDouble()).replace(",", ".")
            // BigDecimal.divide with only a rounding mode keeps the dividend's scale, so "125.00"
            // / 60.00 gives 2.08 (HALF_EVEN), and ceil turns that into 3 minutes.
            val divisionResult: BigDecimal = BigDecimal(roundedEta).divide(BigDecimal("60.00"), RoundingMode.HALF_EVEN)
            val totalETA: Int = kotlin.math.ceil(divisionResult.toDouble()).toInt()
            // Relies on the drop-off being the last list entry; throws if the list is empty or
            // that entry is null.
            val dropOffLocation: LMLocation = locationList[locationList.size - 1]!!
            dropOffLocation.eta = "" + totalETA
            routeAdapter?.let {
                it.setLocationList(locationList)
            }
            bookRequestingMap?.let {
                it.updateMarkerInfo(1, totalETA)
            }
            // The zoom runs only on the first completion; later ETA updates only refresh the label
            // and marker.
            if (!tripEnded) {
                tripEnded = true
                bookRequestingMap?.let {
                    it.zoomToCurrentLocation(routeInfo)
                }
            }
        }
    }

}
