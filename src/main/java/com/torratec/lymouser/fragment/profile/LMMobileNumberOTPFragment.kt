/*
 * Runs the screen where the user enters the one-time code sent to a new mobile number and confirms
 * the change. onCreate reads the country code, number and an OTP response from the arguments.
 * onViewCreated starts a 59-second countdown in the otp_message text and wires the submit button.
 * When the countdown ends, showResendLink replaces the text with a tappable resend link, and
 * tapping it calls resendOtp; after two taps, the next countdown end hides the link instead.
 * submitOtp sends the code through updateMobile. The countdown, the lifecycle callbacks and
 * showResendLink all share the subscription field.
 */
package com.torratec.lymouser.fragment.profile

import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.FragmentManager

import com.torratec.lymouser.R
import com.torratec.lymouser.activity.LMBaseActivity
import com.torratec.lymouser.activity.LMContainerActivity
import com.torratec.lymouser.api.LMRetrofitClient
import com.torratec.lymouser.api.request.LMChangePhoneNumberRequest
import com.torratec.lymouser.api.request.LMOTPRequest
import com.torratec.lymouser.api.response.LMBaseResponse
import com.torratec.lymouser.api.response.LMOTPResponse
import com.torratec.lymouser.app.LMConstants
import com.torratec.lymouser.fragment.LMBaseFragment
import com.torratec.lymouser.utils.LMPreference
import com.torratec.lymouser.utils.LMUtils
import com.torratec.lymouser.views.OtpView
import com.torratec.lymouser.views.font.gotham.LMGothamRoundedMediumTextView

import java.util.concurrent.TimeUnit

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

import rx.Observable
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers
import rx.functions.Action1
import rx.schedulers.Schedulers

class LMMobileNumberOTPFragment : LMBaseFragment(), View.OnClickListener {

    /**
     * Reused by every submitOtp call: its fields are overwritten before each request and read back
     * in the callback to save the new number.
     */
    internal var otpRequest: LMOTPRequest? = LMOTPRequest()
    private var mobileCountryCode: String? = null
    private var mobileNumber: String? = null
    private var otpResponse: LMOTPResponse? = null
    /**
     * Raised on each tap of the resend link; showResendLink compares it with 2.
     */
    private var resendCount = 0
    /**
     * The running countdown; null until startCountdown first runs.
     */
    private var subscription: Subscription? = null
    /**
     * Set only when onStop cancels a live countdown, so onStart restarts the timer only if it was
     * still running, not after it reached zero.
     */
    private var countdownStopped = false

    fun resendOtp() {
        // Empties the digits already typed before a new code is requested.
        view!!.findViewById<OtpView>(R.id.otp_view).clearOtp()
        val request = LMChangePhoneNumberRequest()
        // Country code and number are joined with no separator, e.g. "+1" and "5551234" give
        // "+15551234".
        request.newmobile = mobileCountryCode + mobileNumber
        request.sessionId = LMPreference.getSessionId(activityContext)
        // Paired with requestDidFinish in both callbacks so the busy state always ends.
        requestDidStart()
        val call = LMRetrofitClient.create(activityContext).changeMobile(request)
        call.enqueue(object : Callback<LMOTPResponse> {
            override fun onResponse(call: Call<LMOTPResponse>?, response: Response<LMOTPResponse>?) {
                requestDidFinish()
                // A null body skips every branch, so no toast appears.
                val otpResponse = response!!.body()
                if (otpResponse != null) {
                    when (otpResponse.statusCode) {
                        10000 -> {
                            showToast(activityContext.resources.getString(R.string.oops), otpResponse.message, 2)
                            // The fragment's view may be gone when the callback runs; if it is
                            // null, the keyboard and countdown are skipped.
                            val otpView = view?.findViewById<OtpView>(R.id.otp_view)
                            if (otpView != null) {
                                // Posting defers showKeyBoard until the view's message queue runs.
                                otpView.post { otpView.showKeyBoard() }
                                startCountdown()
                            }
                        }
                        // Status 30000 logs out through the container activity, then shows the
                        // message.
                        30000 -> {
                            (activityContext as LMContainerActivity).logout()
                            showToast(activityContext.resources.getString(R.string.oops), otpResponse.message, 1)
                        }
                        else -> showToast(activityContext.resources.getString(R.string.oops), otpResponse.message, 1)
                    }
                }
            }

            override fun onFailure(call: Call<LMOTPResponse>?, t: Throwable?) {
                requestDidFinish()
                showToast(activityContext!!.resources.getString(R.string.oops), t!!.localizedMessage, 1)
            }
        })
    }

    fun setHeader() {
        (activityContext as LMContainerActivity).setHeaderName(activityContext.resources.getString(R.string.change_mobile_number))
    }

