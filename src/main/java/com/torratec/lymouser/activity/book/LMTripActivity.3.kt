package com.torratec.lymouser.activity.book

import android.app.Dialog
import android.graphics.Point
import android.os.CountDownTimer
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import com.google.android.gms.maps.model.LatLng
import com.google.gson.Gson
import com.torratec.lymouser.R
import com.torratec.lymouser.activity.LMBaseActivity
import com.torratec.lymouser.adapter.booking.LMBookingRouteAdapter
import com.torratec.lymouser.api.LMRetrofitClient
import com.torratec.lymouser.api.request.node.LMUserOnlineRequest
import com.torratec.lymouser.api.response.LMBaseResponse
import com.torratec.lymouser.firebase.LMFireBaseManager
import com.torratec.lymouser.firebase.listeners.LMJourneyFireBaseListener
import com.torratec.lymouser.map.LMBookRequestingMap
import com.torratec.lymouser.models.DriverDetails
import com.torratec.lymouser.models.LMChangeDestinationRequestDetails
import com.torratec.lymouser.models.LMCost
import com.torratec.lymouser.models.LMGroup
import com.torratec.lymouser.models.LMLocation
import com.torratec.lymouser.models.LMRouteInfo
import com.torratec.lymouser.utils.LMPingManager
import com.torratec.lymouser.utils.LMPreference
import com.torratec.lymouser.utils.LMUserOnline
import com.torratec.lymouser.utils.LMUtils
import com.torratec.lymouser.views.font.gotham.LMGothamRoundedMediumTextView
import java.math.BigDecimal
import java.math.RoundingMode
import java.util.ArrayList
import kotlin.math.ceil
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

