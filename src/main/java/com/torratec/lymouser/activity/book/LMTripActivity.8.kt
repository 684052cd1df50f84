package com.torratec.lymouser.activity.book

import android.app.Dialog
import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.Point
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.torratec.lymouser.R
import com.torratec.lymouser.activity.LMBaseActivity
import com.torratec.lymouser.api.LMRetrofitClient
import com.torratec.lymouser.api.request.LMTripRequest
import com.torratec.lymouser.api.request.changedestination.LMChangeDestinationRequest
import com.torratec.lymouser.api.response.LMBaseResponse
import com.torratec.lymouser.api.response.changedestination.LMChangeDestinationEstimateResponse
import com.torratec.lymouser.firebase.LMFireBaseManager
import com.torratec.lymouser.firebase.listeners.LMJourneyFireBaseListener
import com.torratec.lymouser.map.LMBookRequestingMap
import com.torratec.lymouser.models.DriverDetails
import com.torratec.lymouser.models.LMLocation
import com.torratec.lymouser.models.LMRouteInfo
import com.torratec.lymouser.utils.LMPingManager
import com.torratec.lymouser.utils.LMPreference
import com.torratec.lymouser.utils.LMUserOnline
import com.torratec.lymouser.utils.LMUtils
import fr.castorflex.android.smoothprogressbar.SmoothProgressBar
import java.util.concurrent.TimeUnit
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Trip screen. It sends ratings, runs the change-destination estimate, confirm and waiting flow,
 * sets map padding, and reports the actual pickup time.
 */
