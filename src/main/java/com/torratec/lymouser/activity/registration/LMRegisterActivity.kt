/*
 * Runs the sign-up screen: it collects a title, first and last name, email, referral code and a
 * promo-offer choice, then checks them in order and sends a registration request. The request also
 * carries the mobile number, device id and country read from stored preferences. When the server
 * answers with user data, the activity signs in to Firebase with the returned custom token. On
 * success it writes the session to preferences and moves on to payment selection. initViews must
 * run before any submit, because it creates the request object and the FirebaseAuth instance. The
 * progress state opened by requestDidStart is closed by requestDidFinish on each result path.
 */
package com.torratec.lymouser.activity.registration

import android.content.Context
import android.content.Intent
import android.graphics.Rect
import android.os.Bundle
import android.telephony.TelephonyManager
import android.text.Editable
import android.text.TextWatcher
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.ImageView
import android.widget.Spinner
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.AuthResult
import com.google.firebase.auth.FirebaseAuth
import com.torratec.lymouser.R
import com.torratec.lymouser.activity.LMBaseActivity
import com.torratec.lymouser.activity.LMPaymentSelectionActivity
import com.torratec.lymouser.activity.LMWebViewActivity
import com.torratec.lymouser.adapter.LMTitleAdapter
import com.torratec.lymouser.api.LMRetrofitClient
import com.torratec.lymouser.api.request.LMRegisterRequest
import com.torratec.lymouser.api.response.LMUserDataResponse
import com.torratec.lymouser.app.LMApplication
import com.torratec.lymouser.models.LMUserData
import com.torratec.lymouser.utils.LMPreference
import com.torratec.lymouser.utils.LMUserAuthPreference
import com.torratec.lymouser.utils.LMUtils
import com.torratec.lymouser.views.LMSpinner
import com.torratec.lymouser.views.font.gotham.LMGothamRoundedBookCheckBox
import com.torratec.lymouser.views.font.gotham.LMGothamRoundedBookEditText
import com.torratec.lymouser.views.font.gotham.LMGothamRoundedBookTextView
import com.torratec.lymouser.views.font.gotham.LMGothamRoundedMediumTextView
import java.util.Locale
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * The activity is its own click listener for the header, title, policy, terms and Next views, and
 * onClick sends each view id to its handler.
 */
class LMRegisterActivity : LMBaseActivity(), View.OnClickListener {
    /**
     * Created once in initViews and filled again on every submit, so a retry overwrites the fields
     * set by the previous attempt.
     */
    private var registerRequest: LMRegisterRequest? = null
    private var titles: List<String>? = null
    /**
     * Set in initViews; signInWithFirebaseToken uses it to exchange the server's custom token for
     * a Firebase session.
     */
    private var firebaseAuth: FirebaseAuth? = null
    /**
     * Sent as recievePromoAndOffers; it starts at 1 and the promo checkbox sets it to 1 when
     * checked or 0 when unchecked.
     */
    private var recivePromoOffers: Int = 1

    /**
     * Gates submission: a disabled button ignores clicks, and the 0.2 alpha makes it look
     * inactive, while 1.0 restores it fully.
     */
    private fun setNextButtonEnabled(isEnabled: Boolean) {
        val nextButton: LMGothamRoundedMediumTextView = findViewById(R.id.step_next) as LMGothamRoundedMediumTextView
        if (isEnabled) {
            nextButton.isEnabled = true
            nextButton.alpha = 1.0f
        } else {
            nextButton.isEnabled = false
            nextButton.alpha = 0.2f
        }
    }

