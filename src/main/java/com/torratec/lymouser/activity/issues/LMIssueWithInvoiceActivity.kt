/*
 * Shows the driver of a finished trip and lets the user close the screen, phone the driver or
 * email them about an invoice. onCreate reads the driver and trip from intent extras before
 * inflating the layout, so both fields are set by the time showDriverDetails fills the views. The
 * three buttons all route through one onClick dispatcher. Calling does nothing when the driver
 * extra is missing.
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
import kotlinx.android.synthetic.main.activity_issue_with_invoice.*

class LMIssueWithInvoiceActivity : LMBaseActivity(), View.OnClickListener {

    // Null when the extra is absent or holds another type; every use checks for that.
    private var driver: DriverDetails? = null
    private var trip: LMTripDetailsResponse.Data? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        readIntentExtras()
        LMUtils.changeStatusBarColor(window, LMUtils.getColor(activityContext, R.color.green))
        // The synthetic view properties used by showDriverDetails resolve only after this call, so
        // that step must come after it.
        setContentView(R.layout.activity_issue_with_invoice)
        showDriverDetails()
        setClickListeners()
    }

    private fun readIntentExtras() {
        // The as? cast yields null instead of throwing when the extra is missing or has the wrong
        // type.
        driver = intent.getSerializableExtra("DRIVER_DATA") as? DriverDetails
        trip = intent.getSerializableExtra("TRIP_DATA") as? LMTripDetailsResponse.Data
    }

    private fun showDriverDetails() {
        driver?.let {
            LMUtils.setValueToView(accountName, activityContext.resources.getString(R.string.driver_account) + it.name)
            // Country code and number run together with no separator, then " - " and the proof
            // label with the VTC number, e.g. "+41" and "791234567" give "+41791234567 - " before
            // the proof part.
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
        // A null view matches no branch, so the click is ignored.
        when (v?.id) {
            R.id.close -> finish()
            R.id.callDriver -> callDriver()
            R.id.emailDRiver -> sendMail()
        }
    }

    private fun callDriver() {
        driver?.let {
            // This is the user's own stored mobile code, not the driver's, and the comparison
            // below ignores case.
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
        // The dialog's proof header is optional in its layout, hence the safe call before making
        // it visible.
        val addDialog = LMUtils.dialogSMSCall(this, activityContext.resources.getString(R.string.message_call_info), resources.getString(R.string.okay), msg, isCall = true)
        addDialog.findViewById<View>(R.id.proofNumberHeader)?.visibility = View.VISIBLE
        LMUtils.setValueToView(addDialog.findViewById(R.id.accountName), activityContext.resources.getString(R.string.driver_account) + driver?.name)
        LMUtils.setValueToView(addDialog.findViewById(R.id.proofNo), "${activityContext.resources.getString(R.string.tel)}${driver?.mobileVoiceCountryCode}${driver?.mobileVoice}" + " - " + activityContext.resources.getString(R.string.no_prof) + driver?.vtcNumber)
        // The driver is checked again here because this listener runs later, when the Okay button
        // is pressed.
        addDialog.findViewById<View>(R.id.okayButton).setOnClickListener {
            addDialog.dismiss()
            driver?.let {
                LMUtils.callUser(activityContext, "${it.mobileVoiceCountryCode}${it.mobileVoice}")
            }
        }
    }


    private fun sendMail() {
        // The recipient may be null when no driver was passed, and the body is built from the
        // trip, which may also be null.
        LMUtils.sendMail(activityContext, driver?.email, activityContext.resources.getString(R.string.issue_with_my_invoice), LMUtils.getEmailBody(trip, activityContext))
    }
}
