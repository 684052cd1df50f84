package com.torratec.lymouser.activity.book

import android.app.Dialog
import android.content.Context
import android.graphics.Point
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.TextView
import android.widget.Toast
import com.google.gson.Gson
import com.torratec.lymouser.R
import com.torratec.lymouser.activity.LMBaseActivity
import com.torratec.lymouser.api.LMRetrofitClient
import com.torratec.lymouser.api.request.booking.LMCancelTripRequest
import com.torratec.lymouser.api.request.payment.LMPaymentRequest
import com.torratec.lymouser.api.response.LMBaseResponse
import com.torratec.lymouser.api.response.booking.LMRequestCancellationResponse
import com.torratec.lymouser.app.LMApplication
import com.torratec.lymouser.firebase.LMFireBaseManager
import com.torratec.lymouser.firebase.listeners.LMJourneyFireBaseListener
import com.torratec.lymouser.map.LMBookRequestingMap
import com.torratec.lymouser.models.DriverDetails
import com.torratec.lymouser.models.LMChangeDestinationRequestDetails
import com.torratec.lymouser.models.LMRouteInfo
import com.torratec.lymouser.utils.LMPingManager
import com.torratec.lymouser.utils.LMPreference
import com.torratec.lymouser.utils.LMUserOnline
import com.torratec.lymouser.utils.LMUtils
import com.torratec.lymouser.views.SwipeButton
import com.torratec.lymouser.views.font.gotham.LMGothamRoundedBoldTextView
import com.whinc.widget.ratingbar.RatingBar
import java.math.BigDecimal
import java.math.RoundingMode
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Trip screen for the rider. It holds the current trip, the driver shown in the cancel and rate
 * dialogs, and the cancellation state shared by the dialog and the cancel request.
 */
class LMTripActivity : LMBaseActivity(), View.OnClickListener, LMBookRequestingMap.InitMapDataListner, LMJourneyFireBaseListener.FirbaseUpdateListner, Runnable, LMUserOnline, LMPingManager.PingUpdate {
    @JvmField
    var tripId: String? = null

    /**
     * When true, the cancel dialog hides the charge line even if the quoted price is above zero.
     */
    @JvmField
    var cancellationCharged = false
    @JvmField
    var driverDetails: DriverDetails? = null
    /**
     * Set to the quoted cancellation price when the rider confirms in the cancel dialog.
     */
    @JvmField
    var fareAmount: Double? = null
    /**
     * True from the start of cancelTrip2 until a response arrives. Every response branch clears
     * it.
     */
    @JvmField
    var cancelInProgress: Boolean = false

    /**
     * Pays an outstanding amount by payment id. A 30000 status logs the user out after the toast.
     * Any other non-success status only shows the server message.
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
                            // The acceptance is cancelled in Firebase only when a trip id is
                            // known. The toast is still shown without one.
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

    fun handleDestinationChange2(changeDestinationRequestDetails: LMChangeDestinationRequestDetails) {
        val routeInfo = Gson().fromJson(changeDestinationRequestDetails.newRouteInfo, LMRouteInfo::class.java)

        routeInfo.dropOff?.let {
            showChangeDestinationRequestingDialog(it, null)
        }
    }

    /**
     * Sends the cancel request with the amount as text. A null amount is sent as "0", and 12.5 is
     * sent as "12.5".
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
                            // On success no button or progress reset happens here. The screen's
                            // resources are released instead.
                            releaseResources()
                        }
                        30000 -> {
                            // Failure statuses clear the flag and restore the cancel button before
                            // the progress is hidden, so the rider can try again.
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
        // Full-screen dialog. It also needs a non-null response, because the price is read with
        // !!.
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
        // Copies the current window attributes so that only width and height change to the full
        // display size.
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

        // Replaces the "**" placeholder with the price to two decimals and the currency, e.g. 5.0
        // and "EUR" give "5.00 EUR". String.format uses the default locale, so the separator may
        // be a comma.
        val message = activityContext.resources.getString(R.string.cancel_booking_message).replace(
                "**", String.format("%.2f", requestCancellationResponse!!.price) + " " + requestCancellationResponse.currency)
        (dialog.findViewById<View>(R.id.dialog_sub_title) as TextView).text = LMUtils.fromHtml(message)
        LMUtils.setValueToView(dialog.findViewById(R.id.dialog_content), activityContext.resources.getString(R.string.want_to_cancel))

        // The charge line shows only for a positive price not already charged. Otherwise the
        // cancellation is tracked as free.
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
            // "No" undoes the swipe and re-enables the cancel button with its normal background.
            // No request is sent.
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
            // "Yes" only expands the swipe button and records the price in fareAmount. It does not
            // call the cancel request.
            val slideAddBooking: SwipeButton? = findViewById(R.id.swipeBookingCancel)
            if (slideAddBooking != null) {
                slideAddBooking.expandButton()
            }
            fareAmount = requestCancellationResponse.price
        }
    }


    /**
     * Tracks the given event with the duration in seconds converted to whole minutes
     */
    fun trackEtaEvent(duration: String?, event: String) {
        // The duration is in seconds. A non-numeric string makes parseDouble throw, and null
        // tracks nothing.
        var duration = duration
        if (duration != null) {
            // Commas become dots because the rounded text may use a locale decimal comma, which
            // BigDecimal cannot parse.
            duration = LMUtils.roundTwoDecimals(activityContext, java.lang.Double.parseDouble(duration)).replace(",", ".")
            val seconds = BigDecimal(duration)
            // This divide keeps the scale of the dividend and rounds half-even. For example,
            // 125.00 s gives 2.08 min.
            val minutes = seconds.divide(BigDecimal("60.00"), RoundingMode.HALF_EVEN)
            // Rounds up to whole minutes, so 2.08 becomes 3. Results below 1 are raised to 1, so 0
            // s is reported as 1 minute.
            var time = Math.ceil(minutes.toDouble()).toInt()
            if (time < 1)
                time = 1
            val unit: String
            // Values above 9 use the "mins" string, and 1 to 9 use "min".
            unit = if (time > 9) {
                activityContext.resources.getString(R.string.mins)
            } else {
                activityContext.resources.getString(R.string.min)
            }
            // The application's shared map is changed in place. The "duration" and "unit" keys are
            // overwritten on each call.
            val mp = LMApplication.getInstance()?.map!!
            mp["duration"] = time.toString()
            mp["unit"] = unit
            LMApplication.getInstance()?.trackUxCamEvents(event, mp)
        }
    }


    /**
     * Show popup after the trip is cancelled that lets the user rate the driver
     */
    fun showCancelTripRateDialog(message: String?) {
        // After a cancellation, shows the driver's details and a rating bar. Its title text is
        // reused for the rating labels.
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
                    // Progress starts before the dismiss. The rating is read from the dismissed
                    // dialog's bar and passed with the message to showMessage.
                    requestDidStart(false, R.color.green)
                    dialog.dismiss()
                    val rateCount = dialog.findViewById<RatingBar>(R.id.driver_rating).count
                    showMessage(rateCount, message)
                }
            })
        }
    }
}
