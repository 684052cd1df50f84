/*
 * Shows the ride receipt, lets the rider pick a tip and rate the driver, then closes the trip on
 * the server and returns to the home screen. onCreate reads the trip data from the fragment
 * arguments. onViewCreated then runs init, which registers two Firebase listeners and fills the
 * views, and after that bindClickListeners. Tapping done or the offer-rides box sends the tip
 * first when tipAmount is above zero, and sends the feedback only after the tip is accepted. The
 * user listener opens the home screen once the user's currentTrip is empty, while the cash-to-card
 * listener can open a card picker whose choice goes out through cashFailAccept or cashFailReject.
 * Both listeners are removed in onDestroyView.
 */
package com.torratec.lymouser.fragment.booking

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.Point
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target
import com.github.siyamed.shapeimageview.CircularImageView
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.google.gson.Gson
import com.torratec.lymouser.R
import com.torratec.lymouser.activity.LMBaseActivity
import com.torratec.lymouser.activity.LMContainerActivity
import com.torratec.lymouser.activity.home.LMHomeActivity
import com.torratec.lymouser.adapter.payment.LMPaymentListAdapter
import com.torratec.lymouser.api.LMRetrofitClient
import com.torratec.lymouser.api.request.LMBaseRequest
import com.torratec.lymouser.api.request.LMTipRequest
import com.torratec.lymouser.api.request.LMTripRequest
import com.torratec.lymouser.api.request.payment.LMPaymentRequest
import com.torratec.lymouser.api.response.LMBaseResponse
import com.torratec.lymouser.api.response.payment.LMCardListResponse
import com.torratec.lymouser.app.LMApplication
import com.torratec.lymouser.app.LMConstants
import com.torratec.lymouser.firebase.LMFireBaseManager
import com.torratec.lymouser.fragment.LMBaseFragment
import com.torratec.lymouser.models.DriverDetails
import com.torratec.lymouser.models.LMGroup
import com.torratec.lymouser.models.LMPaymentData
import com.torratec.lymouser.models.LMRouteInfo
import com.torratec.lymouser.models.LMTripReceipt
import com.torratec.lymouser.utils.LMLog
import com.torratec.lymouser.utils.LMPreference
import com.torratec.lymouser.utils.LMUtils
import com.torratec.lymouser.utils.LMVerticalSpaceItemDecoration
import com.torratec.lymouser.views.font.gotham.LMGothamRoundedBoldTextView
import com.torratec.lymouser.views.font.gotham.LMGothamRoundedMediumEditText
import com.torratec.lymouser.views.font.gotham.LMGothamRoundedMediumTextView
import com.whinc.widget.ratingbar.RatingBar

import java.util.Calendar
import java.util.TimeZone

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * The tip buttons, the done button, the custom-tip button and the offer-rides container all use
 * this fragment as their click listener, and onClick tells them apart by view id. Dialog buttons
 * use their own listeners instead.
 */
class LMRideCompleteFragment : LMBaseFragment(), View.OnClickListener {
    /**
     * Filled in onCreate with an as? cast, so it can be null and every read is null-checked before
     * use.
     */
    private var driverDetails: DriverDetails? = null
    private var tripReceipt: LMTripReceipt? = null
    private var routeInfo: LMRouteInfo? = null
    /**
     * Star count copied from the rating bar listener set in init. It stays 0 if the rider never
     * touches the bar and is sent unchanged with the feedback.
     */
    private var ratingCount: Int = 0
    /**
     * Taken from the TRIP_ID argument, with an empty string when that argument is absent. It keys
     * the cash-to-card listener and is sent with both the tip and the feedback requests.
     */
    private var tripId: String? = null
    /**
     * The user id the user listener was registered under in init, kept so onDestroyView removes
     * the listener under that same id. It is null until init runs, and onDestroyView then skips
     * that removal.
     */
    private var listenedUserId: String? = null
    private var fareValue: String? = null
    /**
     * Fare plus tip in the string form of a Double, e.g. "10" plus "2" gives "12.0". It only
     * refreshes the fare text and is never sent to the server.
     */
    private var totalFareValue: String? = null
    /**
     * Currency text from the receipt, appended to every amount on this screen and in its dialogs.
     */
    private var currency: String? = null
    /**
     * Trip start and end times from the arguments. startedOn feeds the date and time labels, and
     * endedOn is compared with the current epoch millis in init to decide whether tipping is
     * offered.
     */
    private var startedOn: Long? = null
    private var endedOn: Long? = null
    /**
     * Set only when the offer-rides container is tapped, and passed to the home screen as
     * IS_FROM_OFFER_RIDES.
     */
    private var isFromOfferRides = false
    /**
     * Selection state of the tip buttons. Every branch that sets one flag clears the others, so at
     * most one is true at any time.
     */
    var tip1Chf = false
    var tip2Chf = false
    var tip5chf = false
    var tipOther = false
    /**
     * The tip to pay, as a numeric string, where "0" means no tip. The preset buttons store "1",
     * "2" or "5" and the custom dialog stores the text that was entered. The done handlers compare
     * its parsed value with zero to choose between submitTip and submitTripFeedback.
     */
    var tipAmount = "0"

    /**
     * User listener for navigating to home screen..
     */
    private val userEventListener = object : ValueEventListener {
        // Runs on every change to the user's node. A snapshot with no value is ignored. Otherwise
        // a missing or empty currentTrip string calls navigateToHome, which is the only place in
        // this fragment that starts the home screen.
        override fun onDataChange(dataSnapshot: DataSnapshot) {
            if (dataSnapshot.value != null) {
                val currentTrip = dataSnapshot.child("currentTrip")
                        .getValue(String::class.java)
                if (currentTrip == null || currentTrip.isEmpty()) {
                    navigateToHome()
                }
            }
        }

        // A cancelled listener is ignored, with no retry and no navigation.
        override fun onCancelled(databaseError: DatabaseError) {

        }
    }

