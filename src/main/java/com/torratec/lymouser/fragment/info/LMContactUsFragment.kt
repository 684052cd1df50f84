/*
 * Collects a free-text support message and posts it to the server, tied to the trip and issue type
 * passed in the fragment arguments when they are present. onCreate copies both arguments into
 * fields. onViewCreated wires the submit button, so a tap runs validateAndSubmit and then
 * submitMessage. submitMessage builds the request, wraps the asynchronous call in
 * requestDidStart/requestDidFinish, and uses the response status code to choose between leaving
 * the screen, logging out or showing an error. The host must be an LMContainerActivity, because
 * setHeader and the success and logout branches cast activityContext to it.
 */
package com.torratec.lymouser.fragment.info

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.torratec.lymouser.R
import com.torratec.lymouser.activity.LMContainerActivity
import com.torratec.lymouser.api.LMRetrofitClient
import com.torratec.lymouser.api.request.LMTripRequest
import com.torratec.lymouser.api.response.LMBaseResponse
import com.torratec.lymouser.api.response.trip.LMTripResponse
import com.torratec.lymouser.app.LMApplication
import com.torratec.lymouser.fragment.LMBaseFragment
import com.torratec.lymouser.models.LMIssueTypeModel
import com.torratec.lymouser.utils.LMPreference
import com.torratec.lymouser.utils.LMUtils
import com.torratec.lymouser.views.font.gotham.LMGothamRoundedBookEditText
import com.torratec.lymouser.views.font.gotham.LMGothamRoundedMediumTextView
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Class for displaying Contact Us Screen
 */
class LMContactUsFragment : LMBaseFragment(), View.OnClickListener {

    /**
     * Read from "ISSUE_DATA" and null when that argument is absent. Its id becomes the request's
     * issueType and also decides whether a successful submit finishes the activity or only pops
     * this fragment.
     */
    private var issueData: LMIssueTypeModel? = null
    /**
     * Read from "TRIP_DATA". When it is null, the request is sent without a tripId.
     */
    var trip: LMTripResponse.Trip? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val bundle = arguments

        if (bundle != null) {
            // Each key is read twice: once to test for null and once to cast. The cast throws
            // ClassCastException if a different Serializable type was stored under the key.
            if (bundle.getSerializable("ISSUE_DATA") != null)
                issueData = bundle.getSerializable("ISSUE_DATA") as LMIssueTypeModel

            if (bundle.getSerializable("TRIP_DATA") != null)
                trip = bundle.getSerializable("TRIP_DATA") as LMTripResponse.Trip
        }
    }


    private fun trackScreen() {
        // The safe call skips screen tagging when getInstance returns null.
        LMApplication.getInstance()?.tagScreenName("Contact Us")
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_contact_us, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        trackScreen()
        bindSubmitButton()
    }


    fun setHeader() {
        (activityContext as LMContainerActivity).setHeaderName(activityContext.resources.getString(R.string.contact_us))
    }


    override fun onDestroyView() {
        super.onDestroyView()
    }

    private fun bindSubmitButton() {
        // requireView throws IllegalStateException outside the view lifecycle, so this only runs
        // from onViewCreated onward.
        val submitButton = requireView().findViewById<LMGothamRoundedMediumTextView>(R.id.submit)
        submitButton.setOnClickListener(this)
    }

    private fun validateAndSubmit() {

        //Validate message box value
        val msgBox = requireView().findViewById<LMGothamRoundedBookEditText>(R.id.message_box)

        val message = LMUtils.getValueFromView(msgBox)
        // Only a null result from getValueFromView blocks the request. Any non-null value is
        // submitted.
        if (message == null) {
            showToast(activityContext.resources.getString(R.string.validation_message), 4)
            return
        }

        submitMessage()
    }

    private fun submitMessage() {
        val tripRequest = LMTripRequest()
        tripRequest.sessionId = LMPreference.getSessionId(activityContext)


        // The message box is read again here instead of being passed in from validateAndSubmit.
        val msgBox = requireView().findViewById<LMGothamRoundedBookEditText>(R.id.message_box)
        tripRequest.message = LMUtils.getValueFromView(msgBox)
        if (trip != null)
            // The !! is needed because a mutable property cannot be smart-cast after the null
            // check.
            tripRequest.tripId = trip!!.id
        if (issueData != null)
            tripRequest.issueType = issueData!!.id


        // Each callback below calls requestDidFinish, so every start is matched whether the call
        // succeeds or fails.
        requestDidStart()

        LMRetrofitClient.create(activityContext).postIssue(tripRequest).enqueue(object : Callback<LMBaseResponse> {
            override fun onResponse(call: Call<LMBaseResponse>, response: Response<LMBaseResponse>) {
                requestDidFinish()

                // Retrofit returns a null body for non-2xx responses, and those fall through to
                // the generic error_api_message toast.
                val baseResponse = response.body()
                if (null != baseResponse) {
                    when {
                        (baseResponse.statusCode != null && 10000 == baseResponse.statusCode) -> {
                            // The !! throws if the server sends status 10000 without a message.
                            showToast(baseResponse.message!!, 2)
                            // Issue type 5 closes the whole screen instead of going back one step
                            if (5 == issueData?.id)
                                (activityContext as LMContainerActivity).finishActivity()
                            else
                                (activityContext as LMContainerActivity).popFragment()
                        }
                        (baseResponse.statusCode != null && 30000 == baseResponse.statusCode) -> {
                            // A status code of 30000 shows the server message and then logs the
                            // user out instead of leaving the screen.
                            showToast(baseResponse.message!!, 1)
                            (activityContext as LMContainerActivity).logout()
                        }
                        else -> showToast(baseResponse.message!!, 1)
                    }
                } else {
                    showToast(activityContext.resources.getString(R.string.error_api_message), 1)
                }
            }

            override fun onFailure(call: Call<LMBaseResponse>, t: Throwable) {
                requestDidFinish()
                // onFailure covers transport and conversion errors. No screen change happens, so
                // the user can submit again.
                showToast(t.localizedMessage, 1)
            }
        })
    }

    override fun onClick(view: View) {
        val id = view.id
        // Only the submit button is registered with this listener, so every other id is ignored.
        if (id == R.id.submit) {
            validateAndSubmit()
        }
    }
}