// Trip screen: destination changes, route drawing, driver cancellation,
// calling the driver and the pick-up ETA display.
class LMTripActivity : LMBaseActivity(), View.OnClickListener, LMBookRequestingMap.InitMapDataListner,
        LMJourneyFireBaseListener.FirbaseUpdateListner, Runnable, LMUserOnline, LMPingManager.PingUpdate{

    @kotlin.jvm.JvmField
    var bookRequestingMap: LMBookRequestingMap? = null
    @kotlin.jvm.JvmField
    var routeInfo: LMRouteInfo? = null
    @kotlin.jvm.JvmField
    var locationAdapter: LMBookingRouteAdapter? = null
    @kotlin.jvm.JvmField
    var driverDetails: DriverDetails? = null
    @kotlin.jvm.JvmField
    var countDownTimer: CountDownTimer? = null
    @kotlin.jvm.JvmField
    var currentLocation: LMLocation? = null
    @kotlin.jvm.JvmField
    var dialog: Dialog? = null
    @kotlin.jvm.JvmField
    var etaPickUpLatLng: LatLng? = null
    @kotlin.jvm.JvmField
    var finishRequested: Boolean = false
    @kotlin.jvm.JvmField
    var etaSent: Boolean = false
    @kotlin.jvm.JvmField
    var locationList = ArrayList<LMLocation>()
    @kotlin.jvm.JvmField
    var isResumed: Boolean = false
    @kotlin.jvm.JvmField
    var currentTripStatus: Int? = null
    @kotlin.jvm.JvmField
    var isFirstLoad: Boolean = false
    @kotlin.jvm.JvmField
    var isInitialized: Boolean = false

    fun callOnlineApi(locationDetails: LMRouteInfo?) {
        val lmUserDetailsRequest = LMUserOnlineRequest()
        lmUserDetailsRequest.id = LMPreference.getUserId(this)
        val lmNodeInterface = LMRetrofitClient.createNodeClient(this)
        lmNodeInterface.makeUserOnline(lmUserDetailsRequest).enqueue(object : Callback<LMBaseResponse> {
            override fun onResponse(call: Call<LMBaseResponse>, response: Response<LMBaseResponse>) {
                val lmBaseResponse = response.body()
                if (lmBaseResponse != null) {
                    // Only 10000 writes the location details and only 30000 logs out. Other codes,
                    // an empty body and network failures are ignored.
                    when (lmBaseResponse.statusCode) {
                        10000 -> {
                            // With no route info the user is still marked online, but nothing is
                            // written to Firebase.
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

    override fun changedDestination(changedDestinationRequestDetails: LMChangeDestinationRequestDetails) {
        // Statuses 1 and 2 go to the request and change handlers, and 3 closes the dialog and
        // resets. Any other status is ignored.
        when (changedDestinationRequestDetails.status) {
            1 -> {
                handleDestinationChangeRequest(changedDestinationRequestDetails)
            }
            2 -> {
                handleDestinationChange(changedDestinationRequestDetails)
            }
            3 -> {
                dismissDialogAndReset()
            }
        }
    }

    override fun currentTripStatus(currentTripStatus: Int) {
        this.currentTripStatus = currentTripStatus
    }

    public fun handleTripAccepted(eta: String?) {
        // Views and the adapter are updated, so the whole body runs on the UI thread.
        runOnUiThread {
            if (eta != null) {
                // A value of "0" is shown as "--" in the header, the list and the pick-up marker
                // rather than as a number.
                if ("0".equals(eta, true)) {
                    LMUtils.setSpannableToView(findViewById<LMGothamRoundedMediumTextView>(R.id.eta), LMUtils.getFormattedAmount("--", activityContext.resources.getString(R.string.min)))
                    // The ETA is stored on the last entry of locationList. An empty list throws
                    // IndexOutOfBoundsException here.
                    locationList[locationList.size - 1].eta = "--"
                    locationAdapter!!.setLocationList(locationList)
                    updatePickUpMarker("--")
                } else {
                    val roundEta = LMUtils.roundTwoDecimals(activityContext, eta.toDouble())
                    // BigDecimal accepts only '.' as the decimal separator. A comma from
                    // locale-dependent formatting would make the constructor throw
                    // NumberFormatException.
                    val data = roundEta.replace(",", ".")
                    val decimalEta = BigDecimal(data)
                    // The value is divided by 60 and rounded up to whole units. BigDecimal.divide
                    // keeps the scale of the dividend, so "125.00" / 60 gives 2.08, and ceil makes
                    // that 3. "60.30" / 60 gives 1.005, which HALF_EVEN rounds to 1.00, so the
                    // result stays 1.
                    var intEta = ceil(decimalEta.divide(BigDecimal("60.00"), RoundingMode.HALF_EVEN).toDouble()).toInt()
                    // A positive ETA below one unit still shows as 1, never 0.
                    if (intEta < 1) {
                        intEta = 1
                    }
                    // The "mins" string is used only above 9. Values 1 to 9 use "min".
                    if (intEta > 9) {
                        LMUtils.setSpannableToView(findViewById<LMGothamRoundedMediumTextView>(R.id.eta), LMUtils.getFormattedAmount(intEta.toString(), activityContext.resources.getString(R.string.mins)))
                    } else {
                        LMUtils.setSpannableToView(findViewById<LMGothamRoundedMediumTextView>(R.id.eta), LMUtils.getFormattedAmount(intEta.toString(), activityContext.resources.getString(R.string.min)))
                    }
                    locationList[locationList.size - 1].eta = "" + intEta
                    locationAdapter!!.setLocationList(locationList)
                    updatePickUpMarker("" + intEta)
                    // Track the pick-up ETA only once
                    if (!etaSent) {
                        etaSent = true
                        trackEtaEvent(intEta.toString(), "eta_pick_up")
                    }
                    // isInitialized and isFirstLoad flip against each other. The map zooms to
                    // pick-up once when the ETA drops to 2 or less, and once when it rises above 2
                    // again, not on every update. While both are false, neither branch zooms.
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

    override fun drawRoute(routeInfo: LMRouteInfo?, isDriverEta: Boolean, tripStatus: Int, driverLocation: LMLocation?) {
        // Each route draw adds one to the stored Google API call count.
        LMPreference.setGoogleApiCount(activityContext, LMPreference.getGoogleApiCount(activityContext) + 1)

        currentTripStatus = tripStatus
        // The previous polyline is cleared first so the new route is not drawn over the old one.
        bookRequestingMap!!.clearPolyLine()
        bookRequestingMap!!.zoomToCurrentLocationNonPoly(routeInfo, isDriverEta, driverLocation)
    }

    override fun driverCancel(lmCost: LMCost?, currentTripId: String?) {
        // The timer is stopped before any dialog is built so it cannot fire behind the
        // cancellation.
        countDownTimer?.cancel()
        countDownTimer = null
        // The dialog == null check keeps a second cancellation from stacking another dialog.
        // isResumed keeps the dialog from being shown while the screen is not in the foreground.
        if (lmCost != null && dialog == null && isResumed) {
            dialog = Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
            dialog?.requestWindowFeature(Window.FEATURE_NO_TITLE)

            // A fare of "0" leads to the rating dialog instead of the cancellation-fee dialog.
            if ("0".equals(lmCost.fare, true)) {
                showCancelTripRateDialog(currentTripId)
            } else {
                dialog?.setContentView(R.layout.dialog_driver_cancel)
                dialog?.window?.setBackgroundDrawableResource(R.color.green_transparent)
                dialog?.setCancelable(false)

                // The dialog window is sized to the full display width and height.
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
                val group = Gson().fromJson(LMPreference.getActiveAccount(this), LMGroup::class.java)
                if (group != null) {
                    // Payment mode 1 shows the fare in the cash layout with email and cancel
                    // actions. Any other mode shows the fare with the stored card summary and card
                    // type.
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
                        if (prefPaymentMethod != null) {
                            LMUtils.setValueToView(dialog?.findViewById(R.id.last4), prefPaymentMethod.responseData!!.cardSummary)
                            LMUtils.setCardVariantImage(dialog?.findViewById<ImageView>(R.id.cardType)!!, prefPaymentMethod.responseData!!.paymentMethodVariant!!)
                        }
                    }
                }
                // The okay listener is attached even when no active account could be parsed.
                dialog!!.findViewById<View>(R.id.dialogOkay).setOnClickListener(OkayClickListener(group, lmCost, this, currentTripId))
            }
        }
    }

    fun callDriver() {
        if (driverDetails != null) {
            val mobileCode = LMPreference.getMobileCode(activityContext)
            // For "+41" the masked number is dialled directly. Any other or missing code shows the
            // contact dialog instead.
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

    override fun finishActivity(isKillApp: Boolean) {
        // finishRequested makes repeated finish callbacks start requestDidStart only once.
        if (!finishRequested) {
            finishRequested = true
            requestDidStart(color = R.color.green)
        }
    }
}
