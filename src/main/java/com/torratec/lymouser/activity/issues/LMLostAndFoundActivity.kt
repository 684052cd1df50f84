/*
 * Shows a driver's name, phone and proof number as the lost-and-found contact, and lets the user
 * go back, call or email that driver. onCreate reads the serialized DRIVER_DATA and TRIP_DATA
 * extras into two nullable fields before inflating the layout, then fills the views and wires one
 * shared click handler. Every later step reads those two fields. Calling dials straight away only
 * when the stored mobile code is +41; any other code opens a dialog that repeats the driver's
 * details and dials from its own button.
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
import com.torratec.lymouser.views.font.gotham.LMGothamRoundedBoldTextView
import com.torratec.lymouser.views.font.gotham.LMGothamRoundedMediumTextView

class LMLostAndFoundActivity : LMBaseActivity(), View.OnClickListener {
    /**
     * Stays null when the extra is missing or not a DriverDetails; populateViews and callDriver
     * then do nothing.
     */
    private var driverDetails: DriverDetails? = null
    private var tripData: LMTripDetailsResponse.Data? = null

    fun callDriver() {
        driverDetails?.let {
            // Read from LMPreference on every tap rather than cached, so the branch follows the
            // currently stored code.
            val mobileCode = LMPreference.getMobileCode(activityContext)
            // +41 users call the driver directly, everyone else sees the info dialog first
            if (mobileCode != null && mobileCode.equals("+41", true)) {
                // The dialled string is the country code followed directly by the local number,
                // with no separator.
                LMUtils.callUser(activityContext, driverDetails?.mobileVoiceCountryCode + driverDetails?.mobileVoice)
            } else {
                showIndependentDriverDialog()
            }
        }
    }

    /**
     * THIS IS USED TO GET EXTRA VALUES
     */
    fun loadExtras() {
        // The safe casts leave a field null instead of throwing when an extra is absent or of
        // another type.
        driverDetails = intent.getSerializableExtra("DRIVER_DATA") as? DriverDetails
        tripData = intent.getSerializableExtra("TRIP_DATA") as? LMTripDetailsResponse.Data
    }

    /**
     * THIS IS USED TO POPULATE VIEWS
     */
    fun populateViews() {
        // Must run after setContentView so these ids resolve in the inflated layout; with no
        // driver details the views keep their layout text.
        driverDetails?.let { details ->
            LMUtils.setValueToView(findViewById<LMGothamRoundedBoldTextView>(R.id.accountName), activityContext.resources.getString(R.string.driver_account) + details.name)
            // Builds one line in the order tel label, country code, number, " - ", proof label,
            // vtcNumber; the dialog's tvContact uses the same order.
            LMUtils.setValueToView(
                findViewById<LMGothamRoundedMediumTextView>(R.id.proofNo),
                activityContext.resources.getString(R.string.tel) + details.mobileVoiceCountryCode + details.mobileVoice + " - " +
                        activityContext.resources.getString(R.string.no_prof) + details.vtcNumber
            )
            LMUtils.setValueToView(findViewById<LMGothamRoundedMediumTextView>(R.id.callDriver), activityContext.resources.getString(R.string.call) + " " + details.name)
            LMUtils.setValueToView(findViewById<LMGothamRoundedMediumTextView>(R.id.emailDRiver), activityContext.resources.getString(R.string.email) + " " + details.name)
        }
    }

    /**
     * THIS IS USED TO SET CLICK LISTENERS
     */
    fun setClickListeners() {
        // All three views share this activity's onClick, which switches on the view id.
        findViewById<View>(R.id.ivBack).setOnClickListener(this)
        findViewById<View>(R.id.callDriver).setOnClickListener(this)
        findViewById<View>(R.id.emailDRiver).setOnClickListener(this)
    }

    fun showIndependentDriverDialog() {
        val messageFormat = activityContext.resources.getString(R.string.message_from_independent_driver) + driverDetails?.name
        // The dialog comes from LMUtils.dialogSMSCall; proofNumberHeader is looked up with a safe
        // call and is skipped if absent, while tvNameDriver, tvContact and callContact are used
        // without one.
        val dialog = LMUtils.dialogSMSCall(this,
            activityContext.resources.getString(R.string.message_call_info),
            resources.getString(R.string.okay),
            messageFormat,
            null,
            true)
        dialog.findViewById<View?>(R.id.proofNumberHeader)?.visibility = View.VISIBLE
        LMUtils.setValueToView(dialog.findViewById<View>(R.id.tvNameDriver), activityContext.resources.getString(R.string.driver_account) + driverDetails?.name)
        LMUtils.setValueToView(
            dialog.findViewById<View>(R.id.tvContact),
            activityContext.resources.getString(R.string.tel) + driverDetails?.mobileVoiceCountryCode + driverDetails?.mobileVoice + " - " +
                    (activityContext.resources.getString(R.string.no_prof) + driverDetails?.vtcNumber)
        )
        dialog.findViewById<View>(R.id.callContact).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // The dialog is dismissed first, and the call is placed only if driver details are
                // present.
                dialog.dismiss()
                driverDetails?.let {
                    LMUtils.callUser(activityContext, driverDetails?.mobileVoiceCountryCode + driverDetails?.mobileVoice)
                }
            }
        })
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.ivBack -> finish()

            R.id.callDriver -> callDriver()

            // The recipient is null when no driver data arrived, and the body is built from the
            // trip data, which may also be null.
            R.id.emailDRiver -> LMUtils.sendMail(
                activityContext, driverDetails?.email,
                activityContext.resources.getString(R.string.lost_and_found),
                LMUtils.getEmailBody(tripData, activityContext)
            )
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Extras are loaded before the layout and views, because populateViews reads
        // driverDetails.
        loadExtras()
        LMUtils.changeStatusBarColor(window, LMUtils.getColor(activityContext, R.color.green))
        setContentView(R.layout.activity_lost_and_found)
        populateViews()
        setClickListeners()
    }
}