    /**
     * Sends cashFailReject. It is called right after the payment-pending dialog is closed with its
     * cancel button. Every outcome clears the progress indicator, and a null body ends with no
     * message.
     */
    private fun rejectCashFailure() {
        requestDidStart(R.color.green)
        LMRetrofitClient.createNodeClient(activityContext).cashFailReject().enqueue(object : Callback<LMBaseResponse> {
            override fun onFailure(call: Call<LMBaseResponse>, t: Throwable) {
                requestDidFinish()
                showToast(t.localizedMessage!!, 1)
            }

            override fun onResponse(call: Call<LMBaseResponse>,
                                    response: Response<LMBaseResponse>) {
                requestDidFinish()
                val lmBaseResponse = response.body()
                if (lmBaseResponse != null) {
                    // Status 10000 shows the server message as a type-2 toast. Status 30000 logs
                    // out when the host is an LMBaseActivity. Any other code shows the message as
                    // a type-1 toast.
                    when {
                        lmBaseResponse.statusCode == 10000 ->
                        showToast(lmBaseResponse.message!!, 2)
                        lmBaseResponse.statusCode == 30000 ->
                            if (activityContext is LMBaseActivity) {
                                LMUtils.showToastOnTop(activityContext, lmBaseResponse.message!!, 1)
                                (activityContext as LMBaseActivity).logout()
                            }
                        else -> showToast(lmBaseResponse.message!!, 1)
                    }
                }
            }
        })
    }

    /**
     * Submit trip feedbacks.
     */
    private fun submitTripFeedback() {
        // Sends the trip id, the comment text and ratingCount through finishTrip. The caller has
        // already disabled the done button, so the paths that allow a retry turn it back on:
        // failure, a null body and status 20000.
        requestDidStart(R.color.green)
        val tripRequest = LMTripRequest()
        tripRequest.tripId = tripId
        // Read when the request is built. The comment sent is whatever the field holds at that
        // moment, including when this runs as the follow-up to an accepted tip.
        val reviewComments = requireView().findViewById<LMGothamRoundedMediumEditText>(R.id.comments)
        tripRequest.review = LMUtils.getValueFromView(reviewComments)
        tripRequest.rating = ratingCount
        LMRetrofitClient.createNodeClient(activityContext).finishTrip(tripRequest).enqueue(object : Callback<LMBaseResponse> {
            override fun onFailure(call: Call<LMBaseResponse>,
                                   t: Throwable) {
                requestDidFinish()
                view?.findViewById<TextView>(R.id.rideCompleteDone)?.isEnabled = true
                showToast(t.localizedMessage, 1)
            }

            override fun onResponse(call: Call<LMBaseResponse>,
                                    response: Response<LMBaseResponse>) {
                val tripResponse = response.body()
                if (null != tripResponse) {
                    when (tripResponse.statusCode) {
                        // Status 10000 raises both trip counters by one, stops the cash-to-card
                        // listener and clears the stored trip status and id. It neither calls
                        // requestDidFinish nor turns done back on. Progress is cleared in
                        // navigateToHome, which runs once the user listener sees an empty
                        // currentTrip.
                        10000 -> {
                            // Each counter grows from its own stored value, e.g. a stored trip
                            // count of 4 becomes 5.
                            LMPreference.setTripCount(activityContext,
                                    LMPreference.getTripCount(activityContext) + 1)
                            val tripCount = LMPreference.getTripCountOffer(activityContext)
                            LMPreference.setTripCountOffer(activityContext, tripCount + 1)
                            showToast(tripResponse.message, 2)
                            // tripId!! holds here because onCreate reads it with getString and a
                            // default, which never yields null.
                            LMFireBaseManager.removeCashToCardChangeStatusListener(cashToCardChangeStatusListener, tripId!!)
                            LMPreference.setCurrentTripStatus(activityContext, 0)
                            LMPreference.setCurrentTripId(activityContext, null)
                        }
                        // Shows the server message, or the generic error text when there is none,
                        // and turns done back on so the rider can try again.
                        20000 -> {
                            requestDidFinish()
                            view?.findViewById<TextView>(R.id.rideCompleteDone)?.isEnabled = true
                            if (tripResponse.message != null) {
                                showToast(tripResponse.message!!, 1)
                            } else {
                                showToast(activityContext.resources.getString
                                (R.string.error_api_message), 1)
                            }
                        }
                        // Logs out only when the host is an LMBaseActivity. The done button stays
                        // disabled.
                        30000 -> {
                            requestDidFinish()
                            if (activityContext is LMBaseActivity) {
                                LMUtils.showToastOnTop(activityContext, tripResponse.message!!, 1)
                                (activityContext as LMBaseActivity).logout()
                            }
                        }
                        // Status 40000 and every unlisted code stop the cash-to-card listener and
                        // clear the stored trip id, as the 10000 branch does. They leave the
                        // counters and the trip status alone and keep done disabled.
                        40000 -> {
                            requestDidFinish()
                            LMFireBaseManager.removeCashToCardChangeStatusListener(cashToCardChangeStatusListener, tripId!!)
                            LMPreference.setCurrentTripId(activityContext, null)
                        }
                        else -> {
                            requestDidFinish()
                            LMFireBaseManager.removeCashToCardChangeStatusListener(cashToCardChangeStatusListener, tripId!!)
                            LMPreference.setCurrentTripId(activityContext, null)
                        }
                    }
                } else {
                    // A response with no body is treated like a failure: done is turned back on
                    // and the generic error text is shown.
                    requestDidFinish()
                    view?.findViewById<TextView>(R.id.rideCompleteDone)?.isEnabled = true
                    showToast(activityContext.resources
                            .getString(R.string.error_api_message), 1)
                }
            }
        })
    }

    /**
     * Registered under tripId by init. Only a Long equal to 1 calls getPaymentList. The Firebase
     * client returns whole numbers as Long, so a stored 1 matches, while 0, 2 or a string value do
     * nothing.
     */
    private val cashToCardChangeStatusListener = object : ValueEventListener {
        override fun onDataChange(snapshot: DataSnapshot) {
            if (snapshot.value is Long
                    && 1 == (snapshot.value as Long).toInt()) {
                getPaymentList()
            }
        }

        override fun onCancelled(error: DatabaseError) {
        }
    }

    /**
     * Method to navigate to home
     */
    private fun navigateToHome() {
        // Removes the user listener first, so a later change to the user node cannot call this
        // method again and start a second home screen. The id is read again from preferences here
        // instead of using listenedUserId.
        LMFireBaseManager.removeUserListener(userEventListener, LMPreference.getUserId(activityContext).toString())
        LMConstants.finishActivityCalled = false
        // Cancels notification id 0 and resets the two LMConstants flags, which are app-wide
        // state, before leaving. requestDidFinish clears any progress left running by the feedback
        // request.
        LMUtils.cancelNotification(activityContext,0)
        LMConstants.GROUP_CREATED = true
        requestDidFinish()
        val homeIntent = Intent(activityContext, LMHomeActivity::class.java)
        // CLEAR_TASK together with NEW_TASK empties the task's back stack, so pressing back on the
        // home screen cannot return to this receipt.
        homeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
        homeIntent.putExtra("IS_FROM_OFFER_RIDES", isFromOfferRides)
        homeIntent.putExtra("IS_FROM_RESTART", true)
        if (tripReceipt?.referralData?.amount != null) {
            homeIntent.putExtra("RIDER_REFERRAL_AMOUNT",
                    tripReceipt?.referralData?.amount!!.toDouble())
        }
        if (tripReceipt?.referralData?.currency != null) {
            homeIntent.putExtra("RIDER_REFERRAL_CURRENCY",
                    tripReceipt?.referralData?.currency!!)
        }
        startActivity(homeIntent)
    }

