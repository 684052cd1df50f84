/*
 * Runs the one-time-code step of sign-up. It reads the earlier code-request response from the
 * intent, shows a countdown, lets the user resend the code, and submits the entered code for
 * validation. The mobile number in that response is reused by both resendOtp and verifyOtp. When
 * the countdown ends, showResendLink swaps it for a clickable link, and a successful resend starts
 * the countdown again. A validated code either leads to registration or, when the reply carries
 * status 1 and a user, signs in to Firebase with the user's custom token, stores the profile and
 * opens the home screen.
 */
package com.torratec.lymouser.activity.registration

import android.content.Intent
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
import android.view.View
import android.widget.ImageView

import com.google.firebase.auth.FirebaseAuth
import com.torratec.lymouser.R
import com.torratec.lymouser.activity.LMBaseActivity
import com.torratec.lymouser.activity.home.LMHomeActivity
import com.torratec.lymouser.api.LMRetrofitClient
import com.torratec.lymouser.api.request.LMOTPRequest
import com.torratec.lymouser.api.response.LMOTPResponse
import com.torratec.lymouser.app.LMApplication
import com.torratec.lymouser.models.LMUserData
import com.torratec.lymouser.utils.LMLog
import com.torratec.lymouser.utils.LMPreference
import com.torratec.lymouser.utils.LMUserAuthPreference
import com.torratec.lymouser.utils.LMUtils
import com.torratec.lymouser.views.OtpView
import com.torratec.lymouser.views.font.gotham.LMGothamRoundedBookTextView
import com.torratec.lymouser.views.font.gotham.LMGothamRoundedMediumTextView

import java.util.concurrent.TimeUnit

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

import rx.Observable
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

/**
 * Clicks on the next button arrive through onClick. The progress shown by requestDidStart is
 * closed by requestDidFinish on each callback path that completes a request.
 */
