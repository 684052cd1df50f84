/*
 * Shows one past trip in detail and lets the rider act on it. onCreate reads the trip from the
 * arguments, and onViewCreated builds the star row, wires every clickable row to this fragment's
 * onClick, and calls loadTripDetails. When that response arrives, setTripData fills the views and
 * caches tripDetails, currency, cancelType and receiptImages; the click handlers later read these
 * to open the issue screens, the dialogs and the receipt viewer. Any status other than 6 is drawn
 * as a finished trip with its actual and estimated fare breakdown, and status 6 is drawn as a
 * cancellation. A successful rating or tip calls loadTripDetails again, so setTripData can run
 * more than once per view. A CountDownTimer re-checks the tip row every ten seconds and is
 * cancelled in onDestroyView.
 */
package com.torratec.lymouser.fragment.trips

import android.content.Intent
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.os.CountDownTimer
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TableLayout
import android.widget.TableRow
import android.widget.TextView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.github.siyamed.shapeimageview.CircularImageView
import com.google.gson.Gson
import com.torratec.lymouser.R
import com.torratec.lymouser.activity.LMBaseActivity
import com.torratec.lymouser.activity.LMContainerActivity
import com.torratec.lymouser.activity.LMReceiptImageActivity
import com.torratec.lymouser.activity.issues.LMIssueWithInvoiceActivity
import com.torratec.lymouser.activity.issues.LMIssueWithRideActivity
import com.torratec.lymouser.activity.issues.LMLostAndFoundActivity
import com.torratec.lymouser.activity.issues.LMNeedReceiptActivity
import com.torratec.lymouser.activity.issues.LMTechnicalProblemActivity
import com.torratec.lymouser.api.LMRetrofitClient
import com.torratec.lymouser.api.request.LMTipRequest
import com.torratec.lymouser.api.request.LMTripRequest
import com.torratec.lymouser.api.response.LMBaseResponse
import com.torratec.lymouser.api.response.trip.LMTripDetailsResponse
import com.torratec.lymouser.api.response.trip.LMTripResponse
import com.torratec.lymouser.app.LMApplication
import com.torratec.lymouser.dialogs.LMAddTipDialog
import com.torratec.lymouser.dialogs.LMEditDialog
import com.torratec.lymouser.fragment.LMBaseFragment
import com.torratec.lymouser.fragment.info.LMContactUsFragment
import com.torratec.lymouser.models.LMGroup
import com.torratec.lymouser.models.LMIssueTypeModel
import com.torratec.lymouser.models.LMRecord
import com.torratec.lymouser.models.LMTripFare
import com.torratec.lymouser.utils.LMPreference
import com.torratec.lymouser.utils.LMUtils
import com.torratec.lymouser.views.font.gotham.LMGothamRoundedBoldTextView
import com.torratec.lymouser.views.font.gotham.LMGothamRoundedBookTextView
import com.torratec.lymouser.views.font.gotham.LMGothamRoundedMediumTextView
import com.whinc.widget.ratingbar.RatingBar

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

import java.util.ArrayList
import java.util.Calendar

/**
 * Acts as the single View.OnClickListener for every clickable row, so onClick tells the sources
 * apart by identity rather than each view getting its own lambda.
 */
class LMTripDetailsFragment : LMBaseFragment(), View.OnClickListener {

    /**
     * The trip passed in under TRIP_DATA. Its id keys every request this fragment sends, so the
     * fetch, review and receipt paths all require it to be set before the view is created.
     */
    private var tripData: LMTripResponse.Trip? = null
    /**
     * Copied from the loaded details before any amount is formatted. Every "amount currency"
     * string reads this field, and the tip dialog also receives it, so it stays null until the
     * first successful load.
     */
    private var currency: String? = null
    /**
     * Full details from the last successful load. The issue screens receive it as TRIP_DATA, and
     * because only setTripData assigns it, those screens get null if they are opened before the
     * response arrives.
     */
    private var tripDetails: LMTripDetailsResponse.Data? = null
    /**
     * Holds the toll fare string from the latest actual fare. setTripData uses it to show the toll
     * and to add it into the displayed total.
     */
    private var tollFare: String? = ""
    /**
     * Cancellation slug from the cancelled-trip data. onClick reads it to choose which
     * cancellation detail panel to expand, and while it is still empty the driver-cancelled panel
     * is the one toggled.
     */
    private var cancelType: String? = ""
    /**
     * Tip polling timer. It is non-null only while manageTipLayout keeps the add-tip row open, and
     * it is cancelled and cleared whenever the row is locked or hidden and when the view is
     * destroyed.
     */
    var timer: CountDownTimer? = null
    /**
     * Toll receipt records from the latest load. setTripData clears and refills the list each
     * time, and openReceiptImages passes it to the viewer.
     */
    private var receiptImages: ArrayList<LMRecord>? = ArrayList()

    // Re-checks the tip layout while a tip can still be added
    inner class ManageTipLayoutTimer(millisInFuture: Long,
                                     countDownInterval: Long,
                                     private val fragment: LMTripDetailsFragment,
                                     private val data: LMTripDetailsResponse.Data
    )
        : CountDownTimer(millisInFuture, countDownInterval) {

        // Re-runs manageTipLayout with the current clock in the same "dd MMM yyyy kk:mm" form it
        // uses for the booking time. It evaluates the data captured when the timer was built, not
        // any newer load.
        override fun onTick(millisUntilFinished: Long) {
            fragment.manageTipLayout(data, LMUtils.getDateString(fragment.activityContext, Calendar.getInstance(), "dd MMM yyyy kk:mm"))
        }

        // Makes the same final check as onTick. With the Long.MAX_VALUE duration used in
        // manageTipLayout, the ticks in practice carry on until the timer is cancelled.
        override fun onFinish() {
            fragment.manageTipLayout(data, LMUtils.getDateString(fragment.activityContext, Calendar.getInstance(), "dd MMM yyyy kk:mm"))
        }
    }

