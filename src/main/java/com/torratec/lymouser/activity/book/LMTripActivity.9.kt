package com.torratec.lymouser.activity.book

import android.app.Dialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.graphics.Point
import android.os.CountDownTimer
import android.os.Handler
import android.os.SystemClock
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.maps.model.LatLng
import com.google.gson.Gson
import com.torratec.lymouser.R
import com.torratec.lymouser.activity.LMBaseActivity
import com.torratec.lymouser.adapter.payment.LMPaymentListAdapter
import com.torratec.lymouser.api.response.payment.LMCardListResponse
import com.torratec.lymouser.app.LMApplication
import com.torratec.lymouser.firebase.LMFireBaseManager
import com.torratec.lymouser.firebase.listeners.LMJourneyFireBaseListener
import com.torratec.lymouser.map.LMBookRequestingMap
import com.torratec.lymouser.models.DriverDetails
import com.torratec.lymouser.models.LMChangeDestinationRequestDetails
import com.torratec.lymouser.models.LMLocation
import com.torratec.lymouser.models.LMPaymentData
import com.torratec.lymouser.models.LMRouteInfo
import com.torratec.lymouser.utils.LMPingManager
import com.torratec.lymouser.utils.LMUserOnline
import com.torratec.lymouser.utils.LMUtils
import com.torratec.lymouser.utils.LMVerticalSpaceItemDecoration
import com.torratec.lymouser.views.font.gotham.LMGothamRoundedMediumTextView