    /**
     * Submit Tip for the finished trip. Prior to this, if there is a tip, we need to
     * submit tip to the server.
     */
    private fun submitTip() {
        // The active account is stored as JSON and read with Gson to get the payment method for
        // the tip. The amount sent is the tipAmount string exactly as the buttons or the dialog
        // left it.
        requestDidStart(R.color.green)
        val group = Gson().fromJson(LMPreference.getActiveAccount(activityContext), LMGroup::class.java)
        val tipRequest = LMTipRequest()
        tipRequest.tripId = tripId
        tipRequest.amount = tipAmount
        tipRequest.paymentMethodId = group.paymentMethodId
        LMRetrofitClient.createNodeClient(activityContext).payTip(tipRequest).enqueue(object : Callback<LMBaseResponse> {
            override fun onFailure(call: Call<LMBaseResponse>, t: Throwable) {
                requestDidFinish()
                view?.findViewById<TextView>(R.id.rideCompleteDone)?.isEnabled = true
                showToast(t.localizedMessage, 1)
            }

            override fun onResponse(call: Call<LMBaseResponse>,
                                    response: Response<LMBaseResponse>) {
                val tipPaymentResponse = response.body()
                if (null != tipPaymentResponse) {
                    // The feedback request is sent only after status 10000. Status 20000, other
                    // codes, a null body and a failure all stop here and turn done back on, so the
                    // rider can change the tip or retry. Status 30000 logs out instead.
                    when (tipPaymentResponse.statusCode) {
                        // The tip is recorded through trackUxCamEvents with the receipt currency,
                        // or "CHF" when the receipt gave none. submitTripFeedback then starts its
                        // own progress indicator and request.
                        10000 -> {
                            requestDidFinish()
                            val app = LMApplication.instance
                            val lInfo = app?.getMap()!!
                            lInfo.put("tip", tipAmount)
                            lInfo.put("currency", currency ?: "CHF")
                            app.trackUxCamEvents("tip", lInfo)
                            submitTripFeedback()
                        }
                        20000 -> {
                            requestDidFinish()
                            // This local val shadows the fragment's view property, which is why
                            // requireView is used here.
                            val view = requireView().findViewById<TextView>(R.id.rideCompleteDone)
                            view.isEnabled = true
                            if (tipPaymentResponse.message != null) {
                                showToast(tipPaymentResponse.message!!, 1)
                            } else {
                                showToast(activityContext.resources
                                        .getString(R.string.error_api_message), 1)
                            }
                        }
                        30000 -> {
                            requestDidFinish()
                            if (activityContext is LMBaseActivity) {
                                LMUtils.showToastOnTop(activityContext, tipPaymentResponse.message!!, 1)
                                (activityContext as LMBaseActivity).logout()
                            }
                        }
                        else -> {
                            requestDidFinish()
                            view?.findViewById<TextView>(R.id.rideCompleteDone)?.isEnabled = true
                        }
                    }
                } else {
                    requestDidFinish()
                    view?.findViewById<TextView>(R.id.rideCompleteDone)?.isEnabled = true
                    showToast(activityContext.resources
                            .getString(R.string.error_api_message), 1)
                }
            }
        })
    }

    /**
     * Runs after init, once the view exists. The offer-rides container is wired separately in
     * populateReceipt, and only when a receipt is present.
     */
    private fun bindClickListeners() {
        val rideCompleteDone = requireView().findViewById<LMGothamRoundedBoldTextView>(R.id.rideCompleteDone)
        rideCompleteDone.setOnClickListener(this)

        // These local names shadow the tip flag fields. The flags themselves are not touched here.
        val tip1Chf = requireView().findViewById<LMGothamRoundedMediumTextView>(R.id.tip_1chf)
        tip1Chf.setOnClickListener(this)

        val tip2Chf = requireView().findViewById<LMGothamRoundedMediumTextView>(R.id.tip_2chf)
        tip2Chf.setOnClickListener(this)

        val tip5Chf = requireView().findViewById<LMGothamRoundedMediumTextView>(R.id.tip_5chf)
        tip5Chf.setOnClickListener(this)

        val tipOther = requireView().findViewById<LMGothamRoundedMediumTextView>(R.id.otherTips)
        tipOther.setOnClickListener(this)
    }