    /**
     * Glide callback for the driver photo. On both success and failure it hides the spinner and
     * reveals the image view. Returning false lets Glide go on to set the loaded drawable, or its
     * failure handling, into the target as usual.
     */
    inner class DriverImageListener: RequestListener<Drawable> {
        override fun onResourceReady(resource: Drawable?, model: Any?, target: Target<Drawable>?, dataSource: DataSource?, isFirstResource: Boolean): Boolean {
            view?.findViewById<ProgressBar>(R.id.driver_image_loader)?.visibility = View.GONE
            view?.findViewById<CircularImageView>(R.id.driver_image)?.visibility = View.VISIBLE
            return false
        }

        /**
         * A failed load still swaps the spinner for the image view, so the user never sees a
         * spinner that does not stop.
         */
        override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable>?, isFirstResource: Boolean): Boolean {
            view?.findViewById<ProgressBar>(R.id.driver_image_loader)?.visibility = View.GONE
            view?.findViewById<CircularImageView>(R.id.driver_image)?.visibility = View.VISIBLE
            return false
        }
    }

    /**
     * Glide callback for the route map image. Like DriverImageListener, both outcomes end the
     * loading state, and returning false leaves Glide's normal target handling in place.
     */
    inner class TripImageListener: RequestListener<Drawable> {
        override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable>?, isFirstResource: Boolean): Boolean {
            view?.findViewById<ProgressBar>(R.id.map_image_loader)?.visibility = View.GONE
            view?.findViewById<ImageView>(R.id.tripImage)?.visibility = View.VISIBLE
            return false
        }

        override fun onResourceReady(resource: Drawable?, model: Any?, target: Target<Drawable>?, dataSource: DataSource?, isFirstResource: Boolean): Boolean {
            view?.findViewById<ProgressBar>(R.id.map_image_loader)?.visibility = View.GONE
            view?.findViewById<ImageView>(R.id.tripImage)?.visibility = View.VISIBLE
            return false
        }
    }

    /**
     * Fetches the full trip details for tripData's id with the stored session id. On status 10000
     * the response data goes to setTripData; on 30000 the message is shown and the container
     * activity logs out; any other status shows the server message, and a missing body shows the
     * generic API error.
     */
    private fun loadTripDetails() {
        val request = LMTripRequest()
        request.sessionId = LMPreference.getSessionId(activityContext)
        // Assumes the TRIP_DATA argument was present. If it was not, this non-null assertion
        // throws as soon as the view is created.
        request.tripId = tripData!!.id
        // requestDidStart here is matched by requestDidFinish in both callbacks, before any branch
        // on the result.
        requestDidStart(R.color.green)
        LMRetrofitClient.create(activityContext).getTripDetails(request).enqueue(object : Callback<LMTripDetailsResponse> {
            override fun onFailure(call: Call<LMTripDetailsResponse>, t: Throwable) {
                requestDidFinish()
                showToast(t.localizedMessage, 1)
            }

            override fun onResponse(call: Call<LMTripDetailsResponse>, response: Response<LMTripDetailsResponse>) {
                requestDidFinish()
                response.body()?.let {
                    when {
                        // The response can arrive after the view is gone. setTripData works
                        // through requireView, so the view != null check skips rendering rather
                        // than throwing, while the toast and requestDidFinish still run.
                        10000 == it.statusCode -> it.data?.let { data -> if (view != null) setTripData(data) }
                        // This branch casts activityContext to LMContainerActivity, so it assumes
                        // the fragment is hosted there. The message is also force-unwrapped, so a
                        // null message throws before logout.
                        30000 == it.statusCode -> {
                            showToast(it.message!!, 1)
                            (activityContext as LMContainerActivity).logout()
                        }
                        else -> showToast(it.message!!, 1)
                    }
                } ?: showToast(activityContext.resources.getString(R.string.error_api_message), 1)
            }
        })
    }

    /**
     * Opens the invoice issue screen with the driver and the cached trip details as extras. Both
     * extras are null if details have not loaded yet.
     */
    private fun openInvoiceIssue() {
        val intent = Intent(activityContext, LMIssueWithInvoiceActivity::class.java)
        intent.putExtra("DRIVER_DATA", tripDetails?.driver)
        intent.putExtra("TRIP_DATA", tripDetails)
        startActivity(intent)
    }

    /**
     * Same extras as openInvoiceIssue, sent to the ride issue screen.
     */
    private fun openRideIssue() {
        val intent = Intent(activityContext, LMIssueWithRideActivity::class.java)
        intent.putExtra("DRIVER_DATA", tripDetails?.driver)
        intent.putExtra("TRIP_DATA", tripDetails)
        startActivity(intent)
    }

    /**
     * Same extras as openInvoiceIssue, sent to the lost-and-found screen.
     */
    private fun openLostAndFound() {
        val intent = Intent(activityContext, LMLostAndFoundActivity::class.java)
        intent.putExtra("DRIVER_DATA", tripDetails?.driver)
        intent.putExtra("TRIP_DATA", tripDetails)
        startActivity(intent)
    }

    /**
     * Only the trip details are sent here, under TRIP_DATA; no driver extra is added.
     */
    private fun openNeedReceipt() {
        val intent = Intent(activityContext, LMNeedReceiptActivity::class.java)
        intent.putExtra("TRIP_DATA", tripDetails)
        startActivity(intent)
    }

    /**
     * Sends the star count from the rate_driver bar as the rating, with an empty review text, for
     * this trip. On status 10000 it shows the message and reloads, so setTripData can swap the
     * rate prompt for the filled-star view. On 30000 it logs out, and on any other status it shows
     * the server message.
     */
    private fun submitReview() {
        // With zero stars selected nothing is sent and no feedback is shown, so the user must pick
        // at least one star first.
        if (requireView().findViewById<RatingBar>(R.id.rate_driver).count < 1) {
            return
        }

        val request = LMTripRequest()
        request.sessionId = LMPreference.getSessionId(activityContext)
        request.review = ""
        request.rating = requireView().findViewById<RatingBar>(R.id.rate_driver).count
        request.tripId = this.tripData!!.id!!
        requestDidStart(R.color.green)
        LMRetrofitClient.createNodeClient(activityContext).reviewDriver(request).enqueue(object : Callback<LMBaseResponse> {
            override fun onFailure(call: Call<LMBaseResponse>, t: Throwable) {
                requestDidFinish()
                showToast(t.localizedMessage, 1)
            }

            override fun onResponse(call: Call<LMBaseResponse>, response: Response<LMBaseResponse>) {
                requestDidFinish()
                when {
                    response.body() != null -> {
                        when {
                            10000 == response.body()?.statusCode -> {
                                showToast(response.body()?.message!!, 2)
                                // Reloading is what refreshes userReview, so the rating section
                                // redraws from server data rather than from local state.
                                loadTripDetails()
                            }
                            30000 == response.body()?.statusCode -> {
                                // Logout here goes through LMBaseActivity and only runs when the
                                // host is one. With any other host, the 30000 status leaves the
                                // screen as it is and shows nothing.
                                when (activityContext) {
                                    is LMBaseActivity -> {
                                        LMUtils.showToastOnTop(activityContext, response.body()?.message!!, 1)
                                        (activityContext as LMBaseActivity).logout()
                                    }
                                }
                            }
                            else -> showToast(response.body()?.message!!, 1)
                        }
                    }
                    else -> showToast(activityContext.resources.getString(R.string.error_api_message), 1)
                }
            }
        })
    }

    /**
     * Adds five unfilled star ImageViews to the driverRate row, one per possible point.
     * fillRatingStars later repaints them by child index, so this must run before any rating is
     * drawn, and running it twice would add ten stars.
     */
    private fun initRatingStars() {
        for (i in 0..4) {
            val image = ImageView(activityContext)
            image.setImageResource(R.drawable.comments_star_unfilled)
            val params = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT)
            // The left margin is given in raw pixels, so the gap between stars changes with screen
            // density.
            params.setMargins(10, 0, 0, 0)
            image.layoutParams = params
            requireView().findViewById<LinearLayout>(R.id.driverRate).addView(image)
        }
    }

    /**
     * Registers this fragment on every tappable row of both the finished and cancelled layouts.
     * Most lookups use requireView(...).findViewById without a safe call, so each of these ids
     * must exist in fragment_trip_details_new or this throws.
     */
    private fun setupClickListeners() {
        requireView().findViewById<LinearLayout>(R.id.initial_fare_quote_header).setOnClickListener(this)
        requireView().findViewById<LinearLayout>(R.id.actual_fare_quote_header).setOnClickListener(this)
        requireView().findViewById<LMGothamRoundedMediumTextView>(R.id.lost_item).setOnClickListener(this)
        requireView().findViewById<LMGothamRoundedMediumTextView>(R.id.lost_item_trip_cancel).setOnClickListener(this)
        requireView().findViewById<LMGothamRoundedMediumTextView>(R.id.need_receipt).setOnClickListener(this)
        requireView().findViewById<LMGothamRoundedMediumTextView>(R.id.need_receipt_trip_cancel).setOnClickListener(this)
        requireView().findViewById<LMGothamRoundedMediumTextView>(R.id.issue_with_fare).setOnClickListener(this)
        requireView().findViewById<LMGothamRoundedMediumTextView>(R.id.issue_with_fare_trip_cancel).setOnClickListener(this)
        requireView().findViewById<LMGothamRoundedMediumTextView>(R.id.issue_with_driver).setOnClickListener(this)
        requireView().findViewById<LMGothamRoundedMediumTextView>(R.id.issue_with_driver_trip_cancel).setOnClickListener(this)
        requireView().findViewById<LMGothamRoundedMediumTextView>(R.id.another_issue).setOnClickListener(this)
        requireView().findViewById<LMGothamRoundedMediumTextView>(R.id.another_issue_trip_cancel).setOnClickListener(this)
        requireView().findViewById<LMGothamRoundedMediumTextView>(R.id.rateSubmit).setOnClickListener(this)
        requireView().findViewById<LinearLayout>(R.id.splitFareLayout).setOnClickListener(this)
        requireView().findViewById<LinearLayout>(R.id.extra_wait_time_header).setOnClickListener(this)
        requireView().findViewById<ImageView>(R.id.showTollReceipt).setOnClickListener(this)
        requireView().findViewById<ImageView>(R.id.minimum_fare_applied_info).setOnClickListener(this)
        requireView().findViewById<ImageView>(R.id.minimum_fare_applied_info_estimate).setOnClickListener(this)
        requireView().findViewById<RelativeLayout>(R.id.cancellationChargeItemLayout).setOnClickListener(this)
        requireView().findViewById<LMGothamRoundedMediumTextView>(R.id.report_technical_issue).setOnClickListener(this)
        requireView().findViewById<LMGothamRoundedMediumTextView>(R.id.report_technical_issue_cancel).setOnClickListener(this)
        requireView().findViewById<LMGothamRoundedMediumTextView>(R.id.issue_with_my_ride).setOnClickListener(this)
        requireView().findViewById<LMGothamRoundedMediumTextView>(R.id.issue_with_my_ride_cancel).setOnClickListener(this)
        requireView().findViewById<LMGothamRoundedMediumTextView>(R.id.issue_with_my_invoice).setOnClickListener(this)
        requireView().findViewById<LMGothamRoundedMediumTextView>(R.id.issue_with_my_invoice_cancel).setOnClickListener(this)

        // tipLayout is looked up with a safe call, so a layout without that id is skipped instead
        // of failing here.
        requireView().findViewById<RelativeLayout>(R.id.tipLayout)?.setOnClickListener(this)
    }

    /**
     * Asks for an address in an LMEditDialog pre-filled with the stored user email, and sends the
     * receipt to whatever address the user confirms through onEdit.
     */
    private fun showEmailReceiptDialog() {
        val dialog = LMEditDialog()
        dialog.buttonText = getString(R.string.send)
        dialog.titleMessage = getString(R.string.send_receipt)
        dialog.dialogType = "EMAIL"
        dialog.setValue(LMPreference.getUserEmail(activityContext))
        dialog.dialogListener = object : LMEditDialog.DialogListener {
            override fun onEdit(email: String) {
                sendTripReceipt(email)
            }
        }

        dialog.show(activityContext.supportFragmentManager, "LMEditDialog")
    }

    /**
     * Opens the tip dialog and forwards the confirmed amount string unchanged to payTip. The
     * currency shown in the dialog is whatever the last successful load cached.
     */
    private fun showAddTipDialog() {
        val dialog = LMAddTipDialog()
        dialog.currency = currency
        dialog.activityContext = activityContext
        dialog.listener = object : LMAddTipDialog.DialogListener {
            override fun onConfirm(tipAmount: String) {
                payTip(tipAmount)
            }
        }

        dialog.show(activityContext.supportFragmentManager, "LMAddTipDialog")
    }

    /**
     * Hands the toll receipt list to the viewer activity under RECEIPT_IMAGE. The list is the same
     * instance that setTripData clears and refills.
     */
    private fun openReceiptImages() {
        val intent = Intent(activityContext, LMReceiptImageActivity::class.java)
        intent.putExtra("RECEIPT_IMAGE", receiptImages)
        startActivity(intent)
    }

    /**
     * Opens the technical-problem screen with only the cached trip details.
     */
    private fun openTechnicalIssue() {
        val intent = Intent(activityContext, LMTechnicalProblemActivity::class.java)
        intent.putExtra("TRIP_DATA", tripDetails)
        startActivity(intent)
    }

    /**
     * Toggles a collapsible section. A VISIBLE section collapses and gets the down arrow; GONE or
     * INVISIBLE expands and gets the up arrow. The arrow icon therefore always follows the
     * section's state at the moment of the click.
     */
    private fun toggleExpand(layout: View, arrowImage: ImageView) {
        when (layout.visibility) {
            View.VISIBLE -> {
                LMUtils.collapse(layout)
                arrowImage.setImageResource(R.drawable.arrow_down)
            }
            else -> {
                LMUtils.expand(layout)
                arrowImage.setImageResource(R.drawable.up_arrow)
            }
        }
    }

    /**
     * Charges a tip for this trip using the payment method of the account stored as active in
     * preferences. Status 10000 shows the message and reloads, which locks the tip row; 20000
     * shows the message or the generic error; 30000 logs out through LMBaseActivity. Any other
     * status only ends the loading state.
     */
    private fun payTip(amount: String) {
        requestDidStart(R.color.green)
        // The active account is stored as a JSON string and parsed with Gson on each tip. Only its
        // paymentMethodId is used.
        val group = Gson().fromJson(LMPreference.getActiveAccount(activityContext), LMGroup::class.java)
        val request = LMTipRequest()
        request.tripId = tripData?.id
        request.amount = amount
        request.paymentMethodId = group.paymentMethodId
        LMRetrofitClient.createNodeClient(activityContext).payTip(request).enqueue(object : Callback<LMBaseResponse> {
            override fun onFailure(call: Call<LMBaseResponse>, t: Throwable) {
                requestDidFinish()
                showToast(t.localizedMessage, 1)
            }

            override fun onResponse(call: Call<LMBaseResponse>, response: Response<LMBaseResponse>) {
                // Unlike the other callbacks, requestDidFinish is not called first here, so each
                // branch calls it itself. A new branch must do the same or the loading state stays
                // on.
                when {
                    response.body() != null -> {
                        when {
                            10000 == response.body()?.statusCode -> {
                                requestDidFinish()
                                showToast(response.body()?.message, 2)
                                // After a successful tip the reload makes manageTipLayout see
                                // initialTipAmount above zero, which cancels the timer and shows
                                // the paid amount.
                                loadTripDetails()
                            }
                            20000 == response.body()?.statusCode -> {
                                requestDidFinish()
                                when {
                                    response.body()?.message != null -> showToast(response.body()?.message!!, 1)
                                    else -> showToast(activityContext.resources.getString(R.string.error_api_message), 1)
                                }
                            }
                            30000 == response.body()?.statusCode -> {
                                requestDidFinish()
                                when (activityContext) {
                                    is LMBaseActivity -> {
                                        LMUtils.showToastOnTop(activityContext, response.body()?.message!!, 1)
                                        (activityContext as LMBaseActivity).logout()
                                    }
                                }
                            }
                            else -> requestDidFinish()
                        }
                    }
                    else -> {
                        requestDidFinish()
                        showToast(activityContext.resources.getString(R.string.error_api_message), 1)
                    }
                }
            }
        })
    }

    /**
     * Asks the server to email the receipt for this trip to the given address. Statuses 10000 and
     * 20000 show the message only when it is non-null, 30000 with a message logs out through
     * LMContainerActivity, and any other status shows nothing.
     */
    private fun sendTripReceipt(email: String) {
        val request = LMTripRequest()
        request.emailId = email
        request.tripId = this.tripData!!.id!!
        requestDidStart(R.color.green)
        LMRetrofitClient.createNodeClient(activityContext).sendTripReceipt(request).enqueue(object : Callback<LMBaseResponse> {
            override fun onFailure(call: Call<LMBaseResponse>, t: Throwable) {
                requestDidFinish()
                showToast(t.localizedMessage, 1)
            }

            override fun onResponse(call: Call<LMBaseResponse>, response: Response<LMBaseResponse>) {
                requestDidFinish()
                when {
                    response.body() != null -> {
                        when {
                            // The logout only runs when a message is present, so a 30000 status
                            // with a null message is silently ignored.
                            30000 == response.body()?.statusCode -> when {
                                response.body()?.message != null -> {
                                    showToast(response.body()?.message!!, 1)
                                    (activityContext as LMContainerActivity).logout()
                                }
                            }
                            10000 == response.body()?.statusCode -> {
                                when {
                                    response.body()?.message != null -> showToast(response.body()?.message!!, 2)
                                }
                            }
                            20000 == response.body()?.statusCode -> {
                                when {
                                    response.body()?.message != null -> showToast(response.body()?.message!!, 1)
                                }
                            }
                        }
                    }
                    else -> showToast(activityContext.resources.getString(R.string.error_api_message), 1)
                }
            }
        })
    }

    /**
     * Repaints the first i stars as filled, counting from the left. The row only holds the five
     * children added by initRatingStars, so i must be between 0 and 5; for example, 3 fills
     * children 0, 1 and 2 and leaves two unfilled.
     */
    private fun fillRatingStars(i: Int) {
        for (k in 0 until i) {
            requireView().findViewById<LinearLayout>(R.id.driverRate).getChildAt(k).let {
                val image = it as ImageView
                image.setImageResource(R.drawable.comments_star_filled)
            }
        }
    }

    /**
     * Routes an issue choice. Page 6 opens the email receipt dialog; any other value becomes the
     * issue id for the Contact Us screen.
     */
    private fun openIssueOrContact(page: Int) {
        when (6 == page) {
            true -> showEmailReceiptDialog()
            else -> openContactUs(page)
        }
    }

    /**
     * Finds which row was tapped by comparing the clicked view by identity against a fresh lookup
     * of each id. The first match wins, and a click matching none does nothing.
     */
    override fun onClick(view: View?) {
        when {
            // The tip row only opens the dialog while it is clickable; manageTipLayout turns
            // clicking off once a tip exists.
            view === requireView().findViewById<RelativeLayout>(R.id.tipLayout) -> showAddTipDialog()
            view === requireView().findViewById<LinearLayout>(R.id.initial_fare_quote_header) -> {
                toggleExpand(requireView().findViewById<TableLayout>(R.id.initial_fare_quote_expanded), requireView().findViewById(R.id.arrow_initial_fare))
            }
            view === requireView().findViewById<LinearLayout>(R.id.actual_fare_quote_header) -> {
                toggleExpand(requireView().findViewById<LinearLayout>(R.id.actual_fare_quote_expanded), requireView().findViewById(R.id.arrow_actual_fare))
            }
            view === requireView().findViewById<LinearLayout>(R.id.splitFareLayout) -> {
                toggleExpand(requireView().findViewById<LinearLayout>(R.id.splitFareExpandLayout), requireView().findViewById(R.id.splitFareArrow))
            }
            view === requireView().findViewById<LinearLayout>(R.id.extra_wait_time_header) -> {
                toggleExpand(requireView().findViewById<TableLayout>(R.id.extra_wait_time_expanded), requireView().findViewById(R.id.arrow_extra_wait_time))
            }
            // The cancellation row expands the customer-cancellation panel for the two arrival
            // slugs and the driver panel for any other value, including the empty default before
            // data loads.
            view === requireView().findViewById<RelativeLayout>(R.id.cancellationChargeItemLayout) -> {
                when {
                    "CancelBeforeArrival" == cancelType ||
                    "CancelAfterArrival" == cancelType -> {
                        toggleExpand(requireView().findViewById<View>(R.id.layout_cancelled_trip_details), requireView().findViewById(R.id.arrowCancellationCharge))
                    }
                    else -> {
                        toggleExpand(requireView().findViewById<View>(R.id.layout_cancelled_trip_by_driver), requireView().findViewById(R.id.arrowCancellationCharge))
                    }
                }
            }
            // Both the finished-trip and cancelled-trip versions of each issue row map to the same
            // page id: fare 2, driver 3, other issue 4.
            view === requireView().findViewById<LMGothamRoundedMediumTextView>(R.id.issue_with_fare) -> openIssueOrContact(2)
            view === requireView().findViewById<LMGothamRoundedMediumTextView>(R.id.issue_with_fare_trip_cancel) -> openIssueOrContact(2)
            view === requireView().findViewById<LMGothamRoundedMediumTextView>(R.id.issue_with_driver) -> openIssueOrContact(3)
            view === requireView().findViewById<LMGothamRoundedMediumTextView>(R.id.issue_with_driver_trip_cancel) -> openIssueOrContact(3)
            view === requireView().findViewById<LMGothamRoundedMediumTextView>(R.id.another_issue) -> openIssueOrContact(4)
            view === requireView().findViewById<LMGothamRoundedMediumTextView>(R.id.another_issue_trip_cancel) -> openIssueOrContact(4)
            view === requireView().findViewById<LMGothamRoundedMediumTextView>(R.id.rateSubmit) -> {
                submitReview()
            }
            view === requireView().findViewById<ImageView>(R.id.showTollReceipt) -> {
                openReceiptImages()
            }
            view === requireView().findViewById<ImageView>(R.id.minimum_fare_applied_info) -> {
                LMUtils.showToolTipCenter(requireView().findViewById<ImageView>(R.id.minimum_fare_applied_info), activityContext.resources.getString(R.string.minimum_fare_info), R.color.text_color)
            }
            view === requireView().findViewById<ImageView>(R.id.minimum_fare_applied_info_estimate) -> {
                LMUtils.showToolTipCenter(requireView().findViewById<ImageView>(R.id.minimum_fare_applied_info_estimate), activityContext.resources.getString(R.string.minimum_fare_info), R.color.text_color)
            }
            view === requireView().findViewById<LMGothamRoundedMediumTextView>(R.id.lost_item) -> {
                openLostAndFound()
            }
            view === requireView().findViewById<LMGothamRoundedMediumTextView>(R.id.lost_item_trip_cancel) -> {
                openLostAndFound()
            }
            view === requireView().findViewById<LMGothamRoundedMediumTextView>(R.id.issue_with_my_ride) -> {
                openRideIssue()
            }
            view === requireView().findViewById<LMGothamRoundedMediumTextView>(R.id.issue_with_my_ride_cancel) -> {
                openRideIssue()
            }
            view === requireView().findViewById<LMGothamRoundedMediumTextView>(R.id.issue_with_my_invoice) -> {
                openInvoiceIssue()
            }
            view === requireView().findViewById<LMGothamRoundedMediumTextView>(R.id.issue_with_my_invoice_cancel) -> {
                openInvoiceIssue()
            }
            view === requireView().findViewById<LMGothamRoundedMediumTextView>(R.id.need_receipt) -> {
                openNeedReceipt()
            }
            view === requireView().findViewById<LMGothamRoundedMediumTextView>(R.id.need_receipt_trip_cancel) -> {
                openNeedReceipt()
            }
            view === requireView().findViewById<LMGothamRoundedMediumTextView>(R.id.report_technical_issue_cancel) -> {
                openTechnicalIssue()
            }
            view === requireView().findViewById<LMGothamRoundedMediumTextView>(R.id.report_technical_issue) -> {
                openTechnicalIssue()
            }
        }
    }

    /**
     * Reads the Serializable trip under TRIP_DATA. If there are no arguments or the extra is
     * missing, tripData stays null and the later lookups in loadTripDetails fail.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        when {
            arguments != null -> {
                val data = arguments?.getSerializable("TRIP_DATA")
                if (data != null) {
                    tripData = data as LMTripResponse.Trip
                }
            }
        }
    }

    /**
     * Only inflates the layout; all setup waits for onViewCreated, where requireView is available.
     */
    override fun onCreateView(inflater: LayoutInflater,
                              container: ViewGroup?,
                              savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_trip_details_new, container, false)
    }

    /**
     * Records the screen name, then builds the stars, wires the clicks and starts the fetch. The
     * stars must exist before the asynchronous response can call fillRatingStars.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        LMApplication.getInstance()?.tagScreenName("Trip History Details")
        initRatingStars()
        setupClickListeners()
        loadTripDetails()
    }

    /**
     * Cancels the tip timer before the view goes away. Its ticks call manageTipLayout, which uses
     * requireView and would throw once the view is destroyed.
     */
    override fun onDestroyView() {
        timer?.cancel()
        timer = null
        super.onDestroyView()
    }

    /**
     * Sets the host's title to the trip details string and changes its header colour. It casts
     * activityContext to LMContainerActivity, so it only works in that host.
     */
    fun setHeader() {
        (activityContext as LMContainerActivity).setHeaderName(activityContext.resources.getString(R.string.trip_details))
        (activityContext as LMContainerActivity).changeHeaderColor()
    }

    private fun lostAnItem(contactNumber: String, tripId: String) {
        val request = LMTripRequest()
        request.sessionId = LMPreference.getSessionId(activityContext)
        request.tripId = tripId
        request.contactNumber = contactNumber
        requestDidStart(R.color.green)
        LMRetrofitClient.create(activityContext).lostItem(request).enqueue(object : Callback<LMBaseResponse> {
            override fun onFailure(call: Call<LMBaseResponse>, t: Throwable) {
                requestDidFinish()
                LMUtils.showToastOnTop(activityContext, t.localizedMessage, 1)
            }

            override fun onResponse(call: Call<LMBaseResponse>, response: Response<LMBaseResponse>) {
                requestDidFinish()
                when {
                    response.body() != null -> {
                        when {
                            10000 == response.body()?.statusCode -> {
                                showToast(response.body()?.message!!, 2)
                            }
                            30000 == response.body()?.statusCode -> {
                                showToast(response.body()?.message!!, 2)
                                (activityContext as LMContainerActivity).logout()
                            }
                            else -> showToast(response.body()?.message!!, 1)
                        }
                    }
                }
            }
        })
    }

    /**
     * Builds an issue model carrying the given id and adds a Contact Us fragment on top of this
     * one, passing the issue and tripData.
     */
    private fun openContactUs(id: Int) {
        val contactUsIssueData = LMIssueTypeModel()
        contactUsIssueData.setId(id)

        val fragment = LMContactUsFragment()
        val bundle = Bundle()
        bundle.putSerializable("ISSUE_DATA", contactUsIssueData)
        bundle.putSerializable("TRIP_DATA", tripData)
        fragment.arguments = bundle

        val fragmentManager = activityContext.supportFragmentManager
        val transaction = fragmentManager.beginTransaction()
        transaction.setCustomAnimations(R.anim.slide_in_up, R.anim.slide_out_down, R.anim.slide_in_up, R.anim.slide_out_down)
        // add, not replace, keeps this fragment and its view alive underneath. The "contactUs"
        // back stack entry means Back removes the overlay and returns here without a reload.
        transaction.add(R.id.fragment_container, fragment, "contactUs").addToBackStack("contactUs").commit()
    }

    /**
     * Renders one details response. It fills the driver header, then the finished-trip layout
     * (status other than 6) or the cancelled layout, then sets the driver-rating visibility and
     * reveals the top header and trip layout. It caches data as tripDetails and its currency for
     * the click handlers, and can run again after a rating or a tip.
     */
    private fun setTripData(data: LMTripDetailsResponse.Data?) {
        if (data == null) return
        tripDetails = data

        // Driver header. A null driver leaves the name, account, contact line and photo at their
        // layout defaults.
        data.driver?.let { driver ->
            LMUtils.setValueToView(requireView().findViewById<LMGothamRoundedMediumTextView>(R.id.driver_name), driver.name)
            LMUtils.setValueToView(requireView().findViewById<LMGothamRoundedBoldTextView>(R.id.accountName),
                    activityContext.resources.getString(R.string.driver_account) + driver.name)
            // Builds the contact line from the tel label, the country code and number, " - ", then
            // the no_prof label and the VTC number. Null parts turn into the text "null" through
            // string concatenation.
            val proofNumber = activityContext.resources.getString(R.string.tel) + driver.mobileVoiceCountryCode + driver.mobileVoice + " - " +
                    activityContext.resources.getString(R.string.no_prof) + driver.vtcNumber
            LMUtils.setValueToView(requireView().findViewById<LMGothamRoundedMediumTextView>(R.id.proofNo), proofNumber)
            requireView().findViewById<LMGothamRoundedMediumTextView>(R.id.vtcNumber)?.visibility = View.GONE
            // A positive rating is shown rounded to one decimal, and zero or less hides the text
            // but keeps its space. The allowRating check at the end of this method then resets
            // this view's visibility either way.
            if (driver.rating > 0) {
                LMUtils.setValueToView(requireView().findViewById<LMGothamRoundedBookTextView>(R.id.driver_rating),
                        LMUtils.roundOneDecimals(activityContext, driver.rating))
            } else {
                requireView().findViewById<LMGothamRoundedBookTextView>(R.id.driver_rating).visibility = View.INVISIBLE
            }
            // The photo view stays in its loading state until DriverImageListener runs. With no
            // image URL, nothing is loaded.
            driver.image?.let { image ->
                Glide.with(activityContext)
                        .load(image)
                        .listener(DriverImageListener())
                        .into(requireView().findViewById<CircularImageView>(R.id.driver_image))
            }
        }

        // Must be set before the fare sections below, since every amount string appends this
        // field.
        currency = data.currency

        when {
            // Status 6 is the only value that takes the cancelled-trip branch; every other status
            // renders the finished-trip breakdown.
            6 != data.status -> {
                val currentTime = Calendar.getInstance()
                System.out.println("Current time => " + currentTime.time)
                // Decides on first render whether the tip row is offered, and may start the
                // polling timer.
                manageTipLayout(data, LMUtils.getDateString(activityContext, currentTime, "dd MMM yyyy kk:mm"))
                requireView().findViewById<LinearLayout>(R.id.finishedTripLayout).visibility = View.VISIBLE
                requireView().findViewById<LinearLayout>(R.id.cancelledTripLayout).visibility = View.GONE

                // Booking time arrives as "yyyy-MM-dd kk:mm:ss" and is split into a day string and
                // an "kk:mm" time. kk is the 1–24 hour field, so midnight appears as 24.
                LMUtils.setValueToView(requireView().findViewById<LMGothamRoundedMediumTextView>(R.id.date),
                        LMUtils.getDate(activityContext, data.bookingTime, "yyyy-MM-dd kk:mm:ss", "dd MMM yyyy"))
                LMUtils.setValueToView(requireView().findViewById<LMGothamRoundedMediumTextView>(R.id.time),
                        LMUtils.getDate(activityContext, data.bookingTime, "yyyy-MM-dd kk:mm:ss", "kk:mm"))

                // Payment type 2 is labelled as card, with the card summary and variant icon when
                // details exist. Any other type is labelled cash. A null payment leaves the row as
                // laid out.
                data.payment?.let { payment ->
                    when {
                        // paymentMethod is force-unwrapped here, so card details without a method
                        // name throw.
                        2 == payment.type -> {
                            requireView().findViewById<LMGothamRoundedBookTextView>(R.id.payment_type).text = resources.getString(R.string.card)

                            payment.details?.let { details ->
                                requireView().findViewById<LMGothamRoundedMediumTextView>(R.id.payment_type_card_number).text = details.cardSummary
                                LMUtils.setCardVariantImage(requireView().findViewById<ImageView>(R.id.payment_type_card), details.paymentMethod!!)
                            }
                        }
                        else -> requireView().findViewById<LMGothamRoundedBookTextView>(R.id.payment_type).text = resources.getString(R.string.cash)
                    }
                }

                // Fare section. With a null fare, neither the actual nor the estimated breakdown
                // is filled.
                data.fare?.let {
                    // Actual fare rows. Several fields below are force-unwrapped (isFareReduced,
                    // distanceFare, startFare, waitingFare, maxDiscount, minimumFareAdjusted), so
                    // a response missing any of them throws part way through rendering.
                    it.actualFare?.let { actualFare ->
                        when {
                            (actualFare.refundedAmount ?: 0.0) > 0.0 -> {
                                // The refund text comes from a resource with "##" replaced by the
                                // amount and currency. For example, refundedAmount 5.0 with
                                // currency "EUR" inserts "5.0 EUR"; the amount is not rounded.
                                val refundedAmountString = activityContext.resources.getString(R.string.refunded)
                                        .replace("##", actualFare.refundedAmount?.toString() + " " + currency)
                                LMUtils.setValueToView(requireView().findViewById<LMGothamRoundedMediumTextView>(R.id.refundAmount), refundedAmountString)
                                requireView().findViewById<RelativeLayout>(R.id.refundLayout)?.visibility = View.VISIBLE
                            }
                            else -> { requireView().findViewById<RelativeLayout>(R.id.refundLayout)?.visibility = View.GONE }
                        }

                        requireView().findViewById<LMGothamRoundedMediumTextView>(R.id.taxi_meter_rate).text = "${LMUtils.roundTwoDecimals(activityContext, actualFare.taxiFare?.toDoubleOrNull())} $currency"
                        val totalFare = actualFare.totalFare
                        val minimumFareAdjusted = actualFare.minimumFareAdjusted
                        when {
                            // When the fare was reduced, the headline shows reducedFare; otherwise
                            // it shows totalFare.
                            actualFare.isFareReduced!! -> requireView().findViewById<LMGothamRoundedMediumTextView>(R.id.actual_fare).text = "${LMUtils.roundTwoDecimals(activityContext, actualFare.reducedFare?.toDoubleOrNull())} $currency"
                            else -> requireView().findViewById<LMGothamRoundedMediumTextView>(R.id.actual_fare).text = "${LMUtils.roundTwoDecimals(activityContext, actualFare.totalFare?.toDoubleOrNull())} $currency"
                        }
                        when {
                            actualFare.taxiDiscount != null && actualFare.taxiDiscount!!.isNotEmpty() &&
                                    actualFare.taxiDiscount!!.toDouble() > 0 -> {
                                requireView().findViewById<LinearLayout>(R.id.saving_taxi_container).visibility = View.VISIBLE
                                requireView().findViewById<View>(R.id.divider_saving_taxi_container).visibility = View.VISIBLE
                                requireView().findViewById<LMGothamRoundedMediumTextView>(R.id.saving_taxi_rate).text = "${LMUtils.roundTwoDecimals(activityContext, actualFare.taxiDiscount?.toDoubleOrNull())} $currency"
                            }
                            else -> {
                                requireView().findViewById<LinearLayout>(R.id.saving_taxi_container).visibility = View.GONE
                                requireView().findViewById<View>(R.id.divider_saving_taxi_container).visibility = View.GONE
                            }
                        }

                        requireView().findViewById<LMGothamRoundedMediumTextView>(R.id.actual_start_rate).text = "${LMUtils.roundTwoDecimals(activityContext, actualFare.startFare?.toDoubleOrNull())} $currency"
                        // total is the breakdown sum, assigned in exactly one of the two branches.
                        // The toll block below reuses it when the minimum fare was not applied.
                        val total: Double
                        val durationFare = actualFare.durationFare
                        when {
                            durationFare != null -> {
                                val waitingCharge = durationFare.toDouble()
                                val durationRate = actualFare.durationRate
                                val waitingTime = actualFare.duration

                                when {
                                    waitingTime != null -> {
                                        // Minutes are truncated, not rounded: "12.7" shows as
                                        // 12min.
                                        val minutes = waitingTime.toDouble().toInt()
                                        requireView().findViewById<LMGothamRoundedBookTextView>(R.id.actual_waiting_charge_calc).text = "${minutes}${activityContext.resources.getString(R.string.min)}" + " x  " +
                                                "${LMUtils.roundTwoDecimals(activityContext, durationRate?.toDoubleOrNull())} $currency"
                                    }
                                    else -> {
                                        requireView().findViewById<LMGothamRoundedBookTextView>(R.id.actual_waiting_charge_calc).text = "0${activityContext.resources.getString(R.string.min)}" + " x  " +
                                                "${LMUtils.roundTwoDecimals(activityContext, durationRate?.toDoubleOrNull())} $currency"
                                    }
                                }

                                LMUtils.setValueToView(
                                        requireView().findViewById<LMGothamRoundedBookTextView>(R.id.rideDuration),
                                        activityContext.resources.getString(R.string.ride_duration))

                                requireView().findViewById<LMGothamRoundedMediumTextView>(R.id.actual_waiting_charge).text = "${LMUtils.roundTwoDecimals(activityContext, waitingCharge)} $currency"
                                // Duration pricing sums the duration, distance and start fares.
                                // For example, 3.00 + 12.50 + 2.00 gives a displayed total of
                                // 17.50.
                                total = waitingCharge + actualFare.distanceFare!!.toDouble() + actualFare.startFare!!.toDouble()
                                LMUtils.setValueToView(requireView().findViewById<LMGothamRoundedBoldTextView>(R.id.actual_total_amount),
                                        LMUtils.roundTwoDecimals(activityContext, total) + " " + currency)
                            }
                            else -> {
                                // Without a duration fare the row switches to time-in-traffic: the
                                // label, minutes, rate and charge all come from the traffic
                                // fields.
                                val durationRate = actualFare.timeInTrafficRate
                                val timeInTraffic = actualFare.timeInTraffic

                                when {
                                    timeInTraffic != null -> {
                                        val timeInMins = timeInTraffic.toDouble().toInt()
                                        requireView().findViewById<LMGothamRoundedBookTextView>(R.id.actual_waiting_charge_calc).text = "${timeInMins}${activityContext.resources.getString(R.string.min)}" + " x  " +
                                                "${LMUtils.roundTwoDecimals(activityContext, durationRate?.toDoubleOrNull())} $currency"
                                    }
                                    else -> {
                                        requireView().findViewById<LMGothamRoundedBookTextView>(R.id.actual_waiting_charge_calc).text = "0${activityContext.resources.getString(R.string.min)}" + " x  " +
                                                "${LMUtils.roundTwoDecimals(activityContext, durationRate?.toDoubleOrNull())} $currency"
                                    }
                                }

                                LMUtils.setValueToView(
                                        requireView().findViewById<LMGothamRoundedBookTextView>(R.id.rideDuration),
                                        activityContext.resources.getString(R.string.time_in_traffic))

                                requireView().findViewById<LMGothamRoundedMediumTextView>(R.id.actual_waiting_charge).text = "${LMUtils.roundTwoDecimals(activityContext, actualFare.timeInTrafficFare?.toDoubleOrNull())} $currency"
                                // Same sum as the duration branch, with timeInTrafficFare in place
                                // of the duration fare. Here it is force-unwrapped, so it must be
                                // present when durationFare is null.
                                total = actualFare.timeInTrafficFare!!.toDouble() + actualFare.distanceFare!!.toDouble() + actualFare.startFare!!.toDouble()
                                LMUtils.setValueToView(requireView().findViewById<LMGothamRoundedBoldTextView>(R.id.actual_total_amount),
                                        LMUtils.roundTwoDecimals(activityContext, total) + " " + currency)
                            }
                        }

                        when {
                            // Uses the distance calculated on the client only when that flag is
                            // true; a false or null flag falls back to the server distance.
                            true == actualFare.frontendDistanceCalculated -> {
                                requireView().findViewById<LMGothamRoundedBookTextView>(R.id.actual_distance_calculation).text = LMUtils.roundTwoDecimals(activityContext, actualFare.frontendDistanceCalculation) + activityContext.resources.getString(R.string.km) + " x  " + "${LMUtils.roundTwoDecimals(activityContext, actualFare.distanceRate?.toDoubleOrNull())} $currency"
                            }
                            else -> {
                                requireView().findViewById<LMGothamRoundedBookTextView>(R.id.actual_distance_calculation).text = LMUtils.roundTwoDecimals(activityContext, actualFare.distance) + activityContext.resources.getString(R.string.km) + " x  " + "${LMUtils.roundTwoDecimals(activityContext, actualFare.distanceRate?.toDoubleOrNull())} $currency"
                            }
                        }

                        // Distance charge is always drawn from distanceFare, which is asserted
                        // non-null.
                        requireView().findViewById<LMGothamRoundedMediumTextView>(R.id.actual_distance_charge).text = "${LMUtils.roundTwoDecimals(activityContext, actualFare.distanceFare!!.toDouble())} $currency"
                        // The fare, split total and payment rows all start from finalFare.
                        // showSplitFare, called later, may overwrite the fare and payment rows
                        // with per-person amounts.
                        LMUtils.setValueToView(requireView().findViewById<LMGothamRoundedMediumTextView>(R.id.fare), LMUtils.roundTwoDecimals(activityContext, actualFare.finalFare?.toDoubleOrNull()) + " " + currency)
                        LMUtils.setValueToView(requireView().findViewById<LMGothamRoundedBoldTextView>(R.id.splitFareTotalAmount), LMUtils.roundTwoDecimals(activityContext, actualFare.finalFare?.toDoubleOrNull()) + " " + currency)
                        LMUtils.setValueToView(requireView().findViewById<LMGothamRoundedMediumTextView>(R.id.payment), LMUtils.roundTwoDecimals(activityContext, actualFare.finalFare?.toDoubleOrNull()) + " " + currency)
                        val freeWaitingTime = actualFare.freeWaitingTime
                        when {
                            null != freeWaitingTime -> {
                                // Free wait minutes are truncated to a whole number, and a null
                                // value shows as 0 min.
                                requireView().findViewById<LMGothamRoundedBookTextView>(R.id.free_wait_time).text = "${freeWaitingTime.toDouble().toInt()}${activityContext.resources.getString(R.string.min)}${activityContext.resources.getString(R.string.free)}"
                            }
                            else -> requireView().findViewById<LMGothamRoundedBookTextView>(R.id.free_wait_time).text = "0${activityContext.resources.getString(R.string.min)}${activityContext.resources.getString(R.string.free)}"
                        }

                        when {
                            // A positive maxDiscount shows as a negative amount, for example 2.5
                            // becomes "-2.50 currency"; zero hides the row.
                            actualFare.maxDiscount!! > 0 -> {
                                requireView().findViewById<LinearLayout>(R.id.discountLayout).visibility = View.VISIBLE
                                requireView().findViewById<LMGothamRoundedBoldTextView>(R.id.discount_rate).text = "-" + LMUtils.roundTwoDecimals(activityContext, actualFare.maxDiscount) + " " + currency
                            }
                            else -> requireView().findViewById<LinearLayout>(R.id.discountLayout).visibility = View.GONE
                        }

                        // The free waiting cost line is always set to a zero amount in the trip
                        // currency.
                        requireView().findViewById<LMGothamRoundedMediumTextView>(R.id.free_cost).text = (LMUtils.roundTwoDecimals(activityContext, 0.0) + " " + currency)
                        val waitingRate = actualFare.waitingRate
                        val chargeableWaitingTime = actualFare.chargeableWaitingTime

                        when {
                            // Extra wait shows truncated chargeable minutes times the waiting
                            // rate, or 0 min when the minutes are missing.
                            chargeableWaitingTime != null -> {
                                requireView().findViewById<LMGothamRoundedBookTextView>(R.id.extra_wait_time).text = "${chargeableWaitingTime.toDouble().toInt()}${activityContext.resources.getString(R.string.min)}" + " x  " +
                                        "${LMUtils.roundTwoDecimals(activityContext, waitingRate?.toDoubleOrNull())} $currency"
                            }
                            else -> {
                                requireView().findViewById<LMGothamRoundedBookTextView>(R.id.extra_wait_time).text = "0${activityContext.resources.getString(R.string.min)}" + " x  " +
                                        "${LMUtils.roundTwoDecimals(activityContext, waitingRate?.toDoubleOrNull())} $currency"
                            }
                        }

                        // The same waitingFare fills both the expanded row and the header amount
                        // of the extra-wait section.
                        requireView().findViewById<LMGothamRoundedMediumTextView>(R.id.extra_wait_time_cost).text = "${LMUtils.roundTwoDecimals(activityContext, actualFare.waitingFare!!.toDouble())} $currency"
                        requireView().findViewById<LMGothamRoundedMediumTextView>(R.id.extra_wait_time_fare).text = "${LMUtils.roundTwoDecimals(activityContext, actualFare.waitingFare!!.toDouble())} $currency"
                        when {
                            // The reduced-to-maximum-quote row is shown only when isFareReduced is
                            // true, and then shows reducedFare.
                            actualFare.isFareReduced!! -> {
                                requireView().findViewById<LinearLayout>(R.id.reduced_to_max_quote_layout).visibility = View.VISIBLE
                                requireView().findViewById<View>(R.id.divider_reduced_to_max_quote_layout).visibility = View.VISIBLE
                                requireView().findViewById<LMGothamRoundedBoldTextView>(R.id.reduced_to_max_quote).text = "${LMUtils.roundTwoDecimals(activityContext, actualFare.reducedFare?.toDoubleOrNull())} $currency"
                            }
                            else -> {
                                requireView().findViewById<LinearLayout>(R.id.reduced_to_max_quote_layout).visibility = View.GONE
                                requireView().findViewById<View>(R.id.divider_reduced_to_max_quote_layout).visibility = View.GONE
                            }
                        }

                        // The standalone toll layout is always hidden; the toll shows inside the
                        // actual fare container instead.
                        requireView().findViewById<LinearLayout>(R.id.tollLayout).visibility = View.GONE

                        // The list is cleared first so that a reload after a tip or rating does
                        // not keep receipts from the previous response.
                        receiptImages!!.clear()
                        val toll = actualFare.toll
                        when {
                            null != toll -> {
                                tollFare = toll.fare
                                when {
                                    toll.images != null -> receiptImages!!.addAll(toll.images as ArrayList<LMRecord>)
                                }
                                when {
                                    // A positive toll is shown and added into the displayed total;
                                    // toll.fare is asserted non-null, so a toll object without a
                                    // fare throws.
                                    toll.fare!!.toDouble() > 0.0 -> {
                                        requireView().findViewById<LMGothamRoundedMediumTextView>(R.id.toll).text = "${LMUtils.roundTwoDecimals(activityContext, tollFare?.toDoubleOrNull())} $currency"
                                        requireView().findViewById<LinearLayout>(R.id.toll_in_actual_fare_container).visibility = View.VISIBLE
                                        requireView().findViewById<View>(R.id.divider_toll_in_actual).visibility = View.VISIBLE
                                        requireView().findViewById<LMGothamRoundedMediumTextView>(R.id.toll_in_actual_fare).text = "${LMUtils.roundTwoDecimals(activityContext, tollFare?.toDoubleOrNull())} $currency"

                                        when {
                                            // If the minimum fare was applied, the total becomes
                                            // toll plus totalFare; otherwise toll plus the
                                            // breakdown sum. For example, a toll of 4.00 with
                                            // total 17.50 shows 21.50.
                                            minimumFareAdjusted!! -> {
                                                LMUtils.setValueToView(requireView().findViewById<LMGothamRoundedBoldTextView>(R.id.actual_total_amount),
                                                        LMUtils.roundTwoDecimals(activityContext, (tollFare!!.toDouble() + totalFare!!.toDouble()).toString().toDoubleOrNull()) + " " + currency)
                                            }
                                            else -> {
                                                LMUtils.setValueToView(requireView().findViewById<LMGothamRoundedBoldTextView>(R.id.actual_total_amount),
                                                        LMUtils.roundTwoDecimals(activityContext, (tollFare!!.toDouble() + total).toString().toDoubleOrNull()) + " " + currency)
                                            }
                                        }
                                    }
                                    else -> {
                                        requireView().findViewById<LinearLayout>(R.id.toll_in_actual_fare_container).visibility = View.GONE
                                        requireView().findViewById<View>(R.id.divider_toll_in_actual).visibility = View.GONE
                                    }
                                }

                                when {
                                    // The receipt icon is only set while a toll exists. It is
                                    // INVISIBLE when there are no images, so it keeps its space
                                    // and cannot be tapped.
                                    receiptImages!!.isEmpty() -> requireView().findViewById<ImageView>(R.id.showTollReceipt).visibility = View.INVISIBLE
                                    else -> requireView().findViewById<ImageView>(R.id.showTollReceipt).visibility = View.VISIBLE
                                }
                            }
                            else -> {
                                requireView().findViewById<LinearLayout>(R.id.toll_in_actual_fare_container).visibility = View.GONE
                                requireView().findViewById<View>(R.id.divider_toll_in_actual).visibility = View.GONE
                            }
                        }

                        when {
                            // When the minimum fare was adjusted, this row shows totalFare as the
                            // applied minimum.
                            actualFare.minimumFareAdjusted!! -> {
                                requireView().findViewById<LinearLayout>(R.id.minimum_fare_applied_container).visibility = View.VISIBLE
                                requireView().findViewById<View>(R.id.divider_minimum_fare_applied_container).visibility = View.VISIBLE
                                requireView().findViewById<LMGothamRoundedBoldTextView>(R.id.minimum_fare_applied_rate).text = "${LMUtils.roundTwoDecimals(activityContext, actualFare.totalFare?.toDoubleOrNull())} $currency"
                            }
                            else -> {
                                requireView().findViewById<LinearLayout>(R.id.minimum_fare_applied_container).visibility = View.GONE
                                requireView().findViewById<View>(R.id.divider_minimum_fare_applied_container).visibility = View.GONE
                            }
                        }
                    }

                    // Converts estimatedFare with its own toString() and then parses that string
                    // with Gson into an LMTripFare, so the string must be JSON whose fields match
                    // LMTripFare.
                    it.estimatedFare?.let { estimatedFare ->
                        val tempObject = Gson().fromJson(estimatedFare.toString(), LMTripFare::class.java)
                        showEstimatedFare(tempObject, currency)
                    }
                }

                // A null or empty address falls back to the place name, and the same rule is used
                // for drop-off.
                data.pickUp?.let { pickUp ->
                    when {
                        pickUp.address.isNullOrEmpty() -> LMUtils.setValueToView(requireView().findViewById<LMGothamRoundedBookTextView>(R.id.address_pickup), pickUp.name)
                        else -> LMUtils.setValueToView(requireView().findViewById<LMGothamRoundedBookTextView>(R.id.address_pickup), pickUp.address)
                    }
                }

                data.dropOff?.let { dropOff ->
                    when {
                        dropOff.address.isNullOrEmpty() -> LMUtils.setValueToView(requireView().findViewById<LMGothamRoundedBookTextView>(R.id.address_drop_off), dropOff.name)
                        else -> LMUtils.setValueToView(requireView().findViewById<LMGothamRoundedBookTextView>(R.id.address_drop_off), dropOff.address)
                    }
                }

                // A null via list leaves the address table exactly as laid out, with just pick-up
                // and drop-off.
                data.via?.let {
                    // This relies on the layout placing pick-up as child 0 and drop-off as the
                    // last child. The container is rebuilt in order: pick-up, each via stop in list order,
                    // then drop-off.
                    val pickUpView = requireView().findViewById<TableLayout>(R.id.addressContainer).getChildAt(0)
                    // Because only the first and last children are kept, via rows added by an
                    // earlier render are dropped on reload rather than duplicated.
                    val dropOffView = requireView().findViewById<TableLayout>(R.id.addressContainer).let { container -> container.getChildAt(container.childCount - 1) }
                    requireView().findViewById<TableLayout>(R.id.addressContainer).removeAllViews()
                    requireView().findViewById<TableLayout>(R.id.addressContainer).addView(pickUpView)
                    for (via in it) {
                        val viaView = LayoutInflater.from(activityContext).inflate(R.layout.layout_trip_details_via, requireView().findViewById<TableLayout>(R.id.addressContainer), false)
                        // Via stops prefer the name and only fall back to the address when the
                        // name is null, which is the reverse of pick-up and drop-off.
                        via.name?.let { name ->
                            LMUtils.setValueToView(viaView.findViewById<LMGothamRoundedBookTextView>(R.id.address_via), name)
                        } ?: via.address?.let { address ->
                            LMUtils.setValueToView(viaView.findViewById<LMGothamRoundedBookTextView>(R.id.address_via), address)
                        }

                        requireView().findViewById<TableLayout>(R.id.addressContainer).addView(viaView)
                    }
                    requireView().findViewById<TableLayout>(R.id.addressContainer).addView(dropOffView)
                }

                // Called after the actual fare rows, so split amounts can overwrite the fare and
                // payment values set there.
                showSplitFare(data.splitFare)

                // Show map image
                data.tripMapImage?.let {
                    // The map is sized to the full device width at 60% of that width as height.
                    // For example, a 1080 px wide device gets a 648 px tall image, cropped to
                    // fill. Without a map URL the view is hidden.
                    val deviceWidth = LMUtils.getDeviceWidth(activityContext)
                    val width = deviceWidth.toDouble()
                    requireView().findViewById<ImageView>(R.id.tripImage).requestLayout()
                    requireView().findViewById<ImageView>(R.id.tripImage).layoutParams.height = (width * 0.6).toInt()
                    requireView().findViewById<ImageView>(R.id.tripImage).layoutParams.width = deviceWidth
                    requireView().findViewById<ImageView>(R.id.tripImage).scaleType = ImageView.ScaleType.CENTER_CROP

                    Glide.with(activityContext)
                            .load(it)
                            .listener(TripImageListener())
                            .into(requireView().findViewById<ImageView>(R.id.tripImage))
                } ?: run { requireView().findViewById<ImageView>(R.id.tripImage).visibility = View.GONE }

                // Fills the car name and plate. isTaxi 0 hides the taxi badge, and other values
                // leave it at its layout default.
                data.vehicle?.let { vehicle ->
                    LMUtils.setValueToView(requireView().findViewById<LMGothamRoundedMediumTextView>(R.id.car_name), vehicle.name)
                    LMUtils.setValueToView(requireView().findViewById<LMGothamRoundedBoldTextView>(R.id.car_number), vehicle.plateNumber)
                    when (0 == vehicle.isTaxi) {
                        true -> requireView().findViewById<ImageView>(R.id.taxi_image).visibility = View.GONE
                    }
                }

                when {
                    data.vehicleType != null -> LMUtils.setValueToView(requireView().findViewById<LMGothamRoundedBoldTextView>(R.id.car_type), data.vehicleType?.name)
                }

                // With no trip user, the id is empty, which never equals the stored user id, so
                // the rating section is hidden.
                val userId = when {
                    data.tripUser != null -> data.tripUser!!.id!!
                    else -> ""
                }

                // Only the user who booked may rate. A missing rating or a rating of 0 shows the
                // rate prompt, a positive rating shows the filled stars, and any other user sees
                // neither.
                when (LMPreference.getUserId(activityContext).equals(userId)) {
                    true -> {
                        when {
                            data.userReview != null && data.userReview?.rating != null -> {

                                when {
                                    // The rating is truncated to an int first, so a value between
                                    // 0 and 1 counts as unrated and shows the prompt.
                                    data.userReview?.rating!!.toInt() == 0 -> {
                                        requireView().findViewById<LinearLayout>(R.id.userRateLayout).visibility = View.VISIBLE
                                        requireView().findViewById<LinearLayout>(R.id.userRatedLayout).visibility = View.GONE
                                    }
                                    else -> {
                                        requireView().findViewById<LinearLayout>(R.id.userRateLayout).visibility = View.GONE
                                        requireView().findViewById<LinearLayout>(R.id.userRatedLayout).visibility = View.VISIBLE
                                        // Fills whole stars only: 4.6 becomes 4 filled stars out
                                        // of five.
                                        fillRatingStars(data.userReview?.rating!!.toInt())
                                    }
                                }
                            }
                            else -> {
                                requireView().findViewById<LinearLayout>(R.id.userRateLayout).visibility = View.VISIBLE
                                requireView().findViewById<LinearLayout>(R.id.userRatedLayout).visibility = View.GONE
                            }
                        }
                    }
                    else -> {
                        requireView().findViewById<LinearLayout>(R.id.userRateLayout).visibility = View.GONE
                        requireView().findViewById<LinearLayout>(R.id.userRatedLayout).visibility = View.GONE
                    }
                }
            }
            else -> {
                // Cancelled trips fill their own layout and swap it in for the finished one. The
                // tip logic and rating sections are not run for them.
                showCancelledTrip(data)
                requireView().findViewById<LinearLayout>(R.id.cancelledTripLayout).visibility = View.VISIBLE
                requireView().findViewById<LinearLayout>(R.id.finishedTripLayout).visibility = View.GONE
            }
        }

        // Runs for both trip kinds and overrides the earlier rating visibility. Only allowRating
        // true shows the rating text; false or a missing driver hides it entirely.
        when (data.driver?.allowRating) {
            true -> requireView().findViewById<LMGothamRoundedBookTextView>(R.id.driver_rating).visibility = View.VISIBLE
            else -> {
                 requireView().findViewById<LMGothamRoundedBookTextView>(R.id.driver_rating).visibility = View.GONE
            }
        }

        // The header and trip layout are revealed only after every section has been filled.
        requireView().findViewById<RelativeLayout>(R.id.topHeader).visibility = View.VISIBLE
        requireView().findViewById<LinearLayout>(R.id.tripLayout).visibility = View.VISIBLE
    }

    /**
     * Shows the split section only when more than one person shares the fare; one entry, an empty
     * list or null hide it. The header shows the first entry's amount, and the expanded list is
     * rebuilt from scratch on every call.
     */
    private fun showSplitFare(splitFares: List<LMTripDetailsResponse.SplitFareUser>?) {
        when {
            splitFares != null && splitFares.isNotEmpty() -> {
                when {
                    splitFares.size > 1 -> {
                        requireView().findViewById<LinearLayout>(R.id.splitFareLayout).visibility = View.VISIBLE
                        LMUtils.setValueToView(requireView().findViewById<LMGothamRoundedMediumTextView>(R.id.splitFareAmount), LMUtils.roundTwoDecimals(activityContext, splitFares[0].amount) + " " + currency)
                        requireView().findViewById<LinearLayout>(R.id.splitFareLayoutExpand).removeAllViews()
                        for (fare in splitFares) {
                            // Each row is inflated without a parent and then added, so the
                            // fragment builds one name-and-amount row per sharer.
                            val parentView = LayoutInflater.from(activityContext).inflate(R.layout.layout_split_fare_item, null)
                            val person = parentView.findViewById<TextView>(R.id.splitFarePerson)
                            val amount = parentView.findViewById<TextView>(R.id.splitFareAmount)
                            // Builds the display name as first name, a space, then last name. A
                            // null part appears as "null" because plus on a nullable String uses
                            // its string form.
                            LMUtils.setValueToView(person, fare.fName.plus(" ").plus(fare.lName))
                            LMUtils.setValueToView(amount, LMUtils.roundTwoDecimals(activityContext, fare.amount) + " " + currency)
                            requireView().findViewById<LinearLayout>(R.id.splitFareLayoutExpand).addView(parentView)
                            // Each pass overwrites the payment and fare rows, so after the loop
                            // they hold the last entry's amount.
                            LMUtils.setValueToView(requireView().findViewById<LMGothamRoundedMediumTextView>(R.id.payment), LMUtils.roundTwoDecimals(activityContext, fare.amount) + " " + currency)
                            LMUtils.setValueToView(requireView().findViewById<LMGothamRoundedMediumTextView>(R.id.fare), LMUtils.roundTwoDecimals(activityContext, fare.amount) + " " + currency)
                        }
                    }
                    else -> requireView().findViewById<LinearLayout>(R.id.splitFareLayout).visibility = View.GONE
                }
            }
            else -> requireView().findViewById<LinearLayout>(R.id.splitFareLayout).visibility = View.GONE
        }
    }

    /**
     * Fills the initial-quote table from the parsed estimate. A null estimate leaves the table
     * untouched. The duration versus time-in-traffic choice mirrors the actual fare section, but
     * no sum is computed here; the total comes from the server.
     */
    private fun showEstimatedFare(estimatedFare: LMTripFare?, currency: String?) {
        when {
            estimatedFare != null -> {
                // The estimate amount is printed as received, without the two-decimal rounding
                // used elsewhere.
                requireView().findViewById<LMGothamRoundedMediumTextView>(R.id.initial_fare_info).text = "${estimatedFare.amount} $currency"
                requireView().findViewById<LMGothamRoundedMediumTextView>(R.id.initial_start_rate).text = "${LMUtils.roundTwoDecimals(activityContext, estimatedFare.startFare?.toDoubleOrNull())} $currency"

                val estimatedDurationFare = estimatedFare.durationFare
                when {
                    estimatedDurationFare != null -> {
                        val durationFare = estimatedDurationFare.toDouble()
                        val durationRate = estimatedFare.durationRate
                        val waitingTime = estimatedFare.duration
                        when {
                            waitingTime != null -> {
                                // Estimated minutes are truncated the same way as the actual ones,
                                // so "9.9" shows as 9min.
                                val waitingCharge = waitingTime.toDouble().toInt()
                                requireView().findViewById<LMGothamRoundedBookTextView>(R.id.initial_waiting_charge_calc).text = "${waitingCharge}${activityContext.resources.getString(R.string.min)}" + " x " +
                                        "${LMUtils.roundTwoDecimals(activityContext, durationRate?.toDoubleOrNull())} $currency"
                            }
                            else -> {
                                requireView().findViewById<LMGothamRoundedBookTextView>(R.id.initial_waiting_charge_calc).text = "0${activityContext.resources.getString(R.string.min)}" + " x " +
                                        "${LMUtils.roundTwoDecimals(activityContext, durationRate?.toDoubleOrNull())} $currency"
                            }
                        }

                        LMUtils.setValueToView(
                                requireView().findViewById<LMGothamRoundedBookTextView>(R.id.rideDurationEstimate),
                                activityContext.resources.getString(R.string.ride_duration))

                        requireView().findViewById<LMGothamRoundedMediumTextView>(R.id.initial_waiting_charge).text = "${LMUtils.roundTwoDecimals(activityContext, durationFare)} $currency"
                    }
                    else -> {
                        val durationRate = estimatedFare.timeInTrafficRate
                        val timeInTraffic = estimatedFare.timeInTraffic

                        if (timeInTraffic != null) {
                            val waitingTime = timeInTraffic.toDouble().toInt()
                            requireView().findViewById<LMGothamRoundedBookTextView>(R.id.initial_waiting_charge_calc).text = "${waitingTime}${activityContext.resources.getString(R.string.min)}" + " x " + "${LMUtils.roundTwoDecimals(activityContext, durationRate?.toDoubleOrNull())} $currency"
                        } else {
                            requireView().findViewById<LMGothamRoundedBookTextView>(R.id.initial_waiting_charge_calc).text = "0${activityContext.resources.getString(R.string.min)}" + " x " + "${LMUtils.roundTwoDecimals(activityContext, durationRate?.toDoubleOrNull())} $currency"
                        }

                        LMUtils.setValueToView(
                                requireView().findViewById<LMGothamRoundedBookTextView>(R.id.rideDurationEstimate),
                                activityContext.resources.getString(R.string.time_in_traffic))

                        requireView().findViewById<LMGothamRoundedMediumTextView>(R.id.initial_waiting_charge).text = "${LMUtils.roundTwoDecimals(activityContext, estimatedFare.timeInTrafficFare?.toDoubleOrNull())} $currency"
                    }
                }

                requireView().findViewById<LMGothamRoundedBookTextView>(R.id.initial_distance_calc).text = LMUtils.roundTwoDecimals(activityContext, estimatedFare.distance) + activityContext.resources.getString(R.string.km) + " x " +
                        "${LMUtils.roundTwoDecimals(activityContext, estimatedFare.distanceRate?.toDoubleOrNull())} $currency"

                requireView().findViewById<LMGothamRoundedMediumTextView>(R.id.initial_distance_charge).text = "${LMUtils.roundTwoDecimals(activityContext, estimatedFare.distanceFare?.toDoubleOrNull())} $currency"
                // Shows totalEstimatedPrice by default. The minimum-fare branch below overwrites
                // it when that flag is set.
                requireView().findViewById<LMGothamRoundedBoldTextView>(R.id.initial_total_amount).text = "${LMUtils.roundTwoDecimals(activityContext, estimatedFare.totalEstimatedPrice?.toDoubleOrNull())} $currency"

                when {
                    // When the minimum fare applied, the total row shows the calculated fare and
                    // the minimum row shows the final estimate. For example, a calculated 8.00
                    // with an estimate of 10.00 shows 8.00 as the total and 10.00 as the minimum.
                    estimatedFare.minimumFareApplied -> {
                        requireView().findViewById<LMGothamRoundedBoldTextView>(R.id.initial_total_amount).text = "${LMUtils.roundTwoDecimals(activityContext, estimatedFare.initialCalculatedFare?.toDoubleOrNull())} $currency"
                        requireView().findViewById<LMGothamRoundedBoldTextView>(R.id.minimumFareApplied).text = "${LMUtils.roundTwoDecimals(activityContext, estimatedFare.totalEstimatedPrice?.toDoubleOrNull())} $currency"
                        requireView().findViewById<TableRow>(R.id.minimum_fare_applied_divider).visibility = View.VISIBLE
                        requireView().findViewById<TableRow>(R.id.minimum_fare_applied_layout_details).visibility = View.VISIBLE
                    }
                    else -> {
                        requireView().findViewById<TableRow>(R.id.minimum_fare_applied_divider).visibility = View.GONE
                        requireView().findViewById<TableRow>(R.id.minimum_fare_applied_layout_details).visibility = View.GONE
                    }
                }

                // The taxi meter section is shown only when isTaxi is 1.
                when (estimatedFare.isTaxi) {
                    1 -> requireView().findViewById<LinearLayout>(R.id.taxiMeterLayout).visibility = View.VISIBLE
                    else -> {
                        requireView().findViewById<LinearLayout>(R.id.taxiMeterLayout).visibility = View.GONE
                    }
                }
            }
        }
    }

    /**
     * Decides the tip row state. Within 16 minutes of the booking time, for a card payment (type
     * 2) with no tip yet, the row is offered at 0.00 and a ten-second timer keeps re-checking.
     * Otherwise an existing tip is shown locked, or the row is hidden, and the timer is stopped
     * either way.
     */
    private fun manageTipLayout(data: LMTripDetailsResponse.Data, currentTime: String?) {
        // Both times are formatted to minute precision before the difference is taken. For
        // example, booking 10:00 and now 10:15 gives 15, which is still below 16, while 10:16
        // gives 16 and closes the window.
        val elapsedMinutes = LMUtils.totalElapsedMinutes(LMUtils.getDate(activityContext, data.bookingTime, "yyyy-MM-dd kk:mm:ss", "dd MMM yyyy kk:mm"), currentTime).toInt()
        data.fare?.let {
            it.actualFare?.let { actualFare ->
                when {
                    (elapsedMinutes < 16) -> {
                        // Cash or unknown payment types skip the offer even inside the window and
                        // fall through to the locked-or-hidden logic.
                        if (data.payment?.type != null && 2 == data.payment?.type) {
                            when {
                                (actualFare.initialTipAmount?.toDouble() ?: 0.0) <= 0 -> {
                                    requireView().findViewById<RelativeLayout>(R.id.tipLayout).visibility = View.VISIBLE
                                    requireView().findViewById<LMGothamRoundedBoldTextView>(R.id.tip).text = LMUtils.roundTwoDecimals(activityContext, "0".toDoubleOrNull()) + " " + currency

                                    // The null check keeps one timer at a time, so repeated loads
                                    // or ticks in the window do not start a second one.
                                    when (timer == null) {
                                        true -> {
                                            // Long.MAX_VALUE keeps the timer running indefinitely;
                                            // it stops only when a later check cancels it.
                                            timer = ManageTipLayoutTimer(Long.MAX_VALUE, 10000L, this, data)
                                            timer?.start()
                                        }
                                    }
                                    // Returning here skips the cancel-and-hide block below, which
                                    // would otherwise stop the timer just started.
                                    return
                                }
                                else -> {}
                            }
                        }
                    }
                    else -> {}
                }

                when {
                    (actualFare.initialTipAmount?.toDouble() ?: 0.0) > 0 -> {
                        // A paid tip stops polling and shows the amount in a row that can no
                        // longer be tapped.
                        timer?.cancel()
                        timer = null
                        requireView().findViewById<RelativeLayout>(R.id.tipLayout).visibility = View.VISIBLE
                        // Disabling clicks is what prevents onClick from opening the tip dialog
                        // again once a tip exists.
                        requireView().findViewById<RelativeLayout>(R.id.tipLayout).isClickable = false
                        requireView().findViewById<LMGothamRoundedBoldTextView>(R.id.tip).text = "" + LMUtils.roundTwoDecimals(activityContext, actualFare.initialTipAmount?.toDoubleOrNull()) + " " + currency
                    }
                    else -> {
                        // Outside the window with no tip, the row disappears and the timer stops,
                        // which also ends polling started earlier.
                        timer?.cancel()
                        timer = null
                        requireView().findViewById<RelativeLayout>(R.id.tipLayout).visibility = View.GONE
                    }
                }
            }
        }
    }

    /**
     * Fills the cancelled-trip layout: date, time and pick-up, then the charge breakdown for the
     * cancellation slug, then the payment row. It also stores cancelType, which onClick uses to
     * pick the expandable panel.
     */
    private fun showCancelledTrip(data: LMTripDetailsResponse.Data) {
        LMUtils.setValueToView(requireView().findViewById<LMGothamRoundedMediumTextView>(R.id.cancelledTripDate),
                LMUtils.getDate(activityContext, data.bookingTime, "yyyy-MM-dd kk:mm:ss", "dd MMM yyyy"))
        LMUtils.setValueToView(requireView().findViewById<LMGothamRoundedMediumTextView>(R.id.cancelledTripTime),
                LMUtils.getDate(activityContext, data.bookingTime, "yyyy-MM-dd kk:mm:ss", "kk:mm"))

        // Same rule as the finished trip: an empty address falls back to the place name.
        data.pickUp?.let { pickUp ->
            when (pickUp.address.isNullOrEmpty()) {
                true -> LMUtils.setValueToView(requireView().findViewById<LMGothamRoundedBookTextView>(R.id.cancelledTripAddressPickup), pickUp.name)
                else -> LMUtils.setValueToView(requireView().findViewById<LMGothamRoundedBookTextView>(R.id.cancelledTripAddressPickup), pickUp.address)
            }
        }

        // Without cancellation fare data, only the header fields and the payment row are filled.
        data.cancelFare?.let { cancelFare ->
            cancelType = cancelFare.cancelTypeSlug
            LMUtils.setValueToView(requireView().findViewById<LMGothamRoundedMediumTextView>(R.id.cancellationCharge),
                    LMUtils.roundTwoDecimals(activityContext, cancelFare.finalFare!!.toDouble()) + " " + currency)
            LMUtils.setValueToView(requireView().findViewById<LMGothamRoundedMediumTextView>(R.id.cancelledTripFare),
                    LMUtils.roundTwoDecimals(activityContext, cancelFare.finalFare!!.toDouble()) + " " + currency)

            when {
                // A zero charge hides the details and returns from the whole method, because
                // return inside this inline let exits showCancelledTrip, so the payment row below
                // is not filled either.
                0.0 == cancelFare.finalFare!!.toDouble() -> {
                    requireView().findViewById<LinearLayout>(R.id.tripDetailsLayout).visibility = View.GONE
                    return
                }
            }

            // The two rider cancellation slugs share the minimum fare and time charge rows; each
            // slug then adjusts its own rows below.
            if ("CancelBeforeArrival" == cancelFare.cancelTypeSlug ||
                    "CancelAfterArrival" == cancelFare.cancelTypeSlug) {
                requireView().findViewById<LMGothamRoundedMediumTextView>(R.id.minimum_fare_cancel_trip)
                        .text = "${LMUtils.roundTwoDecimals(activityContext, cancelFare.minFare?.toDoubleOrNull())} $currency"

                when {
                    // A zero charged time hides the time row; otherwise it shows the raw time
                    // value, not truncated, times the time rate, plus the time fare.
                    0.0 == cancelFare.time!!.toDouble() -> requireView().findViewById<LinearLayout>(R.id.timeChargedLayout).visibility = View.GONE
                    else -> {
                        val timeRate = cancelFare.timeRate

                        requireView().findViewById<LMGothamRoundedBookTextView>(R.id.time_charged_min)
                                .text = "${cancelFare.time}${activityContext.resources.getString(R.string.min)}" + " x  " +
                                "${LMUtils.roundTwoDecimals(activityContext, timeRate?.toDoubleOrNull())} $currency"

                        requireView().findViewById<LMGothamRoundedMediumTextView>(R.id.time_charged_min_fare)
                                .text = "${LMUtils.roundTwoDecimals(activityContext, cancelFare.timeFare?.toDoubleOrNull())} $currency"

                        requireView().findViewById<LinearLayout>(R.id.timeChargedLayout).visibility = View.VISIBLE
                    }
                }

                // Cancelled before arrival
                when {
                    "CancelBeforeArrival" == cancelFare.cancelTypeSlug -> {
                        // Before arrival, the reduced-minimum row is always hidden. If the charge
                        // was reduced to the minimum time charge, finalFare shows in the
                        // applied-charge row and the minimum fare container is hidden; otherwise
                        // the applied-charge layout is hidden.
                        requireView().findViewById<LinearLayout>(R.id.reducedMinimumFareLayout).visibility = View.GONE
                        when {
                            // reducedToMininumTimeCharge is force-unwrapped in each slug branch,
                            // so the server must always send it with these slugs.
                            cancelFare.reducedToMininumTimeCharge!! -> {
                                requireView().findViewById<LMGothamRoundedMediumTextView>(R.id.minimum_fare_applied_cancell_charge)
                                        .text = "${LMUtils.roundTwoDecimals(activityContext, cancelFare.finalFare?.toDoubleOrNull())} $currency"

                                requireView().findViewById<RelativeLayout>(R.id.min_fare_container).visibility = View.GONE
                            }
                            else -> requireView().findViewById<LinearLayout>(R.id.minimum_fare_applied_layout).visibility = View.GONE
                        }
                    }
                }

                // Cancelled after arrival
                when {
                    "CancelAfterArrival" == cancelFare.cancelTypeSlug -> {
                        // After arrival the minimum fare is written again, and both
                        // minimum-applied rows are hidden before the reduced-charge choice.
                        requireView().findViewById<LMGothamRoundedMediumTextView>(R.id.minimum_fare_cancel_trip)
                                .text = "${LMUtils.roundTwoDecimals(activityContext, cancelFare.minFare?.toDoubleOrNull())} $currency"

                        requireView().findViewById<RelativeLayout>(R.id.min_fare_applied_container).visibility = View.GONE
                        requireView().findViewById<LinearLayout>(R.id.minimum_fare_applied_layout).visibility = View.GONE

                        when {
                            // If reduced, finalFare shows as the reduced minimum charge; otherwise
                            // that row is hidden.
                            cancelFare.reducedToMininumTimeCharge!! -> {
                                requireView().findViewById<LMGothamRoundedMediumTextView>(R.id.reduced_to_minimum_charge)
                                        .text = "${LMUtils.roundTwoDecimals(activityContext, cancelFare.finalFare!!.toDouble())} $currency"
                            }
                            else -> requireView().findViewById<LinearLayout>(R.id.reducedMinimumFareLayout).visibility = View.GONE
                        }
                    }
                }
            }

            // Driver cancellations fill the driver panel instead: the reduced charge when that
            // flag is set, otherwise the reduced row is hidden, plus the minimum fare and
            // additional charge.
            if ("DriverCancelled" == cancelFare.cancelTypeSlug) {
                when {
                    cancelFare.reducedToMininumTimeCharge!! -> {
                        requireView().findViewById<LMGothamRoundedMediumTextView>(R.id.reduced_to_minimum_charge_driver)
                                .text = "${LMUtils.roundTwoDecimals(activityContext, cancelFare.finalFare!!.toDouble())} $currency"
                    }
                    else -> requireView().findViewById<LinearLayout>(R.id.reducedMinimumFareLayoutDriver).visibility = View.GONE
                }

                requireView().findViewById<LMGothamRoundedMediumTextView>(R.id.minimum_fare_driver_cancel)
                        .text = "${LMUtils.roundTwoDecimals(activityContext, cancelFare.minFare?.toDoubleOrNull())} $currency"

                requireView().findViewById<LMGothamRoundedMediumTextView>(R.id.additional_charge_driver_cancel)
                        .text = "${LMUtils.roundTwoDecimals(activityContext, cancelFare.additionalCharge?.toDoubleOrNull())} $currency"
            }
        }

        when {
            // Payment is written to both the rider and driver cancellation variants so either
            // panel shows it; a null payment leaves both unchanged.
            data.payment != null -> {
                when {
                    2 == data.payment?.type -> {
                        data.payment?.details?.let {
                            requireView().findViewById<LMGothamRoundedMediumTextView>(R.id.cancelledTripPaymentType).text = it.cardSummary
                            // Card type 2 shows the summary and variant icon in both copies, and
                            // paymentMethod is asserted non-null for each icon.
                            requireView().findViewById<LMGothamRoundedMediumTextView>(R.id.cancelledTripPaymentType_driver_cancel_divider).text = it.cardSummary
                            LMUtils.setCardVariantImage(requireView().findViewById<ImageView>(R.id.cancelledTripPaymentTypeCard), it.paymentMethod!!)
                            LMUtils.setCardVariantImage(requireView().findViewById<ImageView>(R.id.cancelledTripPaymentTypeCard_driver_cancel_divider), it.paymentMethod!!)
                        }
                    }
                    else -> {
                        requireView().findViewById<LMGothamRoundedMediumTextView>(R.id.cancelledTripPaymentType).text = resources.getString(R.string.cash)
                        requireView().findViewById<LMGothamRoundedMediumTextView>(R.id.cancelledTripPaymentType_driver_cancel_divider).text = resources.getString(R.string.cash)
                    }
                }
            }
        }
    }
}
