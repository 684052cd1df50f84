/*
 * Lets the user ask for a trip receipt by email. The screen shows the driver's name, phone and
 * proof number, and prefills an editable email field with the driver's email. onCreate loads the
 * serialized TRIP_DATA extra, inflates the layout, fills the views and registers one click handler
 * for the back and request buttons. sendReceiptRequest sends the field's address and the trip id
 * through an asynchronous Retrofit call, then shows a toast chosen by the statusCode in the
 * response body.
 */
package com.torratec.lymouser.activity.issues

import android.os.Bundle
import android.view.View

import com.torratec.lymouser.R
import com.torratec.lymouser.activity.LMBaseActivity
import com.torratec.lymouser.activity.LMContainerActivity
import com.torratec.lymouser.api.LMRetrofitClient
import com.torratec.lymouser.api.request.LMTripRequest
import com.torratec.lymouser.api.response.LMBaseResponse
import com.torratec.lymouser.api.response.trip.LMTripDetailsResponse
import com.torratec.lymouser.utils.LMUtils
import com.torratec.lymouser.views.font.gotham.LMGothamRoundedBoldTextView
import com.torratec.lymouser.views.font.gotham.LMGothamRoundedMediumEditText
import com.torratec.lymouser.views.font.gotham.LMGothamRoundedMediumTextView

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class LMNeedReceiptActivity : LMBaseActivity(), View.OnClickListener {
    private var tripData: LMTripDetailsResponse.Data? = null

    /**
     * THIS IS USED TO LOAD TRIP DATA FROM INTENT EXTRA
     */
    fun loadTripData() {
        // Casting to a nullable type turns a missing extra into null, but an extra of another type
        // throws ClassCastException.
        tripData = intent.getSerializableExtra("TRIP_DATA") as LMTripDetailsResponse.Data?
    }

    /**
     * THIS IS USED TO POPULATE DRIVER INFO IN VARIOUS VIEWS
     */
    fun populateDriverInfo() {
        tripData?.let {
            // Needs both trip data and its driver; if either is missing, the views keep their
            // layout defaults.
            if (tripData?.driver != null) {
                val driver = tripData?.driver!!

                LMUtils.setValueToView(findViewById<LMGothamRoundedBoldTextView>(R.id.accountName), activityContext.resources.getString(R.string.driver_account) + driver.name)
                LMUtils.setValueToView(
                    findViewById<LMGothamRoundedMediumTextView>(R.id.proofNo),
                    activityContext.resources.getString(R.string.tel) + driver.mobileVoiceCountryCode + driver.mobileVoice + " - " +
                            activityContext.resources.getString(R.string.no_prof) + driver.vtcNumber
                )
                // Only prefills the field. The text the user leaves there is what
                // sendReceiptRequest sends.
                LMUtils.setValueToView(findViewById<LMGothamRoundedMediumEditText>(R.id.emailAddress), driver.email)
            }
        }
    }

    fun sendReceiptRequest() {
        val request = LMTripRequest()
        // Read when the button is tapped, so any edits are included; tripId is null if no trip
        // data was loaded.
        request.emailId = LMUtils.getValueFromView(findViewById<LMGothamRoundedMediumEditText>(R.id.emailAddress))
        request.tripId = tripData?.id
        // Each callback path calls requestDidFinish first, so the loading state started here is
        // always closed.
        requestDidStart(color = R.color.green)
        LMRetrofitClient.createNodeClient(activityContext).sendTripReceipt(request).enqueue(object : Callback<LMBaseResponse> {
            override fun onFailure(call: Call<LMBaseResponse>, t: Throwable) {
                requestDidFinish()
                showToast(t.localizedMessage, 1)
            }

            override fun onResponse(call: Call<LMBaseResponse>, response: Response<LMBaseResponse>) {
                requestDidFinish()
                // body() is null for non-success HTTP responses or empty bodies, and that case
                // falls through to the generic error toast.
                val baseResponse = response.body()
                if (baseResponse != null) {
                    when (baseResponse.statusCode) {
                        // Shows the message and then calls logout(); when message is null neither
                        // happens.
                        30000 -> {
                            if (baseResponse.message != null) {
                                showToast(baseResponse.message!!, 1)
                                logout()
                            }
                        }
                        // Shows the toast with 2 as its second argument, while 20000 uses 1. Codes
                        // not listed here show nothing at all.
                        10000 ->
                            if (baseResponse.message != null) {
                                showToast(baseResponse.message!!, 2)
                            }
                        20000 ->
                            if (baseResponse.message != null) {
                                showToast(baseResponse.message!!, 1)
                            }
                    }
                } else {
                    showToast(activityContext.resources.getString(R.string.error_api_message), 1)
                }
            }
        })
    }

    fun setClickListeners() {
        findViewById<View>(R.id.ivBack).setOnClickListener(this)
        findViewById<View>(R.id.needReceipt).setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.ivBack -> finish()

            R.id.needReceipt -> sendReceiptRequest()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        loadTripData()
        LMUtils.changeStatusBarColor(window, LMUtils.getColor(activityContext, R.color.green))
        // The layout is inflated before populateDriverInfo and setClickListeners, because both
        // look up views by id.
        setContentView(R.layout.activity_need_reciept)
        populateDriverInfo()
        setClickListeners()
    }
}