    /**
     * Fills the receipt, route and driver sections from the objects read in onCreate. A section
     * whose object is null is skipped and keeps its layout defaults.
     */
    private fun populateReceipt() {
        if (tripReceipt != null) {
            val startedOn = startedOn
            // A non-empty perRiderFare wins over finalFare. For example, perRiderFare "12.5" gives
            // "12.5", while a null or "" perRiderFare falls back to finalFare.
            fareValue = if (tripReceipt?.perRiderFare != null && tripReceipt?.perRiderFare!!.isNotEmpty()) {
                tripReceipt?.perRiderFare
            } else {
                tripReceipt?.finalFare
            }
            currency = tripReceipt?.currency

            //tracking fare value...
            val app = LMApplication.instance
            // Both values pass through toString, so a missing fare or currency is recorded as the
            // text "null".
            val lInfo = app?.getMap()!!
            lInfo.put("fare", fareValue.toString())
            lInfo.put("currency", currency.toString())
            app.trackUxCamEvents("fare", lInfo)

            val tip1chf = requireView().findViewById<LMGothamRoundedMediumTextView>(R.id.tip_1chf)
            // The labels show 1, 2 and 5 formatted by roundTwoDecimals, followed by the currency.
            // onClick stores the same amounts as "1", "2" and "5", so a label and its stored tip
            // have to be changed together.
            val tip1Value = LMUtils.roundTwoDecimals(activityContext, "1.0".toDouble()) + " "
            tip1chf.text = "$tip1Value$currency"

            val tip2chf = requireView().findViewById<LMGothamRoundedMediumTextView>(R.id.tip_2chf)
            val tip2Value = LMUtils.roundTwoDecimals(activityContext, "2.0".toDouble()) + " "
            tip2chf.text = "$tip2Value$currency"

            val tip5chf = requireView().findViewById<LMGothamRoundedMediumTextView>(R.id.tip_5chf)
            val tip5Value = LMUtils.roundTwoDecimals(activityContext, "5.0".toDouble()) + " "
            tip5chf.text = "$tip5Value$currency"

            val fare = requireView().findViewById<LMGothamRoundedMediumTextView>(R.id.fare)
            val fareTwoDecimal = "${LMUtils.roundTwoDecimals(activityContext, fareValue!!.toDouble())} "
            fare.text = "$fareTwoDecimal$currency"

            val date = requireView().findViewById<LMGothamRoundedMediumTextView>(R.id.date)
            // Both the date and the time labels are formatted from the trip start, not the trip
            // end.
            date.text = LMUtils.getForMattedDate(activityContext, startedOn, "dd MMM yyyy")

            val time = requireView().findViewById<LMGothamRoundedMediumTextView>(R.id.time)
            time.text = LMUtils.getForMattedDate(activityContext, startedOn, "kk:mm")

            tripReceipt?.maxDiscount?.run {
                if (this.toDouble() > 0) {
                    showDiscountDialog(this.toDouble())
                }
            }

            //adding click listener for offer rides.
            val offerRidesContainer = requireView().findViewById<LinearLayout>(R.id.offerRidesContainer)
            // Shown and made clickable only when a receipt exists. The same view is looked up
            // twice by id.
            offerRidesContainer.visibility = View.VISIBLE
            val view = requireView().findViewById<LinearLayout>(R.id.offerRidesContainer)
            view.setOnClickListener(this)
        }
        if (routeInfo != null) {
            // For both pickup and drop-off the address is preferred and the name is the fallback.
            // When both are null the view keeps its default text.
            if (routeInfo?.pickUp != null) {
                val pickUpAddress = routeInfo?.pickUp?.address
                if (pickUpAddress != null) {
                    LMUtils.setValueToView(requireView().findViewById(R.id.address_pickup), pickUpAddress)

                } else {
                    val pickUpName = routeInfo?.pickUp?.name
                    if (pickUpName != null) {
                        LMUtils.setValueToView(requireView().findViewById(R.id.address_pickup), pickUpName)
                    }
                }
            }
            if (routeInfo?.dropOff != null) {
                val dropOffAddress = routeInfo?.dropOff?.address
                if (dropOffAddress != null) {
                    LMUtils.setValueToView(requireView().findViewById(R.id.address_drop_off), dropOffAddress)

                } else {
                    val dropOffName = routeInfo?.dropOff?.name
                    if (dropOffName != null) {
                        LMUtils.setValueToView(requireView().findViewById(R.id.address_drop_off), dropOffName)
                    }
                }
            }
        }

        if (driverDetails != null) {
            // Only the first name is shown here. The first and last name together go into the
            // account line built in init.
            LMUtils.setValueToView(requireView().findViewById(R.id.driver_name), driverDetails?.fName.toString() + "" + "")

            // The rating is hidden when rating is turned off for the driver or when overallRating
            // is zero or less. Otherwise it is shown through roundOneDecimals.
            if (driverDetails?.allowRating == false) {
                val view = requireView().findViewById<TextView>(R.id.driver_rate)
                view.visibility = View.GONE
            } else {
                if (driverDetails!!.overallRating > 0) {
                    LMUtils.setValueToView((requireView().findViewById<LMGothamRoundedMediumTextView>(R.id.driver_rate)),
                            LMUtils.roundOneDecimals(activityContext, driverDetails!!.overallRating))
                } else {
                    val view = requireView().findViewById<TextView>(R.id.driver_rate)
                    view.visibility = View.GONE
                }
            }
            // Glide runs only when an image is set, and the dummy picture serves as both
            // placeholder and error image. Both listener methods return false, so Glide still
            // applies its own result to the view after each callback.
            if (driverDetails?.image != null) {
                val requestOptions = RequestOptions()
                requestOptions.error(R.drawable.profile_pic_dummy)
                requestOptions.placeholder(R.drawable.profile_pic_dummy)
                Glide.with(activityContext)
                        .load(driverDetails?.image).apply(requestOptions).listener(object : RequestListener<Drawable> {
                            override fun onLoadFailed(e: GlideException?, model: Any, target: Target<Drawable>,
                                                      isFirstResource: Boolean): Boolean {
                                // Sets the dummy picture directly on the view as well when loading
                                // fails.
                                requireView().findViewById<CircularImageView>(R.id.driver_image).setImageResource(R.drawable.profile_pic_dummy)
                                return false
                            }

                            override fun onResourceReady(resource: Drawable, model: Any, target: Target<Drawable>, dataSource: DataSource, isFirstResource: Boolean): Boolean {
                                return false
                            }
                        }).into(requireView().findViewById(R.id.driver_image))
            }
        }
    }

