/*
 * Shows the driver of a trip so the user can report a problem with the ride, by phoning or
 * emailing the driver or closing the screen. Both the driver and the trip come from intent extras
 * read before the layout is inflated. showDriverDetails then writes the driver's name, phone and
 * proof number into the views. A single onClick routes each button press to its action.
 */
package com.torratec.lymouser.activity.issues

import android.os.Bundle
import android.view.View
import com.torratec.lymouser.R
import com.torratec.lymouser.activity.LMBaseActivity
import com.torratec.lymouser.api.response.trip.LMTripDetailsResponse
import com.torratec.lymouser.models.DriverDetails
import com.torratec.lymouser.utils.LMPreference
import com.torratec.lymouser.utils.LMUtils
import kotlinx.android.synthetic.main.activity_issue_with_ride.*

class LMIssueWithRideActivity : LMBaseActivity(), View.OnClickListener {

    // Stays null if the DRIVER_DATA extra is missing or not a DriverDetails, which silently
    // disables calling.
    private var driver: DriverDetails? = null
    private var trip: LMTripDetailsResponse.Data? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        readIntentExtras()
        LMUtils.changeStatusBarColor(window, LMUtils.getColor(activityContext, R.color.green))
        // Inflation must happen before showDriverDetails, since the synthetic views it uses exist
        // only after this call.
        setContentView(R.layout.activity_issue_with_ride)
        showDriverDetails()
        setClickListeners()
    }

    private fun readIntentExtras() {
        driver = intent.getSerializableExtra("DRIVER_DATA") as? DriverDetails
        // The trip is only read when building the email body and may stay null.
        trip = intent.getSerializableExtra("TRIP_DATA") as? LMTripDetailsResponse.Data
    }

    private fun showDriverDetails() {
        driver?.let {
            LMUtils.setValueToView(accountName, activityContext.resources.getString(R.string.driver_account) + it.name)
            // Phone number and proof number share one line, formatted the same way as in the call
            // dialog below.
            LMUtils.setValueToView(proofNo, "${activityContext.resources.getString(R.string.tel)}${driver?.mobileVoiceCountryCode}${driver?.mobileVoice} - ${activityContext.resources.getString(R.string.no_prof)}${driver?.vtcNumber}")
            LMUtils.setValueToView(callDriver, activityContext.resources.getString(R.string.call) + " " + it.name)
            LMUtils.setValueToView(emailDRiver, activityContext.resources.getString(R.string.email) + " " + it.name)
        }
    }

    private fun setClickListeners() {
        findViewById<View>(R.id.close).setOnClickListener(this)
        findViewById<View>(R.id.callDriver).setOnClickListener(this)
        findViewById<View>(R.id.emailDRiver).setOnClickListener(this)

    }

    override fun onClick(v: View?) {
        // Clicks with a null view or an unlisted id fall through without effect.
        when (v?.id) {
            R.id.close -> finish()
            R.id.callDriver -> callDriver()
            R.id.emailDRiver -> sendMail()
        }
    }

    private fun callDriver() {
        driver?.let {
            // The mobile code stored for the current user decides whether the call starts
            // immediately, matched without regard to case.
            val mobileCode = LMPreference.getMobileCode(activityContext)
            // Users with a +41 mobile code call directly; everyone else sees the info dialog first
            if (mobileCode != null && mobileCode.equals("+41", true)) {
                LMUtils.callUser(activityContext, "${it.mobileVoiceCountryCode}${it.mobileVoice}")
            } else {
                showCallDialog()
            }
        }
    }

    private fun showCallDialog() {
        val msg = activityContext.resources.getString(R.string.message_from_independent_driver) + driver?.name
        // The dialog is requested in call mode and then filled with the same driver account and
        // proof text as the main screen.
        val addDialog = LMUtils.dialogSMSCall(this, activityContext.resources.getString(R.string.message_call_info), resources.getString(R.string.okay), msg, isCall = true)
        addDialog.findViewById<View>(R.id.proofNumberHeader)?.visibility = View.VISIBLE
        LMUtils.setValueToView(addDialog.findViewById(R.id.accountName), activityContext.resources.getString(R.string.driver_account) + driver?.name)
        LMUtils.setValueToView(addDialog.findViewById(R.id.proofNo), "${activityContext.resources.getString(R.string.tel)}${driver?.mobileVoiceCountryCode}${driver?.mobileVoice}" + " - " + activityContext.resources.getString(R.string.no_prof) + driver?.vtcNumber)
        // The dialog is closed first, then the driver's number is dialled if a driver is still
        // present.
        addDialog.findViewById<View>(R.id.okayButton).setOnClickListener {
            addDialog.dismiss()
            driver?.let {
                LMUtils.callUser(activityContext, "${it.mobileVoiceCountryCode}${it.mobileVoice}")
            }
        }
    }


    private fun sendMail() {
        // Same mail helper as the invoice screen, only with the ride-issue subject.
        LMUtils.sendMail(activityContext, driver?.email, activityContext.resources.getString(R.string.issue_with_my_ride), LMUtils.getEmailBody(trip, activityContext))
    }
}