    /**
     * Links one text field to its clear icon by attaching listeners in init; the instance itself
     * is not stored, because the listeners it registers keep it in use.
     */
    inner class ManageClearText(var editText: EditText, val clearImageView: ImageView) {

        init {
            this.editText.addTextChangedListener(object : TextWatcher {
                override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                    // The icon follows the current text, so typing "A" shows it and deleting the
                    // last character hides it.
                    if (editText.text.toString().length != 0) {
                        clearImageView.visibility = View.VISIBLE
                    } else {
                        clearImageView.visibility = View.INVISIBLE
                    }
                }

                override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

                override fun afterTextChanged(s: Editable) {}
            })

            // Returning true consumes every touch on the icon, and each event (down, move, up)
            // clears the field and keeps focus in it.
            clearImageView.setOnTouchListener { v, event ->
                editText.setText("")
                editText.requestFocus()
                clearImageView.visibility = View.INVISIBLE
                true
            }

            // Only the focused field may show its clear button
            this.editText.onFocusChangeListener = View.OnFocusChangeListener { v, isHasFocus ->
                if (editText.hasFocus()) {
                    // Computed when the field gains focus; losing focus does nothing here, since
                    // the check above only acts on the field that now has focus.
                    var hasText = editText.text.toString().length != 0

                    // Finds which of the three fields this is by comparing it with the views
                    // looked up by id. It shows that field's own icon only when it has text and
                    // always hides the other two, so at most one icon shows after a focus change.
                    if (editText == findViewById<LMGothamRoundedBookEditText>(R.id.register_firstname)) {
                        when(hasText) {
                            true -> findViewById<ImageView>(R.id.delete_first_name).visibility = View.VISIBLE
                        }
                        findViewById<ImageView>(R.id.delete_last_name).visibility = View.INVISIBLE
                        findViewById<ImageView>(R.id.delete_email).visibility = View.INVISIBLE
                    } else if (editText == findViewById<LMGothamRoundedBookEditText>(R.id.register_lastname)) {
                        when(hasText) {
                            true -> findViewById<ImageView>(R.id.delete_last_name).visibility = View.VISIBLE
                        }
                        findViewById<ImageView>(R.id.delete_first_name).visibility = View.INVISIBLE
                        findViewById<ImageView>(R.id.delete_email).visibility = View.INVISIBLE
                    } else if (editText == findViewById<LMGothamRoundedBookEditText>(R.id.register_email)) {
                        when(hasText) {
                            true -> findViewById<ImageView>(R.id.delete_email).visibility = View.VISIBLE
                        }
                        findViewById<ImageView>(R.id.delete_first_name).visibility = View.INVISIBLE
                        findViewById<ImageView>(R.id.delete_last_name).visibility = View.INVISIBLE
                    }
                }
            }
        }
    }

    /**
     * Copies the returned user into preferences and then registers with OneSignal. The name is
     * stored as "fName lName", so "Ann" and "Lee" become "Ann Lee". Email, mobile, apiToken,
     * sessionId, createdAt.date and notificationPreferences are force-unwrapped, so any of them
     * being null throws before the later writes and the OneSignal registration happen.
     */
    private fun saveUserSession(userData: LMUserData) {
        LMPreference.setUserName(activityContext, userData.fName + " " + userData.lName)
        LMPreference.setUserEmail(activityContext, userData.email!!)
        LMPreference.setUserMobile(activityContext, userData.mobile!!)
        LMPreference.setApiToken(activityContext, userData.apiToken!!)
        LMPreference.setSessionId(activityContext, userData.sessionId!!)
        LMPreference.setActiveAccountType(activityContext, userData.activeAccountType)
        LMPreference.setOverAllRating(activityContext, userData.overallRating.toString())
        LMPreference.setUserId(
            activityContext, userData.id
        )
        LMPreference.setCreatedAt(activityContext, userData.createdAt!!.date!!)
        LMPreference.setPreferredRouteCount(activityContext, userData.preferredRouteCount)
        LMPreference.setUserProfile(activityContext, userData.image)
        LMPreference.setRealTimeLocation(
            activityContext,
            userData.realTimeLocation
        )
        LMUtils.setNotificationPreference(activityContext, userData.notificationPreferences!!)
        LMUserAuthPreference.saveApiToken(activityContext, userData.apiToken!!)
        LMPreference.saveUserData(activityContext, userData)
        registerToOneSignal()
    }

    // Hide the keyboard when touching outside the focused field
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // Acts only on the initial press and only when an EditText holds focus; other touches pass
        // straight through.
        if (ev.action == MotionEvent.ACTION_DOWN) {
            val v = currentFocus
            if (v is EditText) {
                val outRect = Rect()
                v.getGlobalVisibleRect(outRect)
                // A press inside the focused field's visible rectangle keeps focus and the
                // keyboard, while a press anywhere else clears focus and hides the keyboard.
                if (!outRect.contains(ev.rawX.toInt(), ev.rawY.toInt())) {
                    v.clearFocus()
                    val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0)
                }
            }
        }
        // The event is always passed on, so the touched view still gets its click after the
        // keyboard is dismissed.
        return super.dispatchTouchEvent(ev)
    }

    /**
     * Sets up state and widgets that the rest of the activity depends on: the Firebase instance,
     * an empty request, the title spinner and the clear-icon handling for the three text fields.
     */
    private fun initViews() {
        LMApplication.getInstance()?.tagScreenName("Registration")
        firebaseAuth = FirebaseAuth.getInstance();
        // Next starts disabled and only the terms checkbox listener in setClickListeners enables
        // it.
        setNextButtonEnabled(false)
        registerRequest = LMRegisterRequest()
        LMUtils.setBottomIndicator(this, 3)
        var headerTV: LMGothamRoundedMediumTextView =
            findViewById(R.id.header_text) as LMGothamRoundedMediumTextView
        headerTV.setText(resources.getString(R.string.account_sign_up))
        var titlesStr = resources.getStringArray(R.array.title_array)
        // The string array is spread into a read-only list that backs the title adapter.
        titles = listOf(*titlesStr)
        val titleSpinner: LMSpinner = findViewById(R.id.title_selection_spinner)
        // Called by the adapter when a title is picked: the choice is written into the
        // register_title view, which submitRegistration later reads, and the dropdown is closed.
        val clickLanguage = object : LMTitleAdapter.ClickLanguage {
            override fun clickLanguage(title: String) {
                LMUtils.setValueToView(
                    findViewById<LMGothamRoundedBookTextView>(R.id.register_title),
                    title
                )
                val gender_spinner: LMSpinner = findViewById(R.id.title_selection_spinner)
                LMUtils.hideSpinnerDropDown(gender_spinner)
            }

        }
        val languageAdapter = LMTitleAdapter(activityContext, R.layout.spinner_item, titles!!, clickLanguage)
        titleSpinner.adapter = languageAdapter
        // Swaps the arrow drawable so it points up while the dropdown is open and down once it
        // closes.
        titleSpinner.setSpinnerEventsListener(object : LMSpinner.OnSpinnerEventsListener{
            override fun onSpinnerOpened(spin: Spinner) {
                findViewById<ImageView>(R.id.arrow_down).setImageResource(R.drawable.up_arrow)
            }

            override fun onSpinnerClosed(spin: Spinner) {
                findViewById<ImageView>(R.id.arrow_down).setImageResource(R.drawable.arrow_down)
            }
        })
        val firstNameView = (findViewById(R.id.register_firstname) as LMGothamRoundedBookEditText)
        val firstNameClearTextView = findViewById<ImageView>(R.id.delete_first_name) as ImageView
        // The object is created only for the listeners it attaches, so its return value is not
        // kept.
        ManageClearText(firstNameView, firstNameClearTextView)

        val lastNameView = (findViewById(R.id.register_lastname) as LMGothamRoundedBookEditText)
        val lastNameClearTextView = findViewById<ImageView>(R.id.delete_last_name) as ImageView
        ManageClearText(lastNameView, lastNameClearTextView)

        val emailView = (findViewById(R.id.register_email) as LMGothamRoundedBookEditText)
        val emailClearTextView = findViewById<ImageView>(R.id.delete_email) as ImageView
        ManageClearText(emailView, emailClearTextView)
    }

    /**
     * Checks the fields in a fixed order: title, first name, last name, email presence, then email
     * format. The first failure shows a toast, marks that field invalid, focuses it and returns,
     * so later fields keep their previous status. The request is sent only once every check
     * passes.
     */
    private fun submitRegistration() {
        val titleTV = findViewById(R.id.register_title) as LMGothamRoundedBookTextView
        // With no title value the method returns without a toast or status marker.
        LMUtils.getValueFromView(titleTV) ?: return

        val firstNameView = findViewById(R.id.register_firstname) as LMGothamRoundedBookEditText
        val firstNameStatus = findViewById(R.id.status_register_firstname) as ImageView
        val firstNameMsg = getString(R.string.validation_firstname)
        val firstName =
                LMUtils.getValueFromView(firstNameView) ?: run {
                    showToast(
                        resources.getString(R.string.validation_firstname),
                        4
                    )
                    LMUtils.setValidationStatus(firstNameView, firstNameStatus, false, firstNameMsg)
                    firstNameView.requestFocus()
                    return
                }
        // Marks the field valid again so an earlier failure marker is cleared once the value is
        // present.
        LMUtils.setValidationStatus(firstNameView, firstNameStatus, true, firstNameMsg)

        val lastNameView = findViewById(R.id.register_lastname) as LMGothamRoundedBookEditText
        val lastNameStatus = findViewById(R.id.status_register_lastname) as ImageView
        val lastNameMsg = getString(R.string.validation_lastname)

        val lastName =
                LMUtils.getValueFromView(lastNameView) ?: run {
                    showToast(
                        resources.getString(R.string.validation_lastname),
                        4
                    )
                    LMUtils.setValidationStatus(lastNameView, lastNameStatus, false, lastNameMsg)
                    lastNameView.requestFocus()
                    return
                }

        LMUtils.setValidationStatus(lastNameView, lastNameStatus, true, lastNameMsg)

        val emailView = findViewById(R.id.register_email) as LMGothamRoundedBookEditText
        val emailStatus = findViewById(R.id.status_register_email) as ImageView
        val emailEmptyMsg = getString(R.string.validation_email_empty)

        var email =
            LMUtils.getValueFromView(emailView)?.replace("\\s".toRegex(), "") ?: run {
                showToast(
                    resources.getString(R.string.validation_email_empty),
                    4
                )
                LMUtils.setValidationStatus(emailView, emailStatus, false, emailEmptyMsg)
                emailView.requestFocus()
                return
            }

        LMUtils.setValidationStatus(emailView, emailStatus, true, emailEmptyMsg)

        // The format check runs only after the presence check has marked the field valid, so a bad
        // format replaces that marker with the invalid-email message.
        if (!LMUtils.isValidEmail(email)) {
            showToast(resources.getString(R.string.validation_valid_email), 4)
            val emailValidMsg = getString(R.string.validation_valid_email)
            LMUtils.setValidationStatus(emailView, emailStatus, false, emailValidMsg)
            emailView.requestFocus()
            return
        }

        var emailValidMsg = getString(R.string.validation_valid_email)
        LMUtils.setValidationStatus(emailView, emailStatus, true, emailValidMsg)

        getUserCountry(getApplicationContext())
        registerRequest?.deviceType = "Android"
        registerRequest?.bindingType = "fcm"
        registerRequest?.deviceId = LMPreference.getDeviceId(activityContext)
        // Dots are removed literally rather than as a regex, so "Mr." is sent as "Mr".
        registerRequest?.title = LMUtils.getValueFromView(titleTV)?.replace(".", "")
        registerRequest?.setfName(firstName)
        registerRequest?.setlName(lastName)
        registerRequest?.email = email
        registerRequest?.mobileCountryCode = LMPreference.getMobileCode(activityContext);
        registerRequest?.mobileExceptCode = LMPreference.getActualNumber(activityContext);
        registerRequest?.provider = "one_signal"
        // The full number is the stored code followed by the stored digits, so "+1" and
        // "2025550100" give "+12025550100".
        registerRequest?.mobile = LMPreference.getMobileCode(activityContext) + LMPreference.getActualNumber(activityContext)
        // The referral code is trimmed and stays null when getValueFromView gives null.
        registerRequest?.referalCode = LMUtils.getValueFromView(findViewById(R.id.register_Referral_code) as LMGothamRoundedBookEditText)?.trim()
        registerRequest?.activeCountry = LMPreference.getUserCountry(activityContext)
        registerRequest?.recievePromoAndOffers = recivePromoOffers
        // Starts the progress state; the error paths below end it directly, while the success path
        // with user data leaves it running until the Firebase sign-in finishes.
        requestDidStart()
        val apiService = LMRetrofitClient.create(activityContext)
        apiService.register(registerRequest!!)
            .enqueue(object : Callback<LMUserDataResponse> {
                override fun onResponse(call: Call<LMUserDataResponse>, response: Response<LMUserDataResponse>) {
                    val responseData = response.body()
                    if (responseData != null) {
                        val statusCode = responseData.statusCode
                        // Only a status code of 10000 counts as success; any other code, or a
                        // missing one, shows the server's message.
                        if (statusCode != null && 10000 == statusCode) {
                            LMApplication.getInstance()?.trackEvent("registration", "registration_completed")
                            showToast(responseData.message, 2)
                            val userData = responseData.data
                            if (userData != null) {
                                // The user counts as registered only after the Firebase sign-in
                                // also succeeds; until then nothing is saved and the screen stays
                                // open.
                                signInWithFirebaseToken(userData)
                            } else {
                                requestDidFinish()
                            }
                        } else {
                            requestDidFinish()
                            showToast(responseData.message, 1)
                        }
                    } else {
                        requestDidFinish()
                        showToast(activityContext.resources.getString(R.string.error_api_message),
                            1)
                    }
                }

                // Transport failures such as no connection end the progress state and show the
                // exception's localized message.
                override fun onFailure(call: Call<LMUserDataResponse>, throwable: Throwable) {
                    requestDidFinish()
                    showToast(throwable.localizedMessage, 1)
                }
            })
    }

    /**
     * Registers the activity as click handler for five views and adds listeners to the two
     * checkboxes.
     */
    private fun setClickListeners() {
        findViewById<ImageView>(R.id.header_back).setOnClickListener(this)
        findViewById<LMGothamRoundedBookTextView>(R.id.register_title).setOnClickListener(this)
        findViewById<LMGothamRoundedBookTextView>(R.id.register_privacy_policy).setOnClickListener(this)
        findViewById<LMGothamRoundedBookTextView>(R.id.register_terms).setOnClickListener(this)
        findViewById<LMGothamRoundedMediumTextView>(R.id.step_next).setOnClickListener(this)
        (findViewById(R.id.register_check_box_terms) as LMGothamRoundedBookCheckBox).setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
            // Checking the terms box enables Next and unchecking it disables it again, so
            // submission needs the box checked.
            override fun onCheckedChanged(compoundButton: CompoundButton, b: Boolean) {
                setNextButtonEnabled(b)
            }
        })
        (findViewById(R.id.register_check_box) as LMGothamRoundedBookCheckBox).setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(compoundButton: CompoundButton, b: Boolean) {
                // Stores the promo choice as 1 or 0 for the next request.
                recivePromoOffers = if (b) 1 else 0
            }
        })
    }
    /**
     * Opens the privacy policy in the web view activity; the "##" placeholder in the address is
     * replaced with the stored language code, and the page title is passed as an extra.
     */
    private fun openPrivacyPolicy() {
        val openWebViewIntent = Intent(activityContext, LMWebViewActivity::class.java)
        openWebViewIntent.putExtra(
                "URL", "https://accounts.example/rider/##/privacy-policy"
                .replace("##", LMUserAuthPreference.getLanguageCode(this)))
        openWebViewIntent.putExtra("title", getString(R.string.privacy_policy))
        startActivity(openWebViewIntent)
    }

    /**
     * Same as openPrivacyPolicy, but for the terms page and with the terms title.
     */
    private fun openTermsAndConditions() {
        val openWebViewIntent = Intent(activityContext, LMWebViewActivity::class.java)
        openWebViewIntent.putExtra(
                "URL",
                "https://accounts.example/rider/##/terms-and-conditions"
                .replace("##", LMUserAuthPreference.getLanguageCode(this)))
        openWebViewIntent.putExtra("title", getString(R.string.terms_and_conditions))
        startActivity(openWebViewIntent)
    }
    /**
     * Clicking the hidden-style spinner in code opens its dropdown, so the title text view works
     * as the visible trigger.
     */
    private fun openTitleSpinner(){
        findViewById<LMSpinner>(R.id.title_selection_spinner).performClick()
    }

    /**
     * Views not listed here fall into the empty else branch and are ignored.
     */
    override fun onClick(v: View) {
        when (v.id) {
            R.id.register_privacy_policy -> openPrivacyPolicy()
            R.id.register_terms -> openTermsAndConditions()
            R.id.header_back -> finish()
            R.id.register_title -> openTitleSpinner()
            R.id.step_next -> submitRegistration()
            else -> {
            }
        }
    }

    /**
     * The layout must be set before initViews and setClickListeners, because both look views up by
     * id.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_im_registration)
        initViews()
        setClickListeners()
    }

    /**
     * Exchanges the server's custom token for a Firebase session. Only after that succeeds does it
     * save the user, pass the golden coupon on as BONUS_DATA and open payment selection. A missing
     * token or a failed task ends the progress state and shows the login-failed message.
     */
    private fun signInWithFirebaseToken(userData: LMUserData) {
        val token = userData.firebaseToken
        if (token != null) {
            firebaseAuth?.signInWithCustomToken(token)
                ?.addOnCompleteListener(this, object : OnCompleteListener<AuthResult> {
                    // The listener is bound to this activity, so the callback is dropped if the
                    // activity stops before the task completes.
                    override fun onComplete(task: Task<AuthResult>) {
                        if (task.isSuccessful) {
                            requestDidFinish()
                            saveUserSession(userData)
                            LMPreference.saveUserData(activityContext, userData)
                            LMApplication.getInstance()?.trackUxCamEvents("activated_rider")
                            val paymentIntent = Intent(activityContext, LMPaymentSelectionActivity::class.java)
                            paymentIntent.putExtra("BONUS_DATA", userData.goldenCoupon)
                            startActivity(paymentIntent)
                            LMUtils.setEnterAnimation(this@LMRegisterActivity)
                            // Finishing removes the sign-up screen, so Back from payment selection
                            // does not return to it.
                            finish()
                        } else {
                            requestDidFinish()
                            showToast(getString(R.string.login_failed_please_try_again), 1)
                        }
                    }
                })
        } else {
            requestDidFinish()
            showToast(getString(R.string.login_failed_please_try_again), 1)
        }
    }

    companion object {

        /**
         * Gets a two-letter country code, trying the SIM's country first and then the network's
         * country on non-CDMA phones. The result is lowercased with Locale.US, so "GB" becomes
         * "gb". It returns null when neither value has exactly two letters, or when the lookup
         * throws.
         */
        fun getUserCountry(context: Context): String? {
            try {
                val tm = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
                val simCountry = tm.simCountryIso
                // The length check also rejects an empty string, which moves the lookup on to the
                // network country.
                if (simCountry != null && simCountry.length == 2) { // SIM country code is available
                    return simCountry.toLowerCase(Locale.US)
                } else if (tm.phoneType != TelephonyManager.PHONE_TYPE_CDMA) { // not a CDMA device
                    val networkCountry = tm.networkCountryIso
                    if (networkCountry != null && networkCountry.length == 2) { // network country code is available
                        return networkCountry.toLowerCase(Locale.US)
                    }
                }
            } catch (e: Exception) {
                e.localizedMessage
            }

            return null
        }
    }
}