    /**
     * Show Custom Tip Dialog
     */
    private fun showCustomTipDialog() {
        // Opens a dialog with no title and a transparent window background for a custom tip.
        // copyFrom keeps the window's other attributes, and only the width and height change.
        val customTipDialog = Dialog(activityContext)
        customTipDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        customTipDialog.setContentView(R.layout.dialog_enter_tip_amount)
        customTipDialog.window!!.setBackgroundDrawableResource(android.R.color.transparent)
        val display = (activityContext.getSystemService(Context.WINDOW_SERVICE) as WindowManager)
                .defaultDisplay
        val size = Point()
        display.getSize(size)
        val screenWidth = size.x
        val screenHeight = size.y
        // The dialog is the screen size less 40 px in width and 80 px in height, e.g. a 1080 x
        // 1920 display gives 1040 x 1840.
        val width = screenWidth - 40
        val height = screenHeight - 80
        val layoutParams = WindowManager.LayoutParams()
        layoutParams.copyFrom(customTipDialog.window!!.attributes)
        layoutParams.width = width
        layoutParams.height = height
        customTipDialog.window!!.attributes = layoutParams
        customTipDialog.show()

        //Tip Amount edit text
        val tipAmount = customTipDialog.findViewById<EditText>(R.id.edit_tip_amount)
        // Focuses the amount field as soon as the dialog is shown.
        tipAmount.requestFocus()

        //currency
        val currencyText = customTipDialog.findViewById<TextView>(R.id.currency)
        currencyText.text = currency

        //cancel
        customTipDialog.findViewById<View>(R.id.tipCancel).setOnClickListener(CancelDismissListener(customTipDialog))

        //confirm custom tip
        customTipDialog.findViewById<View>(R.id.confirm_custom_tip).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                val enteredTip = LMUtils.getValueFromView(tipAmount)
                if (enteredTip != null) {
                    // Choosing a custom amount clears the three preset flags. All three presets go
                    // back to the outlined style and only the other-tip button is filled.
                    tip1Chf = false
                    tip2Chf = false
                    tip5chf = false
                    tipOther = true
                    customTipDialog.dismiss()
                    val otherTip = requireView().findViewById<LMGothamRoundedMediumTextView>(R.id.otherTips)
                    val tipFormatted = getString(R.string.other) + " ${LMUtils.roundTwoDecimals(activityContext, enteredTip.toDouble())} $currency"
                    otherTip.text = tipFormatted
                    // The qualified name is needed because the local tipAmount, the EditText,
                    // shadows the field.
                    this@LMRideCompleteFragment.tipAmount = enteredTip
                    val chfOne = requireView().findViewById<LMGothamRoundedMediumTextView>(R.id.tip_1chf)
                    chfOne.background = LMUtils.getDrawable(activityContext, R.drawable.button_stroke_green)
                    val chfTwo = requireView().findViewById<LMGothamRoundedMediumTextView>(R.id.tip_2chf)
                    chfTwo.background = LMUtils.getDrawable(activityContext, R.drawable.button_stroke_green)
                    val chfFive = requireView().findViewById<LMGothamRoundedMediumTextView>(R.id.tip_5chf)
                    chfFive.background = LMUtils.getDrawable(activityContext, R.drawable.button_stroke_green)
                    requireView().findViewById<LMGothamRoundedMediumTextView>(R.id.otherTips).background = LMUtils
                            .getDrawable(activityContext, R.drawable.button_solid_green)
                    // For example, fare "20" with a tip of "3.5" gives "23.5", which is then shown
                    // through roundTwoDecimals with the currency.
                    totalFareValue = (fareValue!!.toDouble() + this@LMRideCompleteFragment.tipAmount.toDouble()).toString()
                    val fare = requireView().findViewById<LMGothamRoundedMediumTextView>(R.id.fare)
                    fare.text = "${LMUtils.roundTwoDecimals(activityContext, totalFareValue!!.toDouble())} ${this@LMRideCompleteFragment.currency}"
                }
            }
        })
    }

    /**
     * Shows discount amount user message dialog to the user.
     *
     * @param amount double value of the discount
     */
    private fun showDiscountDialog(amount: Double) {
        // The resource text carries an @@ marker, which is replaced with the rounded discount and
        // the currency. The dialog's uaMessageButton only closes it.
        val title = activityContext.resources.getString(R.string.ride_complete_discount_user_message)

        val message = title.replace("@@", "${LMUtils.roundTwoDecimals(activityContext, amount)} $currency")
        val buttonText = activityContext.resources.getString(R.string.ride_complete_discount_user_message_two)
        val okayButtonText = resources.getString(R.string.okay)
        val okayDialog = LMUtils.okayDialog(activityContext, message, okayButtonText, activityContext.resources.getString(R.string.hooray), buttonText)
        val okayButton: View = okayDialog.findViewById(R.id.uaMessageButton)
        okayButton.setOnClickListener(OkayDismissListener(okayDialog))
    }

    /**
     * Called when the cash-to-card status is 1. It uses LMRetrofitClient.create with the stored
     * session id, while the other calls here use createNodeClient. The dialog opens only on status
     * 10000 with data, and only while the host, cast to LMContainerActivity, is not finishing. A
     * null body or any other code ends after clearing progress, and a failure shows its message on
     * top.
     */
    fun getPaymentList() {
        val lmBaseRequest = LMBaseRequest()
        lmBaseRequest.sessionId = LMPreference.getSessionId(activityContext)
        requestDidStart(R.color.green)
        LMRetrofitClient.create(activityContext).getPaymentMethods(lmBaseRequest)
                .enqueue(object : Callback<LMCardListResponse> {
                    override fun onFailure(call: Call<LMCardListResponse>, t: Throwable) {
                        requestDidFinish()
                        LMUtils.showToastOnTop(activityContext, t.localizedMessage, 1)
                    }

                    override fun onResponse(call: Call<LMCardListResponse>, response: Response<LMCardListResponse>) {
                        requestDidFinish()
                        val lmCardListResponse = response.body() ?: return
                        if (lmCardListResponse.statusCode == 10000) {
                            if (lmCardListResponse.data != null) {
                                if (!(activityContext as LMContainerActivity).isFinishing) {
                                    showPaymentPendingDialog(lmCardListResponse.data!!)
                                }
                            }
                        }
                    }
                })
    }

    /**
     * Called from onViewCreated. It needs tripId from onCreate and the inflated view. Both
     * Firebase listeners are registered before the views are filled, and listenedUserId keeps the
     * id that onDestroyView uses to remove the user listener.
     */
    internal fun init() {
        listenedUserId = LMPreference.getUserId(activityContext).toString()
        LMFireBaseManager.setUserListener(userEventListener, listenedUserId!!)
        LMFireBaseManager.setCashToCardChangeStatusListener(cashToCardChangeStatusListener,
                tripId!!)
        populateReceipt()
        // The same rating bar is looked up three times. Touch and click rating are both turned on,
        // and the listener copies each new star count into ratingCount, so the feedback sends the
        // last value chosen.
        val driverRating = requireView().findViewById<RatingBar>(R.id.driver_rating)
        driverRating.setTouchRating(true)
        val touchRating = requireView().findViewById<RatingBar>(R.id.driver_rating)
        touchRating.setClickRating(true)
        val clickStar = requireView().findViewById<RatingBar>(R.id.driver_rating)
        clickStar.setOnRatingChangeListener { _, _, ratingCount ->
            this.ratingCount = ratingCount
        }

        val accountName = requireView().findViewById<LMGothamRoundedBoldTextView>(R.id.accountName)
        // The driver_account text is followed directly by the first and last names, separated by
        // one space.
        val driverAccount = "${activityContext.resources.getString(R.string.driver_account)}" +
                "${driverDetails?.fName} ${driverDetails?.lName}"
        LMUtils.setValueToView(accountName, driverAccount)
        val proofNo = requireView().findViewById<LMGothamRoundedMediumTextView>(R.id.proofNo)
        // Reads as the tel text, the mobile number, " - ", the no_prof text, then the proof
        // number.
        val proofText = "${activityContext.resources.getString(R.string.tel)} " +
                "${driverDetails?.mobile} - " +
                "${activityContext.resources.getString(R.string.no_prof)}" +
                "${driverDetails?.proofNumber}"
        LMUtils.setValueToView(proofNo, proofText)
        //checking allow rating for driver....
        if (driverDetails?.allowRating == true) {
            val driverRate = requireView().findViewById<TextView>(R.id.driver_rate)
            driverRate.visibility = View.VISIBLE
        } else {
            val driverRate = requireView().findViewById<TextView>(R.id.driver_rate)
            driverRate.visibility = View.GONE
        }

        // The active account is read again here only for prefPaymentMode, which is used below.
        val group = Gson().fromJson(LMPreference.getActiveAccount(activityContext), LMGroup::class.java)
        val timeZone = TimeZone.getTimeZone("UTC")
        val c = Calendar.getInstance(timeZone)
        val currentMilis = c.timeInMillis
        // Both sides are epoch millis, since timeInMillis does not depend on the Calendar's time
        // zone. A null endedOn counts as 0, so the difference becomes the whole epoch time.
        val milisDiff = currentMilis - (endedOn ?: 0L)
        LMLog.logInfo("Ride completed #######= " + c.timeInMillis)
        LMLog.logInfo("Ride completed &&&&&&&= $endedOn")
        LMLog.logInfo("Ride completed %%%%%%%%= $milisDiff")

        // 15 * 60 * 1000 is 900000 ms. For example, a ride that ended 10 minutes ago gives 600000,
        // which is under the limit, so the payment mode decides. A ride that ended 20 minutes ago,
        // or one with no endedOn, hides tipping.
        if (milisDiff >= 15 * 60 * 1000){
            val tipContainer = requireView().findViewById<LinearLayout>(R.id.tipContainer)
            tipContainer.visibility = View.GONE
        } else {
            // prefPaymentMode 1 hides tipping even inside the window, and any other value shows
            // it.
            if (group.prefPaymentMode == 1) {
                //Invisible container...
                val tipContainer = requireView().findViewById<LinearLayout>(R.id.tipContainer)
                tipContainer.visibility = View.GONE
            } else {
                val tipContainer = requireView().findViewById<LinearLayout>(R.id.tipContainer)
                tipContainer.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Each preset handler toggles its own flag, clears the others, restyles all four tip buttons
     * and rebuilds the fare text from fareValue plus tipAmount.
     */
    override fun onClick(view: View) {
        when (view.id) {
            R.id.tip_1chf -> {
                // Tapping the selected preset again unselects it and sets the tip back to "0".
                // With fare "10", the first tap on the 1 button makes totalFareValue "11.0" and a
                // second tap makes it "10.0".
                tip1Chf = !tip1Chf
                tip2Chf = false
                tip5chf = false
                tipOther = false
                if (tip1Chf) {
                    tipAmount = "1"
                    val lMGothamRoundedMediumTextView = requireView().findViewById<LMGothamRoundedMediumTextView>(R.id.tip_1chf)
                    lMGothamRoundedMediumTextView.background = LMUtils.getDrawable(activityContext,
                            R.drawable.button_solid_green)
                } else {
                    tipAmount = "0"
                    val lMGothamRoundedMediumTextView = requireView().findViewById<LMGothamRoundedMediumTextView>(R.id.tip_1chf)
                    lMGothamRoundedMediumTextView.background = LMUtils.getDrawable(activityContext,
                            R.drawable.button_stroke_green)
                }
                val chfTwo = requireView().findViewById<LMGothamRoundedMediumTextView>(R.id.tip_2chf)
                chfTwo.background = LMUtils.getDrawable(activityContext, R.drawable.button_stroke_green)
                val chfFive = requireView().findViewById<LMGothamRoundedMediumTextView>(R.id.tip_5chf)
                chfFive.background = LMUtils.getDrawable(activityContext, R.drawable.button_stroke_green)
                requireView().findViewById<LMGothamRoundedMediumTextView>(R.id.otherTips).background = LMUtils
                        .getDrawable(activityContext, R.drawable.button_stroke_green)
                // Resets the other-tip label to the plain text, dropping any custom amount it
                // showed.
                val otherTip2 = requireView().findViewById<LMGothamRoundedMediumTextView>(R.id.otherTips)
                otherTip2.text = getString(R.string.other)

                totalFareValue = (fareValue!!.toDouble() + this.tipAmount.toDouble()).toString()
                val fare = requireView().findViewById<LMGothamRoundedMediumTextView>(R.id.fare)
                fare.text = "${LMUtils.roundTwoDecimals(activityContext, totalFareValue!!.toDouble())} $currency"

            }
            R.id.tip_2chf -> {
                // Same toggle as the 1 button, with "2" as the amount. For example, with fare "10"
                // the total becomes "12.0", and a second tap makes it "10.0" again.
                tip2Chf = !tip2Chf
                tip1Chf = false
                tip5chf = false
                tipOther = false
                if (tip2Chf) {
                    tipAmount = "2"
                    val lMGothamRoundedMediumTextView = requireView().findViewById<LMGothamRoundedMediumTextView>(R.id.tip_2chf)
                    lMGothamRoundedMediumTextView.background = LMUtils.getDrawable(activityContext,
                            R.drawable.button_solid_green)
                } else {
                    tipAmount = "0"
                    val lMGothamRoundedMediumTextView = requireView().findViewById<LMGothamRoundedMediumTextView>(R.id.tip_2chf)
                    lMGothamRoundedMediumTextView.background = LMUtils.getDrawable(activityContext,
                            R.drawable.button_stroke_green)
                }
                totalFareValue = (fareValue!!.toDouble() + tipAmount.toDouble()).toString()
                val fare = requireView().findViewById<LMGothamRoundedMediumTextView>(R.id.fare)
                fare.text = "${LMUtils.roundTwoDecimals(activityContext, totalFareValue!!.toDouble())} $currency"
                val tip1 = requireView().findViewById<LMGothamRoundedMediumTextView>(R.id.tip_1chf)
                tip1.background = LMUtils.getDrawable(activityContext, R.drawable.button_stroke_green)
                val tip5 = requireView().findViewById<LMGothamRoundedMediumTextView>(R.id.tip_5chf)
                tip5.background = LMUtils.getDrawable(activityContext, R.drawable.button_stroke_green)
                val otherTip = requireView().findViewById<LMGothamRoundedMediumTextView>(R.id.otherTips)
                otherTip.background = LMUtils.getDrawable(activityContext, R.drawable.button_stroke_green)
                val otherTip1 = requireView().findViewById<LMGothamRoundedMediumTextView>(R.id.otherTips)
                otherTip1.text = getString(R.string.other)
            }
            R.id.tip_5chf -> {

                // Same toggle with "5" as the amount. The fare text is rebuilt before the other
                // buttons are restyled.
                tip5chf = !tip5chf
                tip1Chf = false
                tip2Chf = false
                tipOther = false

                if (tip5chf) {
                    tipAmount = "5"
                    val tip5 = requireView().findViewById<LMGothamRoundedMediumTextView>(R.id.tip_5chf)
                    tip5.background = LMUtils.getDrawable(activityContext, R.drawable.button_solid_green)
                } else {
                    tipAmount = "0"
                    val tip5 = requireView().findViewById<LMGothamRoundedMediumTextView>(R.id.tip_5chf)
                    tip5.background = LMUtils.getDrawable(activityContext, R.drawable.button_stroke_green)
                }
                totalFareValue = (fareValue!!.toDouble() + tipAmount.toDouble()).toString()
                val fare = requireView().findViewById<LMGothamRoundedMediumTextView>(R.id.fare)
                fare.text = "${LMUtils.roundTwoDecimals(activityContext, totalFareValue!!.toDouble())} $currency"
                val tip1 = requireView().findViewById<LMGothamRoundedMediumTextView>(R.id.tip_1chf)
                tip1.background = LMUtils.getDrawable(activityContext, R.drawable.button_stroke_green)
                val tip2 = requireView().findViewById<LMGothamRoundedMediumTextView>(R.id.tip_2chf)
                tip2.background = LMUtils.getDrawable(activityContext, R.drawable.button_stroke_green)
                val otherTip = requireView().findViewById<LMGothamRoundedMediumTextView>(R.id.otherTips)
                otherTip.background = LMUtils.getDrawable(activityContext, R.drawable.button_stroke_green)
                val otherTip1 = requireView().findViewById<LMGothamRoundedMediumTextView>(R.id.otherTips)
                otherTip1.text = getString(R.string.other)

            }
            R.id.rideCompleteDone -> {
                val rideCompleteDone = requireView().findViewById<TextView>(R.id.rideCompleteDone)
                // Disabled before sending so repeated taps cannot start a second request. The
                // request handlers turn it back on only on paths that allow a retry. A positive
                // tip goes through submitTip, which starts the feedback only after the tip is
                // accepted.
                rideCompleteDone.isEnabled = false
                if (tipAmount.toDouble() > 0) {
                    submitTip()
                } else {
                    submitTripFeedback()
                }

            }
            R.id.otherTips -> {
                // A second tap on a chosen custom tip clears it: the label and style are reset,
                // the tip becomes "0" and the total is rebuilt. Otherwise the dialog opens, and
                // the selection changes only when the dialog's confirm is pressed.
                if (tipOther) {
                    requireView().findViewById<LMGothamRoundedMediumTextView>(R.id.otherTips).background = LMUtils
                            .getDrawable(activityContext, R.drawable.button_stroke_green)
                    val otherTip2 = requireView().findViewById<LMGothamRoundedMediumTextView>(R.id.otherTips)
                    otherTip2.text = getString(R.string.other)
                    tipAmount = "0"
                    totalFareValue = (fareValue!!.toDouble() + tipAmount.toDouble()).toString()
                    val fare = requireView().findViewById<LMGothamRoundedMediumTextView>(R.id.fare)
                    fare.text = "${LMUtils.roundTwoDecimals(activityContext, totalFareValue!!.toDouble())} $currency"
                    tipOther = false
                } else {
                    showCustomTipDialog()
                }

            }
            R.id.offerRidesContainer -> {
                // Works like done, but first sets isFromOfferRides, which navigateToHome passes on
                // to the home screen. It also disables done so both entry points cannot send at
                // once.
                isFromOfferRides = true
                val rideCompleteDone = requireView().findViewById<TextView>(R.id.rideCompleteDone)
                rideCompleteDone.isEnabled = false
                if (tipAmount.toDouble() > 0) {
                    submitTip()
                } else {
                    submitTripFeedback()
                }

            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // goOnline resumes the Firebase Database connection before init adds its listeners.
        FirebaseDatabase.getInstance().goOnline()
        val app = LMApplication.instance
        app?.tagScreenName("Trip Completed")

        // Needs the fragment to be created with arguments. Only DRIVER_DETAILS uses as?.
        // RECEIPT_DETAILS, STARTED_ON, ENDED_ON and ROUTE_INFO use plain casts, so they must be
        // present with those types or the cast throws.
        driverDetails = arguments!!.getSerializable("DRIVER_DETAILS") as? DriverDetails
        tripId = arguments!!.getString("TRIP_ID", "")
        tripReceipt = arguments!!.getSerializable("RECEIPT_DETAILS") as LMTripReceipt
        startedOn = arguments!!.getSerializable("STARTED_ON") as Long
        endedOn = arguments!!.getSerializable("ENDED_ON") as Long
        routeInfo = arguments!!.getSerializable("ROUTE_INFO") as LMRouteInfo
        LMLog.instaBugLogger("Ride completed driverDetails= $driverDetails")
        LMLog.instaBugLogger("Ride completed tripId= $tripId")
        LMLog.instaBugLogger("Ride completed tripReceipt= $tripReceipt")
        LMLog.instaBugLogger("Ride completed startedOn= $startedOn")
        LMLog.instaBugLogger("Ride completed lmRouteInfo= $routeInfo")
        // Sets the stored Google API count back to 0 each time this screen is created.
        LMPreference.setGoogleApiCount(activityContext, 0)
        LMApplication.instance?.trackUxCamEvents("trip_completed")

    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // Inflated without attaching, as the fragment manager adds the view to the container
        // itself.
        return inflater.inflate(R.layout.fragment_ride_complete, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // init runs before bindClickListeners. Both use requireView, which only returns a view
        // from this point on.
        init()
        bindClickListeners()
    }

    override fun onDestroyView() {
        // Removes both listeners so Firebase callbacks stop reaching a fragment with no view. The
        // user listener is removed only when init recorded an id.
        listenedUserId?.let { LMFireBaseManager.removeUserListener(userEventListener, it) }
        LMFireBaseManager.removeCashToCardChangeStatusListener(cashToCardChangeStatusListener, tripId!!)
        super.onDestroyView()
    }

    /**
     * Needs an LMContainerActivity host. It sets the title and then hides the header.
     */
    fun setHeader() {
        (activityContext as LMContainerActivity).setHeaderName(activityContext.resources.getString(R.string.ride_complete))
        (activityContext as LMContainerActivity).hideHeader()
    }

    /**
     * Show Payment pending dialog.
     */
    private fun showPaymentPendingDialog(cardList: List<LMCardListResponse.Data>?) {
        // Built the same way as the custom tip dialog: no title, a transparent background, and the
        // screen size less 40 px in width and 80 px in height.
        val paymentPendingDialog = Dialog(activityContext)
        paymentPendingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        paymentPendingDialog.setContentView(R.layout.dialog_payment_pending)
        paymentPendingDialog.window!!.setBackgroundDrawableResource(android.R.color.transparent)
        val display = (activityContext.getSystemService(Context.WINDOW_SERVICE) as WindowManager)
                .defaultDisplay
        val size = Point()
        display.getSize(size)
        val screenWidth = size.x
        val screenHeight = size.y
        val width = screenWidth - 40
        val height = screenHeight - 80
        val layoutParams = WindowManager.LayoutParams()
        layoutParams.copyFrom(paymentPendingDialog.window!!.attributes)
        layoutParams.width = width
        layoutParams.height = height
        paymentPendingDialog.window!!.attributes = layoutParams

        paymentPendingDialog.show()
        val recyclerView = paymentPendingDialog.findViewById<RecyclerView>(R.id.make_payment_recycler)
        recyclerView.layoutManager = LinearLayoutManager(activityContext)
        recyclerView.itemAnimator = DefaultItemAnimator()
        // Spaces the card rows apart vertically by the margin_medium dimension.
        recyclerView.addItemDecoration(LMVerticalSpaceItemDecoration(LMUtils.getDimen(activityContext, R.dimen.margin_medium)))

        val messageOne = paymentPendingDialog.findViewById<View>(R.id.messageOne)
        var messageText = activityContext.resources.getString(R.string.cash_to_card_message)
        // The ## marker in the resource text is replaced with the raw fareValue and the currency,
        // not the rounded value, e.g. "12.5" followed by the currency.
        messageText = messageText.replace("##", "$fareValue $currency")
        LMUtils.setValueToView(messageOne, messageText)

        val messageTwo = paymentPendingDialog.findViewById<TextView>(R.id.messageTwo)
        // The second message and the pending amount are hidden, so only the first message and the
        // card list show.
        messageTwo.visibility = View.GONE

        val pendingAmount = paymentPendingDialog.findViewById<TextView>(R.id.pendingAmount)
        pendingAmount.visibility = View.GONE

        val lmPaymentDataL = ArrayList<LMPaymentData>()
        // Each card entry becomes an LMPaymentData whose card is the entry's responseData and
        // whose paymentMethodId is the entry's id.
        cardList?.forEach {
            val lmPaymentData = LMPaymentData()
            lmPaymentData.card = it.responseData
            lmPaymentData.paymentMethodId = it.id
            lmPaymentDataL.add(lmPaymentData)
        }

        var cardListAdapter: LMPaymentListAdapter? = null

        // An adapter is created only when there is at least one card. With an empty list the
        // recycler stays blank and accept does nothing, because cardListAdapter stays null.
        if (lmPaymentDataL.isNotEmpty()) {
            cardListAdapter = LMPaymentListAdapter(activityContext, lmPaymentDataL, true, null, true)
            recyclerView.adapter = cardListAdapter
        }


        val makePaymentCancel = paymentPendingDialog.findViewById<TextView>(R.id.make_payment_cancel)
        makePaymentCancel.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Closes the dialog before calling rejectCashFailure, so the decline request runs
                // with no dialog on screen.
                paymentPendingDialog.dismiss()
                rejectCashFailure()
            }
        })

        val makePaymentAccept = paymentPendingDialog.findViewById<TextView>(R.id.make_payment_accept)
        makePaymentAccept.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Passes the adapter's selected entry. The dialog stays open until the server
                // answers, and a null selection sends nothing.
                cardListAdapter?.let {
                    acceptCashPayment(it.selectedPaymentData, paymentPendingDialog)
                }
            }
        })
    }

    /**
     * Sends the chosen payment method id with cashFailAccept. The dialog closes only on status
     * 10000 or 30000. Other codes and failures leave it open, so the rider can pick another card
     * or cancel.
     */
    private fun acceptCashPayment(selectedPaymentData: LMPaymentData?, paymentPendingDialog: Dialog) {
        if (selectedPaymentData != null) {
            val paymentRequest = LMPaymentRequest()
            paymentRequest.paymentId = selectedPaymentData.paymentMethodId
            requestDidStart(R.color.green)
            LMRetrofitClient.createNodeClient(activityContext).cashFailAccept(paymentRequest)
                    .enqueue(object : Callback<LMBaseResponse> {
                        override fun onFailure(call: Call<LMBaseResponse>, t: Throwable) {
                            requestDidFinish()
                            showToast(t.localizedMessage!!, 1)
                        }

                        override fun onResponse(call: Call<LMBaseResponse>, response: Response<LMBaseResponse>) {
                            requestDidFinish()
                            val lmBaseResponse = response.body()
                            if (lmBaseResponse != null) {
                                when {
                                    lmBaseResponse.statusCode == 10000 -> {
                                        paymentPendingDialog.dismiss()
                                        showToast(lmBaseResponse.message!!, 2)
                                    }
                                    lmBaseResponse.statusCode == 30000 -> {
                                        paymentPendingDialog.dismiss()
                                        if (activityContext is LMBaseActivity) {
                                            LMUtils.showToastOnTop(activityContext, lmBaseResponse.message!!, 1)
                                            (activityContext as LMBaseActivity).logout()
                                        }
                                    }
                                    else -> showToast(lmBaseResponse.message!!, 1)
                                }
                            }
                        }
                    })
        }
    }

    /**
     * Both methods have empty bodies, so any call enqueued with this callback has its result
     * dropped. As a nested class it has no access to the fragment.
     */
    class NotifyIncentiveRidersCallback : Callback<LMBaseResponse>{

        override fun onFailure(call: Call<LMBaseResponse>, t: Throwable) {
        }

        override fun onResponse(call: Call<LMBaseResponse>,
                                response: Response<LMBaseResponse>) {
        }


    }

    /**
     * Closes only the dialog it was given. It is used for the discount dialog's button.
     */
    private class OkayDismissListener(private val dialog: Dialog) : View.OnClickListener {

        override fun onClick(v: View?) {
            dialog.dismiss()
        }
    }

    /**
     * Closes the custom tip dialog without changing tipAmount, the tip flags or the fare text.
     */
    private class CancelDismissListener(private val dialog: Dialog) : View.OnClickListener {

        override fun onClick(v: View?) {
            dialog.dismiss()
        }
    }
}