class LMEnterOtpActivity : LMBaseActivity(), View.OnClickListener {
    /**
     * Built once in initViews and refilled on every verifyOtp call; resendOtp builds its own local
     * request instead.
     */
    private var otpRequest: LMOTPRequest? = null
    /**
     * Read from the "OTP_RESPONSE" intent extra. The non-null cast throws if the extra is missing,
     * and its data.mobile is the number sent on both resend and verify.
     */
    private var otpResponse: LMOTPResponse? = null
    /**
     * Holds the single running countdown, so it can be cancelled before a new one starts and in
     * onDestroy.
     */
    private var timerSubscription: Subscription? = null
    /**
     * Increased each time the resend link is tapped; showResendLink hides the message once this
     * reaches 2.
     */
    private var resendCount: Int = 0
    private var firebaseAuth: FirebaseAuth? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_lm_enter_otp)
        initViews()
        setClickListeners()
    }

    /**
     * Called by initViews right after otpResponse is read from the intent; it has no body here.
     */
    fun afterIntentRead() {

    }

    fun initViews() {
        LMApplication.instance?.tagScreenName("OTP")
        LMUserAuthPreference.saveApiToken(activityContext, "YOUR_API_TOKEN")
        LMPreference.setVehicleTypes(activityContext, null)
        firebaseAuth = FirebaseAuth.getInstance()
        otpRequest = LMOTPRequest()
        otpResponse = intent.getSerializableExtra("OTP_RESPONSE") as LMOTPResponse
        afterIntentRead()
        LMUtils.setBottomIndicator(this, 2)
        val backButton = findViewById<ImageView>(R.id.header_back)
        backButton.visibility = android.view.View.INVISIBLE
        val textStep1 = findViewById<LMGothamRoundedMediumTextView>(R.id.header_text)
        textStep1.text = resources.getString(R.string.account_sign_up)
        val textNext = findViewById<LMGothamRoundedMediumTextView>(R.id.step_next)
        // Next is usable from the start; verifyOtp itself rejects codes shorter than 6 characters.
        textNext.isEnabled = true
        // The countdown starts as soon as the screen is built.
        startCountdown()
        findViewById<OtpView>(R.id.otp_view).setOtpReadComplete(object : OtpView.OTPReadComplete {
            override fun onComplete() {
                findViewById<LMGothamRoundedMediumTextView>(R.id.step_next).isEnabled = true
            }
        })
    }

    /**
     * Clears the typed digits and asks for a new code for the same mobile. Status 10000 with data
     * reopens the keyboard and restarts the countdown, status 30000 logs out and shows the server
     * message, and any other reply only closes the progress.
     */
    fun resendOtp() {
        findViewById<OtpView>(R.id.otp_view).clearOtp()
        val otpRequest = LMOTPRequest()
        otpRequest.mobile = (if (otpResponse != null && otpResponse!!.data != null) otpResponse!!.data!!.mobile else null)
        otpRequest.deviceType = "Android"
        requestDidStart(true)
        LMRetrofitClient.create(activityContext).createOTP(otpRequest).enqueue(object : Callback<LMOTPResponse>{
            override fun onResponse(call: Call<LMOTPResponse>?, response: Response<LMOTPResponse>?) {
                requestDidFinish()
                if(response!!.body() != null){
                    val otpResponse = response.body()
                    if(otpResponse!!.statusCode != null && otpResponse.statusCode == 10000){
                        if(otpResponse.data != null){
                            // Posting defers showKeyBoard until the view runs its queued work,
                            // after the clear above has taken effect.
                            findViewById<OtpView>(R.id.otp_view).post(object :Runnable{
                                override fun run() {
                                    findViewById<OtpView>(R.id.otp_view).showKeyBoard()
                                }
                            })
                            startCountdown()
                        }
                    }else if(otpResponse.statusCode != null && otpResponse.statusCode == 30000){
                        logout()
                        this@LMEnterOtpActivity.showToast(otpResponse.message, 1)
                    }
                }
            }

            override fun onFailure(call: Call<LMOTPResponse>?, t: Throwable?) {
                requestDidFinish()
                showToast(t!!.localizedMessage, 1)
            }
        })
    }

    fun setClickListeners() {
        findViewById<LMGothamRoundedMediumTextView>(R.id.step_next).setOnClickListener(this)
    }

    /**
     * The countdown is stopped first so a late tick cannot overwrite the link. With resendCount 0
     * or 1 the link is shown; after two taps the next expiry hides the message, so at most two
     * resends are offered.
     */
    fun showResendLink() {
        if(timerSubscription != null) timerSubscription!!.unsubscribe()
        if(resendCount >= 2){
            findViewById<LMGothamRoundedBookTextView>(R.id.otp_message).visibility = android.view.View.INVISIBLE
            return
        }
        findViewById<LMGothamRoundedBookTextView>(R.id.otp_message).visibility = android.view.View.VISIBLE
        val linkText = resources.getString(R.string.resend_code)
        val linkClickableSpan = object : ClickableSpan() {
            override fun onClick(textView: View) {
                LMLog.logError("tag", "onClick: ")
                resendOtp()
                // The count rises on every tap, whether or not the resend request later succeeds.
                resendCount++
            }

            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                ds.color = LMUtils.getColor(this@LMEnterOtpActivity, R.color.white)
            }
        }
        val ss = SpannableStringBuilder(linkText)
        // The link spans the last N characters of resend_code, where N is the length of
        // resend_code_alone. For example, lengths 20 and 11 give the range 9 to 20, so resend_code
        // must end with that text and be at least as long.
        ss.setSpan(linkClickableSpan, linkText.length - getString(R.string.resend_code_alone).length, linkText.length,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        ss.setSpan(StyleSpan(Typeface.BOLD), linkText.length - getString(R.string.resend_code_alone).length, linkText.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        ss.setSpan(RelativeSizeSpan(1.2f), linkText.length - getString(R.string.resend_code_alone).length, linkText.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        findViewById<LMGothamRoundedBookTextView>(R.id.otp_message).text = ss
        // LinkMovementMethod is what lets the ClickableSpan receive taps, and the transparent
        // highlight hides the tap colour.
        findViewById<LMGothamRoundedBookTextView>(R.id.otp_message).movementMethod = LinkMovementMethod.getInstance()
        findViewById<LMGothamRoundedBookTextView>(R.id.otp_message).highlightColor = Color.TRANSPARENT
    }

    // Counts down from 00:59 once a second, then offers to resend the code
    fun startCountdown(){
        // Only one countdown may tick at a time; an older one would keep rewriting the message.
        if(timerSubscription != null && !timerSubscription!!.isUnsubscribed){
            timerSubscription!!.unsubscribe()
        }
        // The label is followed by the time text, and the spans from the label's length to the end
        // style only the time part.
        val linkText = resources.getString(R.string.otp_code_expires_in) + " 00:59"
        val ss = SpannableStringBuilder(linkText)
        ss.setSpan(ForegroundColorSpan(LMUtils.getColor(this@LMEnterOtpActivity, R.color.white)), resources.getString(R.string.otp_code_expires_in).length, linkText.length,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        ss.setSpan(StyleSpan(Typeface.BOLD), resources.getString(R.string.otp_code_expires_in).length, linkText.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        ss.setSpan(RelativeSizeSpan(1.2f), resources.getString(R.string.otp_code_expires_in).length, linkText.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        findViewById<LMGothamRoundedBookTextView>(R.id.otp_message).text = ss
        // interval emits 0, 1, 2, … with the first value one second after subscribing, and each
        // value is handled on the main thread because it touches views.
        timerSubscription = Observable.interval(1, TimeUnit.SECONDS)
            .observeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : rx.functions.Action1<Long>{
                override fun call(t: Long) {
                    // t = 0 gives 59, so the first tick still reads 00:59; t = 58 gives " 00:01",
                    // and t = 59 gives 0 and shows the link, about 60 seconds after the start.
                    val diff = (59 - t).toInt()
                    if(diff == 0){
                        showResendLink()
                        timerSubscription!!.unsubscribe()
                    }else{
                        var txtDiff = " 00:$diff"
                        // Single digits get a leading zero, e.g. diff 7 becomes " 00:07" while 12
                        // stays " 00:12".
                        if(diff < 10){
                            txtDiff = " 00:0$diff"
                        }
                        // Only the time part after the label is replaced, so the label text stays.
                        ss.replace(resources.getString(R.string.otp_code_expires_in).length, ss.length, txtDiff)
                        findViewById<LMGothamRoundedBookTextView>(R.id.otp_message).text = ss
                    }
                }
            })
    }

    /**
     * Needs at least 6 characters in the code view. It fills the shared otpRequest with mobile,
     * code, device id, device type and provider, then validates it.
     */
    fun verifyOtp() {
        LMUserAuthPreference.saveApiToken(activityContext, "YOUR_API_TOKEN")
        if(findViewById<OtpView>(R.id.otp_view) == null || findViewById<OtpView>(R.id.otp_view).otp.length < 6){
            showToast(activityContext.resources.getString(R.string.please_enter_otp), 4)
            return
        }
        if(otpRequest != null) otpRequest!!.mobile =if(otpResponse != null && otpResponse!!.data != null) otpResponse!!.data!!.mobile else null
        if(otpRequest != null) otpRequest!!.otp= findViewById<OtpView>(R.id.otp_view).otp
        otpRequest?.deviceId = LMPreference.getDeviceId(activityContext)
        otpRequest?.deviceType= "Android"
        otpRequest?.provider = "one_signal"

        requestDidStart(true)
        LMRetrofitClient.create(activityContext).validateOTP(otpRequest!!).enqueue(object : Callback<LMOTPResponse> {
            override fun onFailure(call: Call<LMOTPResponse>, t: Throwable) {
                requestDidFinish()
                showToast(t.localizedMessage, 1)
            }

            override fun onResponse(call: Call<LMOTPResponse>, response: Response<LMOTPResponse>) {
                // Retrofit yields a null body for unsuccessful HTTP replies; here an error toast
                // is shown and the resend link is offered, still subject to resendCount.
                if(response.body() == null) {
                    requestDidFinish()
                    showToast(activityContext.resources.getString(R.string.error_api_message), 1)
                    showResendLink()
                }else{
                    val otpVerifyResponse = response.body()
                    if(otpVerifyResponse!!.statusCode != null && 10000 == otpVerifyResponse.statusCode){
                        showToast(otpVerifyResponse.message, 2)
                        val otpData = otpVerifyResponse.data
                        if(otpData != null){
                            // With status 1 and a user, the progress stays up;
                            // loginWithFirebaseToken closes it when sign-in ends.
                            if(otpData.status != null && 1 == otpData.status){
                                if(otpData.user != null){
                                    loginWithFirebaseToken(otpData.user!!)
                                }else{
                                    requestDidFinish()
                                }
                            }else{
                                LMApplication.instance?.trackEvent("registration", "otp_verified")
                                requestDidFinish()
                                LMPreference.setUserMobile(activityContext, otpData.mobile)
                                startActivity(Intent(activityContext, LMRegisterActivity::class.java))
                                finish()
                            }
                            // The enter animation runs for both status branches whenever data is
                            // present.
                            LMUtils.setEnterAnimation(this@LMEnterOtpActivity)
                        }else{
                            requestDidFinish()
                        }
                    }else{
                        requestDidFinish()
                        showToast(otpVerifyResponse!!.message, 1)
                    }
                }
            }
        })
    }


    /**
     * A missing token fails at once with the login-failed toast. The completion listener is scoped
     * to this activity, and on success the profile is saved before the home screen starts.
     */
    fun loginWithFirebaseToken(user: LMUserData) {
        val firebaseToken = user.firebaseToken
        if(firebaseToken != null){
            firebaseAuth?.signInWithCustomToken(firebaseToken)
                ?.addOnCompleteListener(this) { task ->
                    if (task.isSuccessful) {
                        LMApplication.instance?.trackUxCamEvents("activated_rider")
                        requestDidFinish()
                        saveUserPreferences(user)
                        val intent = Intent(activityContext, LMHomeActivity::class.java)
                        // Clearing the task removes this screen and the earlier sign-up screens
                        // from the back stack.
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
                        startActivity(intent)
                        LMUtils.setEnterAnimation(this@LMEnterOtpActivity)
                    } else {
                        // If sign in fails, display a message to the user.
                        requestDidFinish()
                        showToast(getString(R.string.login_failed_please_try_again), 1)
                    }
                }
        }else{
            requestDidFinish()
            showToast(getString(R.string.login_failed_please_try_again), 1)
        }

    }

    /**
     * Copies the signed-in user into preferences. Values asserted with !! must be present: a null
     * email, mobile, apiToken, sessionId, id, createdAt date or notificationPreferences throws
     * after the earlier values are already written.
     */
    fun saveUserPreferences(user: LMUserData) {
        LMPreference.setUserName(activityContext, user.fName + " " + user.lName)
        LMPreference.setUserEmail(activityContext, user.email!!)
        LMPreference.setUserMobile(activityContext, user.mobile!!)
        LMPreference.setApiToken(activityContext, user.apiToken!!)
        LMPreference.setSessionId(activityContext, user.sessionId!!)
        LMPreference.setActiveAccountType(activityContext, user.activeAccountType)
        LMPreference.setOverAllRating(activityContext, user.overallRating.toString())
        LMPreference.setUserId(activityContext, user.id!!)
        LMPreference.setCreatedAt(activityContext, user.createdAt!!.date!!)
        LMPreference.setPreferredRouteCount(activityContext, user.preferredRouteCount)
        LMPreference.setUserProfile(activityContext, user.image)
        LMPreference.setRealTimeLocation(activityContext, user.realTimeLocation)
        LMUtils.setNotificationPreference(activityContext, user.notificationPreferences!!)
        // The user's own token replaces the fixed value saved in initViews and verifyOtp.
        LMUserAuthPreference.saveApiToken(activityContext, user.apiToken!!)
        LMPreference.saveUserData(activityContext, user)
        // Registration with OneSignal runs only after all user data has been stored.
        registerToOneSignal()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops the countdown so its ticks do not update views after the activity is destroyed.
        if(timerSubscription != null && !timerSubscription!!.isUnsubscribed){
            timerSubscription!!.unsubscribe()
        }
    }

    override fun onClick(v: View) {
        when (v.id) {
            // step_next is the only view registered with this listener.
            R.id.step_next -> verifyOtp()
        }
    }
}