class LMTripActivity : LMBaseActivity(), View.OnClickListener,
        LMBookRequestingMap.InitMapDataListner, LMJourneyFireBaseListener.FirbaseUpdateListner,
        Runnable, LMUserOnline, LMPingManager.PingUpdate {

    private var tripId: String? = null

    private var driverDetails: DriverDetails? = null

    /**
     * Stays 0 until the ETA countdown runs out, then holds the uptime clock reading from that
     * moment.
     */
    private var etaFinishedAtMillis: Long = 0

    private var countDownTimer: CountDownTimer? = null
    /**
     * Set by the first destination change, so later changes skip the analytics event.
     */
    private var destinationChangeSent = false

    private var locationList = ArrayList<LMLocation>()
    private val handler = Handler()

    /**
     * Gates the extra-waiting and payment-pending dialogs; while false they are skipped, not
     * queued.
     */
    private var isResumed: Boolean = false

    /**
     * Tapping the chat notification opens the chat screen.
     */
    inner class ChatNotificationOnClickReceiver : BroadcastReceiver() {

        override fun onReceive(context: Context, intent: Intent) {
            openChatScreen()
        }
    }


    /**
     * Sets the label once before the timer starts, e.g. 125,000 ms shows 2 mins and 5 sec.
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

        // Ticks every 1000 ms until millis has elapsed, then onFinish runs.
        countDownTimer = object : CountDownTimer(millis, 1000) {

            override fun onTick(millisUntilFinished: Long) {

                // Seconds and minutes both wrap at 60, e.g. 125,000 ms left gives 2 and 5.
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

                // The uptime clock does not advance during deep sleep.
                etaFinishedAtMillis = SystemClock.uptimeMillis()

                // Shows nothing unless the activity is resumed; the label changes above still
                // apply.
                showExtraWaitingChargeDialog(waitingCharge, currency)


                startTimer()
            }

        }

        countDownTimer?.start()
    }

    private fun showExtraWaitingChargeDialog(waitingCharge: Double?, currency: String?) {
        // When the activity is not resumed, the notice is dropped entirely.
        if (isResumed) {
            val dialog = Dialog(activityContext, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
            dialog.setContentView(R.layout.dialog_ok)

            dialog.window!!.setBackgroundDrawableResource(R.color.green_transparent)
            val display = (activityContext.getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay
            val size = Point()
            display.getSize(size)
            // The dialog window is sized to the full display.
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

            // Kotlin string templates print the text null for a missing driverDetails or field.
            LMUtils.setValueToView(dialog.findViewById<View>(R.id.driver_name),
                "${activityContext.resources.getString(R.string.driver_account)}${driverDetails?.fName} ${driverDetails?.lName}")

            LMUtils.setValueToView(dialog.findViewById<View>(R.id.proof_name),
                "${activityContext.resources.getString(R.string.tel)} ${driverDetails?.mobile} - " +
                    "${activityContext.resources.getString(R.string.no_prof)}${driverDetails?.proofNumber}")


            // dialog_ok must hold a view with this id, because tvTitle is used without a null
            // check.
            val tvTitle = dialog.findViewById<TextView>(com.facebook.R.id.title)
            tvTitle.visibility = View.VISIBLE

            LMUtils.setValueToView(tvTitle,
                "${activityContext.resources.getString(R.string.message_from_independent_driver)}" +
                    "${driverDetails?.fName} ${driverDetails?.lName}")

            val waitingChargeString =
                activityContext.resources.getString(R.string.extra_waiting_charge_message)

            // String.replace swaps every ## in the resource for the rounded charge and the
            // currency; a null currency prints as null.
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

    private fun showArrivedDialog(estimate: LMRouteInfo.Estimate) {

        val driverName = "${activityContext.resources.getString(R.string.message_from_independent_driver)}" +
            "${driverDetails?.fName} ${driverDetails?.lName}"

        val arrivedMessageString =
            activityContext.resources.getString(R.string.arrived_message)


        // Every ## is replaced with the estimate's rounded waiting charge and its currency.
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

            // Unlike the other dialogs, this lookup has no safe call, so dialog_payment_pending
            // must contain proofNumberHeader.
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

            // A null card list leaves paymentDatasList empty.
            if (cards != null) {
                for (i in cards.indices) {

                    val paymentData = LMPaymentData()


                    paymentData.setCard(cards[i].responseData)
                    paymentData.setPaymentMethodId(cards[i].id)


                    paymentDatasList.add(paymentData)

                }
            }


            var paymentListAdapter: LMPaymentListAdapter? = null
            // The adapter is only attached when there is at least one card; otherwise the accept
            // button does nothing.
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
                            if (selectedPaymentData != null) {
                                // The dialog closes before the payment call, so a failed payment
                                // no longer shows this dialog.
                                dialog.dismiss()
                                // A selected entry must carry a payment method id; the !! throws
                                // if it is null.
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
                        dialog.dismiss()

                        // Cancelling returns to the requesting state, and tells Firebase only when
                        // a tripId is known.
                        requestDidStart(bkgroundColor = R.color.green_transparent)
                        tripId?.let {
                            LMFireBaseManager.userCancelAcceptance(it)
                        }
                    }
                })
        }
    }

    private fun handleDestinationChange(details: LMChangeDestinationRequestDetails) {
        // Gson yields null for null or empty JSON; in that case, or without a drop-off, nothing
        // changes.
        val info = Gson().fromJson(details.newRouteInfo, LMRouteInfo::class.java) ?: return
        val dropOff = info.dropOff ?: return

        // The requesting state is shown before the drop-off and route are replaced.
        requestDidStart()
        // Only the first destination change is reported to analytics
        if (!destinationChangeSent) {
            destinationChangeSent = true
            // Throws if the application instance or its map is null.
            val map = LMApplication.getInstance()?.map!!
            map["tripId"] = tripId?:""
            // Prefers the drop-off address, then its name, then an empty string.
            map["dropOff"] = info.dropOff?.address ?: (info.dropOff?.name ?: "")
            LMApplication.getInstance()?.trackUxCamEvents("destination_changed", map)
        }
        // Open dialogs are closed first, then the new drop-off is applied, and the route is
        // refreshed from it.
        dismissDialog()
        changeDropOff(dropOff)
        updateRoute()
    }

    private fun resetTripState() {

    }

    override fun findEtaDropOff(latlng: LatLng?) {

    }

    override fun setTripStatus(tripStatus: Int?) {

    }

    private fun clearPendingDialogs() {

    }

    override fun onBackPressed() {

    }
}