    fun setSubmitListener() {
        view!!.findViewById<LMGothamRoundedMediumTextView>(R.id.submit_otp).setOnClickListener(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Arguments must be set; a missing bundle throws here.
        mobileCountryCode = arguments!!.getString("MOBILE_CODE")
        mobileNumber = arguments!!.getString("MOBILE_NUMBER")
        // The cast to a non-null type throws if the key is absent.
        otpResponse = arguments!!.getSerializable("lmotpResponse") as LMOTPResponse
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_otp_change_number, container, false)
    }

    /**
     * Cancels the countdown first. From the second tap onward (resendCount >= 2), the line is
     * hidden and no link is built.
     */
    fun showResendLink() {
        subscription?.unsubscribe()
        if (resendCount >= 2) {
            view!!.findViewById<LMGothamRoundedMediumTextView>(R.id.otp_message).visibility = View.INVISIBLE
            return
        }
        view!!.findViewById<LMGothamRoundedMediumTextView>(R.id.otp_message).visibility = View.VISIBLE
        val resend = resources.getString(R.string.resend_code)
        val content = SpannableStringBuilder(resend)
        val clickableSpan = object : ClickableSpan() {
            override fun onClick(widget: View) {
                resendOtp()
                // Counted after the request starts: first tap gives 1 and the link returns when
                // the next countdown ends; second tap gives 2 and the next countdown end hides it.
                resendCount++
            }

            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                ds.color = LMUtils.getColor(activityContext, R.color.medium_blue)
            }
        }
        // The styled range is the tail of resend_code, as long as resend_code_alone. For example,
        // lengths 20 and 6 give characters 14 to 20. resend_code must end with that text. If
        // resend_code_alone were longer, the start would be negative and setSpan would throw.
        content.setSpan(clickableSpan,
                resend.length - getString(R.string.resend_code_alone).length,
                resend.length,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        content.setSpan(StyleSpan(Typeface.BOLD),
                resend.length - getString(R.string.resend_code_alone).length,
                resend.length,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        content.setSpan(RelativeSizeSpan(1.2f),
                resend.length - getString(R.string.resend_code_alone).length,
                resend.length,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        view!!.findViewById<LMGothamRoundedMediumTextView>(R.id.otp_message).text = content
        // Without LinkMovementMethod, the ClickableSpan would not receive taps.
        view!!.findViewById<LMGothamRoundedMediumTextView>(R.id.otp_message).movementMethod = LinkMovementMethod.getInstance()
        // Hides the background that would otherwise flash when the link is pressed.
        view!!.findViewById<LMGothamRoundedMediumTextView>(R.id.otp_message).highlightColor = Color.TRANSPARENT
    }

    /**
     * Cancels any live subscription first, so only one timer writes to otp_message.
     */
    fun startCountdown() {
        if (subscription != null) {
            if (!subscription!!.isUnsubscribed) {
                subscription!!.unsubscribe()
            }
        }
        // The label is followed by " 00:59". The three spans cover from the label's length to the
        // end, so only the time is colored, bold and enlarged.
        var otpText = resources.getString(R.string.otp_code_expires_in) + " 00:59"
        val content = SpannableStringBuilder(otpText)
        content.setSpan(ForegroundColorSpan(LMUtils.getColor(activityContext, R.color.medium_blue)),
                resources.getString(R.string.otp_code_expires_in).length,
                otpText.length,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        content.setSpan(StyleSpan(Typeface.BOLD),
                resources.getString(R.string.otp_code_expires_in).length,
                otpText.length,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        content.setSpan(RelativeSizeSpan(1.2f),
                resources.getString(R.string.otp_code_expires_in).length,
                otpText.length,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        view!!.findViewById<LMGothamRoundedMediumTextView>(R.id.otp_message).text = content
        // Counts down from 59 seconds, then offers to resend the code
        subscription = Observable.interval(1, TimeUnit.SECONDS)
                .observeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Action1<Long> {
                    override fun call(t: Long?) {
                        // interval emits 0, 1, 2 and so on, once a second. t=0 gives 59 ("
                        // 00:59"), t=50 gives 9 (" 00:09" via the zero-padding branch), and t=59
                        // gives 0, which switches to the resend link.
                        val value = (59 - t!!).toInt()
                        if (value == 0) {
                            showResendLink()
                            // Stops the interval so the emission after t=59 never runs.
                            subscription!!.unsubscribe()
                        } else {
                            otpText = " 00:" + value
                            if (value < 10) {
                                otpText = " 00:0" + value
                            }
                            // Replaces only the text after the label, keeping the label itself.
                            content.replace(resources.getString(R.string.otp_code_expires_in).length, content.length, otpText)
                            view!!.findViewById<LMGothamRoundedMediumTextView>(R.id.otp_message).text = content
                        }
                    }
                })
    }

    fun submitOtp() {
        val otp = view!!.findViewById<OtpView>(R.id.otp_view).getOtp()
        // Codes shorter than 6 characters get a toast and send no request.
        if (otp.length < 6) {
            showToast(resources.getString(R.string.oops),
                    resources.getString(R.string.please_enter_otp),
                    4)
            return
        }
        // All four fields are refreshed on every submit, so a retry uses the current session and
        // code.
        otpRequest!!.sessionId = LMPreference.getSessionId(activityContext)
        otpRequest!!.otp = otp
        otpRequest!!.mobileCountryCode = mobileCountryCode
        otpRequest!!.mobileExceptCode = mobileNumber
        requestDidStart()
        val lmAPIService = LMRetrofitClient.create(activityContext)
        val call = lmAPIService.updateMobile(otpRequest!!)
        call.enqueue(object : Callback<LMBaseResponse> {
            override fun onResponse(call: Call<LMBaseResponse>, response: Response<LMBaseResponse>) {
                requestDidFinish()
                val otpResponse = response.body()
                if (otpResponse != null) {
                    if (10000 == otpResponse.statusCode) {
                        showToast(otpResponse.message!!, 2)
                        // This flag, the mobile code, the actual number and the joined user mobile
                        // are stored only on status 10000.
                        LMConstants.PROFILE_UPDATED = true
                        LMPreference.setMobileCode(activityContext, otpRequest!!.mobileCountryCode!!)
                        LMPreference.setActualNumber(activityContext, otpRequest!!.mobileExceptCode!!)
                        // Stored in the same joined form that resendOtp sends as newmobile.
                        LMPreference.setUserMobile(activityContext, otpRequest!!.mobileCountryCode + otpRequest!!.mobileExceptCode)
                        val fragmentManager = activityContext.supportFragmentManager
                        // Pops only when the back stack has entries, removing the three named
                        // entries and everything above each.
                        if (fragmentManager.backStackEntryCount > 0) {
                            fragmentManager.popBackStack("changeMobile", FragmentManager.POP_BACK_STACK_INCLUSIVE)
                            fragmentManager.popBackStack("mobileOTO", FragmentManager.POP_BACK_STACK_INCLUSIVE)
                            fragmentManager.popBackStack("changeMobileConfirm", FragmentManager.POP_BACK_STACK_INCLUSIVE)
                            // After the pops, the fragment tagged "LMEditProfileFragment" is
                            // checked by type. An LMEditProfileFragment has its number refreshed.
                            // An LMChangeNumberConfirmFragment finishes the activity.
                            val profileFragment = fragmentManager.findFragmentByTag("LMEditProfileFragment")
                            if (profileFragment is LMEditProfileFragment) profileFragment.updateMobileNumber()
                            if (profileFragment is LMChangeNumberConfirmFragment) activityContext.finish()
                        }
                    } else if (30000 == otpResponse.statusCode) {
                        // Here the toast is shown before logout, and the activity is cast to
                        // LMBaseActivity.
                        showToast(otpResponse.message!!, 1)
                        (activityContext as LMBaseActivity).logout()
                    } else {
                        showToast(otpResponse.message!!, 1)
                    }
                }
            }

            // Network or conversion failures end the busy state and show the throwable's message.
            override fun onFailure(call: Call<LMBaseResponse>, t: Throwable) {
                requestDidFinish()
                showToast(t.localizedMessage, 1)
            }
        })

    }

    internal fun init() {
        startCountdown()
        // The submit button is enabled and made fully opaque only when OtpView reports a complete
        // entry.
        view!!.findViewById<OtpView>(R.id.otp_view).setOtpReadComplete(object : OtpView.OTPReadComplete {
            override fun onComplete() {
                view!!.findViewById<LMGothamRoundedMediumTextView>(R.id.submit_otp).isEnabled = true
                view!!.findViewById<LMGothamRoundedMediumTextView>(R.id.submit_otp).alpha = 1f
            }
        })
    }

    override fun onClick(v: View) {
        if (v.id == R.id.submit_otp) {
            submitOtp()
        }
    }

    /**
     * init and setSubmitListener dereference view!!, which is available from this callback onward.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        init()
        setSubmitListener()
        initHook()
    }

    fun initHook() {

    }

    /**
     * Cancels the countdown so its callbacks no longer touch the destroyed fragment's view.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (subscription != null) {
            if (!subscription!!.isUnsubscribed) {
                subscription!!.unsubscribe()
            }
        }
    }

    /**
     * A restart begins again at 59 seconds; the time left when the screen was hidden is not kept.
     */
    override fun onStart() {
        super.onStart()
        if (countdownStopped) {
            countdownStopped = false
            startCountdown()
        }
    }

    /**
     * Stops the timer while the screen is hidden; onStart starts it again on return.
     */
    override fun onStop() {
        if (subscription != null) {
            if (!subscription!!.isUnsubscribed) {
                countdownStopped = true
                subscription!!.unsubscribe()
            }
        }
        super.onStop()
    }
}
