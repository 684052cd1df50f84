/*
 * Collects a phone number for sign-up, confirms it in a dialog and asks the server for a one-time
 * code before moving on to the OTP entry screen. onCreate clears stored preferences. It then runs
 * initViews, which loads the country list from a bundled JSON asset, selects the first entry and
 * shows its dial code and flag, and then wires taps through onClick. Tapping next runs
 * validateAndConfirmNumber, and the dialog's yes button calls requestOtp. On status code 10000,
 * requestOtp stores the code and number and hands the response to LMEnterOtpActivity. Both the
 * picker dialog and onActivityResult can change the shown dial code.
 */
package com.torratec.lymouser.activity.registration

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.Point
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.torratec.lymouser.R
import com.torratec.lymouser.activity.LMBaseActivity
import com.torratec.lymouser.api.LMAPIConstants
import com.torratec.lymouser.api.LMRetrofitClient
import com.torratec.lymouser.api.request.LMOTPRequest
import com.torratec.lymouser.api.response.LMOTPResponse
import com.torratec.lymouser.app.LMApplication
import com.torratec.lymouser.dialogs.LMCountryCodeDialog
import com.torratec.lymouser.models.CountryCode
import com.torratec.lymouser.utils.LMPreference
import com.torratec.lymouser.utils.LMUserAuthPreference
import com.torratec.lymouser.utils.LMUtils
import com.torratec.lymouser.views.font.gotham.LMGothamRoundedBookTextView
import com.torratec.lymouser.views.font.gotham.LMGothamRoundedMediumEditTextPhone
import com.torratec.lymouser.views.font.gotham.LMGothamRoundedMediumTextView
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class LMEnterMobileNumberActivity : LMBaseActivity(), View.OnClickListener {

    /**
     * Created in initViews and filled and sent by requestOtp, so requestOtp depends on initViews
     * having run first.
     */
    private var otpRequest: LMOTPRequest? = null
    /**
     * The full parsed list, passed whole to the picker dialog as its data.
     */
    private var countryCodes: ArrayList<CountryCode>? = null
    /**
     * The chosen country: the first list entry until the picker replaces it. setCountryData
     * dereferences it with !!, so it must be set before that call.
     */
    private var selectedCountryCodeModel: CountryCode? = null

    /**
     * Does nothing when the intent or its extras are null, and leaves the text unchanged when
     * dial_code is null. It updates only the shown dial code, not selectedCountryCodeModel or the
     * flag image.
     */
    private fun setCountryCodeFromIntent(data: Intent?) {
        data?.extras?.let { extras ->
            val countryCode = extras.getSerializable("COUNTRY_CODE") as CountryCode
            if (countryCode.dial_code != null) {
                LMUtils.setValueToView(findViewById(R.id.country_code_text), countryCode.dial_code)
            }
        }
    }

    private fun requestOtp() {

        val sampleToken = "YOUR_API_TOKEN"
        LMUserAuthPreference.saveApiToken(getActivityContext(), sampleToken)


        // The number sent is the country code text followed by the typed number with every space
        // removed, so "+44" and "7700 900 123" become "+447700900123". Either !! throws if its
        // view yields null.
        otpRequest?.mobile = LMUtils.getValueFromView(findViewById(R.id.country_code_text))!! + LMUtils.getValueFromView(findViewById<LMGothamRoundedMediumEditTextPhone>(R.id.mobile_number))!!.replace(" ", "")
        otpRequest?.deviceType = "Android"

        // Both callbacks call requestDidFinish first, so every outcome ends what requestDidStart
        // began.
        requestDidStart()

        val apiService = LMRetrofitClient.create(getActivityContext())
        val call = apiService.createOTP(otpRequest!!)

        call.enqueue(object : Callback<LMOTPResponse> {
            override fun onFailure(call: Call<LMOTPResponse>, t: Throwable) {
                requestDidFinish()
                showToast(t.localizedMessage, 1)
            }

            override fun onResponse(call: Call<LMOTPResponse>, response: Response<LMOTPResponse>) {
                requestDidFinish()
                // A response with no body, as with an HTTP error status, ends with nothing shown
                // after requestDidFinish.
                response.body()?.let { otpResponse ->
                    if (otpResponse.statusCode != null && 10000 == otpResponse.statusCode) {

                        // The registration event is tracked only when the data's status is 0; the
                        // rest of the success path runs either way.
                        otpResponse.data.let {
                            if (it?.status != null && it.status == 0) {
                                LMApplication.instance?.trackEvent("registration", "mobile_entered")
                            }
                        }

                        showToast(otpResponse.message, 2)
                        // Code and number are read again from the views when the response arrives,
                        // not from otpRequest, and the number is stored without spaces.
                        LMPreference.setMobileCode(
                            getActivityContext(),
                            LMUtils.getValueFromView(findViewById(R.id.country_code_text))!!)
                        LMPreference.setActualNumber(
                            getActivityContext(),
                            LMUtils.getValueFromView(
                                findViewById<LMGothamRoundedMediumEditTextPhone>(R.id.mobile_number))!!
                                .replace(" ", ""))
                        // The whole response goes to the next screen under "OTP_RESPONSE"; finish
                        // then takes this screen off the back stack.
                        val intent = Intent(getActivityContext(), LMEnterOtpActivity::class.java)
                        intent.putExtra("OTP_RESPONSE", otpResponse)
                        startActivity(intent)
                        LMUtils.setEnterAnimation(this@LMEnterMobileNumberActivity)
                        finish()
                    } else {
                        showToast(otpResponse.message, 1)
                    }
                }
            }
        })
    }

    private fun initViews() {

        LMApplication.instance?.tagScreenName("Mobile Number")

        // Passes a limit of 16 to LMUtils.setInputFilter for the number field.
        LMUtils.setInputFilter(findViewById<LMGothamRoundedMediumEditTextPhone>(R.id.mobile_number), 16)
        otpRequest = LMOTPRequest()
        // This flag is set after onCreate has cleared preferences, so it survives that clear.
        LMPreference.setPermissionFirstTime(this, true)
        LMUtils.setBottomIndicator(this, 1)

        findViewById<LMGothamRoundedMediumTextView>(R.id.header_text).text =
            getString(R.string.account_sign_up)

        // Copies the parsed list into an ArrayList. Index 0 becomes the default selection, so an
        // empty asset list would make the lookup below throw.
        countryCodes = ArrayList()
        val listType = object : TypeToken<List<CountryCode>>() {}.type
        val jsonString = LMUtils.loadJSONFromAsset(getActivityContext())
        val countryCodesData =  Gson().fromJson<List<CountryCode>>(jsonString, listType)
        for (countryData in countryCodesData) {
            countryCodes!!.add(countryData)
        }
        selectedCountryCodeModel = countryCodes!![0]
        setCountryData()
    }

    private fun hideKeyboard() {
        LMUtils.hideSoftKeyboard(this, window.decorView)
    }

    /**
     * Sends the current selection and the full list as serializable arguments. The listener
     * replaces the selection and redraws the code and flag when the user picks a country.
     */
    private fun showCountryCodePicker() {
        val countryCodeDialog = LMCountryCodeDialog()
        val bundle = Bundle()
        bundle.putSerializable("SELECTED_COUNTRY", selectedCountryCodeModel)
        bundle.putSerializable("COUNTRY_LIST", countryCodes)
        countryCodeDialog.arguments = bundle
        countryCodeDialog.show(supportFragmentManager, "COUNTRY")

        countryCodeDialog.setSelectCountryCode(object : LMCountryCodeDialog.SelectCountryCode {
            override fun selectCountryCode(countryData: CountryCode) {
                countryCodeDialog.dismiss()
                selectedCountryCodeModel = countryData
                setCountryData()
            }
        })
    }

    private fun setCountryData() {
        // The dial code is written before the flag branch, so the text updates even when no flag
        // exists.
        LMUtils.setValueToView(findViewById(R.id.country_code_text), selectedCountryCodeModel!!.dial_code)
        // The flag is a path appended to BASE_URL; with no flag the image view shows the
        // placeholder.
        if (selectedCountryCodeModel!!.flag != null) {
            // The placeholder shows while the flag loads. Both listener methods return false, so
            // Glide still finishes a success or failure in its usual way.
            val circularOption = RequestOptions()
            circularOption.placeholder(R.drawable.flag_placeholder)
            Glide.with(getActivityContext())
                .load(LMAPIConstants.BASE_URL + selectedCountryCodeModel!!.flag)
                .apply(circularOption)
                .listener(object : RequestListener<Drawable> {
                    override fun onLoadFailed(
                        e: GlideException?,
                        model: Any?,
                        target: Target<Drawable>?,
                        isFirstResource: Boolean
                    ): Boolean {
                        return false
                    }

                    override fun onResourceReady(
                        resource: Drawable?,
                        model: Any?,
                        target: Target<Drawable>?,
                        dataSource: DataSource?,
                        isFirstResource: Boolean
                    ): Boolean {
                        return false
                    }
                })
                .into(findViewById<ImageView>(R.id.flag_image))
        } else {
            // Clearing the view first stops an earlier pending flag load from replacing the
            // placeholder when it completes.
            Glide.with(getActivityContext()).clear(findViewById<ImageView>(R.id.flag_image))
            findViewById<ImageView>(R.id.flag_image).setImageResource(R.drawable.flag_placeholder)
        }

    }

    /**
     * A tap on the outer container hides the soft keyboard, so tapping outside the field dismisses
     * it.
     */
    private fun setClickListeners() {
        findViewById<LMGothamRoundedMediumTextView>(R.id.step_next).setOnClickListener(this)
        findViewById<LMGothamRoundedBookTextView>(R.id.country_code_text).setOnClickListener(this)
        findViewById<ImageView>(R.id.header_back).setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.container).setOnClickListener(this)
    }

    /**
     * Runs two checks in order: an empty (null) value, then a leading zero. A failing check shows
     * a toast, marks the field invalid and returns. A passing check marks it valid, and the dialog
     * opens only after both checks pass.
     */
    private fun validateAndConfirmNumber() {
        if (LMUtils.getValueFromView(findViewById<LMGothamRoundedMediumEditTextPhone>(R.id.mobile_number)) == null) {
            showToast("" + getActivityContext().resources.getString(R.string.enter_the_mobile_number_you_ll_be_using), 4)

            LMUtils.setValidationStatus(findViewById(R.id.mobile_number), findViewById(R.id.status_mobile_number), false, getString(R.string.enter_the_mobile_number_you_ll_be_using))
            return
        } else {
            LMUtils.setValidationStatus(findViewById(R.id.mobile_number), findViewById(R.id.status_mobile_number), true, getString(R.string.enter_the_mobile_number_you_ll_be_using))
        }

        // This check uses the raw text, before any spaces are removed, so "07700 900123" is
        // rejected.
        if(LMUtils.getValueFromView(findViewById<LMGothamRoundedMediumEditTextPhone>(R.id.mobile_number))!!.startsWith("0")){
            showToast(getActivityContext().resources.getString(R.string.validation_mobile_startwithzero), 4)

            LMUtils.setValidationStatus(findViewById(R.id.mobile_number), findViewById(R.id.status_mobile_number), false, getString(R.string.validation_mobile_startwithzero))
            return
        } else{
            LMUtils.setValidationStatus(findViewById(R.id.mobile_number), findViewById(R.id.status_mobile_number), true, getString(R.string.validation_mobile_startwithzero))

        }
        val confirmDialog = Dialog(this@LMEnterMobileNumberActivity)
        confirmDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        confirmDialog.setContentView(R.layout.dialog_phone_number_confirm)
        confirmDialog.window!!.setBackgroundDrawableResource(android.R.color.transparent)

        val wm = getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val dw = wm.defaultDisplay
        val size = Point()
        dw.getSize(size)

        // Width is the screen width minus the margin_xx_large dimension. Height is the screen
        // height minus 80 raw pixels.
        val width = size.x - LMUtils.getDimen(this@LMEnterMobileNumberActivity, R.dimen.margin_xx_large)
        val height = size.y - 80

        // Set the width and height
        val layoutParams = WindowManager.LayoutParams()
        // copyFrom keeps the dialog's other window attributes; only the width and height are
        // overridden.
        layoutParams.copyFrom(confirmDialog.window!!.attributes)
        layoutParams.width = width
        layoutParams.height = height

        confirmDialog.window!!.attributes = layoutParams

        confirmDialog.show()
        confirmDialog.findViewById<TextView>(R.id.dialog_title).setTextColor(LMUtils.getColor(getActivityContext(), R.color.medium_blue))
        confirmDialog.findViewById<TextView>(R.id.dialog_content).setTextColor(LMUtils.getColor(getActivityContext(), R.color.medium_blue))


        LMUtils.setValueToView(confirmDialog.findViewById(R.id.dialog_title), getActivityContext().resources.getString(R.string.confirm_number))
        LMUtils.setValueToView(confirmDialog.findViewById(R.id.dialog_sub_title), getActivityContext().resources.getString(R.string.confirm_number_text))
        LMUtils.setValueToView(confirmDialog.findViewById(R.id.dialog_country_code), LMUtils.getValueFromView(findViewById(R.id.country_code_text)))
        LMUtils.setValueToView(confirmDialog.findViewById(R.id.dialog_mobile_number), LMUtils.getValueFromView(findViewById(R.id.mobile_number)))

        // Hides the generic content line and shows the code and number fields, so the dialog
        // displays the exact number being confirmed.
        confirmDialog.findViewById<View>(R.id.dialog_content).visibility = View.GONE
        confirmDialog.findViewById<View>(R.id.dialog_country_code).visibility = View.VISIBLE
        confirmDialog.findViewById<View>(R.id.dialog_mobile_number).visibility = View.VISIBLE

        LMUtils.setValueToView(confirmDialog.findViewById(R.id.dialog_no), getActivityContext().resources.getString(R.string.no))
        confirmDialog.findViewById<View>(R.id.dialog_no).setOnClickListener(DismissDialogListener(confirmDialog))
        // Yes closes the dialog before sending the request; no only closes it.
        confirmDialog.findViewById<View>(R.id.dialog_yes).setOnClickListener { v ->
            confirmDialog.dismiss()
            requestOtp()
        }
    }

    /**
     * A reusable listener that just dismisses the dialog it was built with.
     */
    internal class DismissDialogListener(private val dialog: Dialog) : View.OnClickListener {

        override fun onClick(view: View) {
            dialog.dismiss()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only request code 1002 is handled; other results are passed only to the superclass.
        if (requestCode == 1002) {
            setCountryCodeFromIntent(data)
        }
    }


    fun onBack() {
        finish()
    }

    /**
     * Ids not listed here are ignored.
     */
    override fun onClick(v: View) {
        when(v.id) {
            R.id.country_code_text -> showCountryCodePicker()
            R.id.header_back -> onBack()
            R.id.container -> hideKeyboard()
            R.id.step_next -> validateAndConfirmNumber()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_lm_enter_mobile_number)
        // The clear runs before initViews, so values set during initViews are not wiped.
        LMUtils.clearPreferance(getActivityContext())
        initViews()
        setClickListeners()
    }

}