class LMTripActivity : LMBaseActivity(), View.OnClickListener,
    LMBookRequestingMap.InitMapDataListner, LMJourneyFireBaseListener.FirbaseUpdateListner,
    Runnable, LMUserOnline, LMPingManager.PingUpdate {

    /**
     * JvmField exposes these as plain fields to Java callers, without getters or setters.
     */
    @JvmField
    var bookRequestingMap: LMBookRequestingMap? = null
    @JvmField
    var tripId: String? = null
    @JvmField
    var driverDetails: DriverDetails? = null
    @JvmField
    var changeDestinationRequestingDialog: Dialog? = null

    fun showMessage(rate: Int, itemID: String?) {
        val request = LMTripRequest()
        request.sessionId = LMPreference.getSessionId(activityContext)
        // The rating is sent with an empty review text.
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
                        // Same status handling as the change-destination calls: 10000 is success
                        // and 30000 ends the session through logout.
                        if (responseObj.statusCode != null && 10000 == responseObj.statusCode) {
                            showToast(responseObj.message!!, 2)

                            // Home is opened before userCancelAcceptance runs, so the Firebase
                            // call happens after navigation starts.
                            goToHome()
                            // When itemID is null, the review has still succeeded, but the error
                            // toast is shown and Firebase is not told.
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

    fun requestChangeDestinationEstimate(location: LMLocation) {
        val changeDestinationRequest = LMChangeDestinationRequest()
        val routeInfo = LMRouteInfo()
        // Only the drop-off point is filled in. No pickup is sent with the estimate request.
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
                    // Clears the loader for every response before parsing. A null body shows
                    // nothing here.
                    requestDidFinish()
                    val responseObj = response.body()
                    if (responseObj != null) {
                        // 10000 is handled as success. 30000 shows the message and logs out. Any
                        // other code shows the server message.
                        when (responseObj.statusCode) {
                            10000 -> {
                                // A 10000 status with no data shows no dialog and no message.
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

    fun applyDestinationEstimate(
        response: LMChangeDestinationEstimateResponse.ChangeDestinationEstimate,
        location: LMLocation
    ) {
        val dialog = Dialog(activityContext, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_change_destination_confirm)

        // The dialog is stretched to the full display size. Copying the current attributes first
        // keeps the other window settings.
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

        // Safe call, so a layout without this header leaves the dialog unchanged.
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
                // The estimate dialog is dismissed before confirming, so it is gone while the
                // confirm request runs.
                dialog.dismiss()
                confirmChangeDestination(location, response)
            }
        })
    }

    fun showChangeDestinationRequestingDialog(location: LMLocation, it: LMBaseResponse?) {
        // The dialog is built only once. Later calls just re-show it, so the address and driver
        // text from the first call stay and a later location is not applied.
        if (changeDestinationRequestingDialog == null) {
            changeDestinationRequestingDialog = Dialog(
                this,
                android.R.style.Theme_Black_NoTitleBar_Fullscreen
            )
            changeDestinationRequestingDialog!!.requestWindowFeature(Window.FEATURE_NO_TITLE)
            changeDestinationRequestingDialog!!.setContentView(R.layout.dialog_change_destination_request)
            // Back press and outside touches cannot dismiss this dialog. It closes only through
            // code that holds the reference.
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


            // Resets the bar to 0 before progressiveStart so the animation begins from an empty
            // bar.
            changeDestinationRequestingDialog?.findViewById<SmoothProgressBar>(R.id.main_progress)?.let {
                it.setProgress(0)
            }
            changeDestinationRequestingDialog?.findViewById<SmoothProgressBar>(R.id.main_progress)?.progressiveStart()

            // Falls back to the location name when the address is null.
            LMUtils.setValueToView(
                changeDestinationRequestingDialog?.findViewById(R.id.changeDestinationAddress),
                location.address ?: location.name
            )
        } else {
            if (!changeDestinationRequestingDialog!!.isShowing)
                changeDestinationRequestingDialog!!.show()
        }
    }

    fun confirmChangeDestination(location: LMLocation, response: LMChangeDestinationEstimateResponse.ChangeDestinationEstimate) {
        val changeDestinationConfirmRequest = LMChangeDestinationRequest()
        val routeInfo = LMRouteInfo()
        routeInfo.dropOff = location
        changeDestinationConfirmRequest.routeInfo = routeInfo
        changeDestinationConfirmRequest.tripId = tripId
        changeDestinationConfirmRequest.sessionId = LMPreference.getSessionId(activityContext)
        // Ties this confirmation to the estimate the user accepted in applyDestinationEstimate.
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
                                // Success does not finish the change. It opens the waiting dialog.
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
                    // The loader is cleared after the toast, unlike onResponse, which clears it
                    // first.
                    showToast(t.localizedMessage, Toast.LENGTH_LONG)
                    requestDidFinish()
                }
            })
    }

    fun updateMapPadding(view: View) {
        // Posting waits until the view is laid out, so its screen bounds are valid when measured.
        view.post(object : Runnable {
            override fun run() {
                val viewRect = LMUtils.getBoundOfViewOnScreen(view, windowManager)
                // The pin bitmap is decoded on every run to read its height.
                val bitImage = BitmapFactory.decodeResource(resources, R.drawable.pickup_map_pin)
                val pinHeight: Int = bitImage.height
                // Passes the view's top minus the pin height. Example: a top of 1500 with a 120 px
                // pin gives 1380.
                bookRequestingMap?.setMapPadding(0, viewRect.top - pinHeight)
                // Zooms after the padding is set, so the zoom uses the new padding.
                zoomToCurrentLocation()
            }
        })
    }

    fun reportActualPickUpTime(dateTimeValue: Long?) {

        val accepteTime: Long = LMPreference.getAcceptedTime(activityContext)
        // A null dateTimeValue counts as 0, so the difference is negative. Example: accepted at
        // 1,000,000 ms and picked up at 1,600,000 ms gives 600,000 ms, which is 10 minutes.
        val timeDifference: Long = (dateTimeValue ?: 0) - accepteTime
        // toMinutes truncates, so any gap under 60,000 ms becomes 0.
        val diffMinute: Long = TimeUnit.MILLISECONDS.toMinutes(timeDifference)

        // For taxis the minutes are scaled by 0.7, so 10 minutes reports as 7.0. Otherwise the
        // value is 10.0. Either way it is a Double and prints with a decimal part.
        val etaTime = if (driverDetails?.vehicle?.isTaxi == 1)
            (diffMinute * 0.7)
        else
            diffMinute.toDouble()

        if (etaTime.toString().isNotEmpty())
            // A zero result is reported as "1", never "0.0". Negative values pass through
            // unchanged, for example "-5.0".
            if (!etaTime.toString().equals("0.0", true) && !etaTime.toString().equals("0", true))
                trackEtaEvent(
                    etaTime.toString(),
                    "actual_time_pick_up"
                )
            else
                trackEtaEvent(
                    "1",
                    "actual_time_pick_up"
                )

        // Clears the stored accepted time after reporting, so a later call measures from 0 unless
        // a new accepted time is saved first.
        LMPreference.setAcceptedTime(activityContext, 0)
    }
}
