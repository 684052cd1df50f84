/*
 * Lets the user pick dial codes for the current and the new mobile number, type the new number,
 * and send a change-number request that leads to an OTP screen. onViewCreated calls initViews and
 * then bindClickListeners. fetchCountryCodes loads the country list from a bundled JSON asset,
 * fills two spinner adapters, selects the first entry for both sides and renders them through
 * setCountryData. Tapping a code label opens LMCountryCodeDialog, and any selection from the
 * spinners or the dialog updates the old or new model and re-renders. Continue validates the
 * number and enqueues the request, which is kept in changeMobileCall so onDestroyView can cancel
 * it.
 */
package com.torratec.lymouser.fragment.profile

import android.content.Intent
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.torratec.lymouser.R
import com.torratec.lymouser.activity.LMBaseActivity
import com.torratec.lymouser.activity.LMContainerActivity
import com.torratec.lymouser.adapter.country.LMCountryAdapter
import com.torratec.lymouser.api.LMAPIConstants
import com.torratec.lymouser.api.LMRetrofitClient
import com.torratec.lymouser.api.request.LMChangePhoneNumberRequest
import com.torratec.lymouser.api.response.LMOTPResponse
import com.torratec.lymouser.dialogs.LMCountryCodeDialog
import com.torratec.lymouser.fragment.LMBaseFragment
import com.torratec.lymouser.models.CountryCode
import com.torratec.lymouser.utils.LMPreference
import com.torratec.lymouser.utils.LMUtils
import com.torratec.lymouser.views.LMSpinner
import com.torratec.lymouser.views.font.gotham.LMGothamRoundedBoldTextView
import com.torratec.lymouser.views.font.gotham.LMGothamRoundedBookEditText
import com.torratec.lymouser.views.font.gotham.LMGothamRoundedBookTextView

import java.util.ArrayList

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class LMChangePhoneFragment : LMBaseFragment(), View.OnClickListener {
    /**
     * Dial-code selection for the current number. It is seeded with the first list entry and
     * replaced by the spinner callback or the dialog. setCountryData dereferences it with !!, so
     * it must be set before that call.
     */
    private var selectedCountryCodeModelOld: CountryCode? = null
    /**
     * Dial-code selection for the new number. submitNewNumber reads the country_code_new_text
     * label, not this model, and setCountryData fills that label from this model.
     */
    private var selectedCountryCodeModelNew: CountryCode? = null
    private var isExpanded = false
    /**
     * Read by onActivityResult to choose which label, old or new, receives a returned dial code.
     */
    private var isOldCodeSelection = false
    /**
     * Country list parsed from assets. The dialog receives this list as COUNTRY_LIST, while each
     * spinner gets its own shallow clone of it.
     */
    private var countryCodeList: ArrayList<CountryCode>? = null
    /**
     * One request object is reused for every submission; submitNewNumber overwrites both of its
     * fields each time.
     */
    private var changeNumberRequest = LMChangePhoneNumberRequest()
    /**
     * The in-flight change-number call, held so onDestroyView can cancel it.
     */
    private var changeMobileCall: Call<*>? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        val view = inflater.inflate(R.layout.fragment_change_number, container, false)
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Both steps use requireView(), which only works once onCreateView has returned a view.
        // That is why they run here and not in onCreateView.
        super.onViewCreated(view, savedInstanceState)
        initViews()
        bindClickListeners()
    }

    fun setHeader() {
        (activityContext as LMContainerActivity)
            .setHeaderName(activityContext.resources.getString(R.string.change_mobile_number))
    }


    fun bindClickListeners() {
        (requireView().findViewById<View>(R.id.country_code_text) as LMGothamRoundedBookTextView).setOnClickListener(
            this
        )
        (requireView().findViewById<View>(R.id.country_code_new_text) as LMGothamRoundedBookTextView).setOnClickListener(
            this
        )
        (requireView().findViewById<View>(R.id.change_number_continue) as LMGothamRoundedBoldTextView).setOnClickListener(
            this
        )
    }

    /**
     * Builds the OTP fragment's arguments from the server response, the new dial-code label and
     * the new number with spaces removed. For example, "12 345 678" becomes "12345678". The fields
     * are read when the response arrives, so any edits made while the request was pending are
     * included.
     */
    internal fun validateOtpView(lmotpResponse: LMOTPResponse?) {
        val fragment = LMMobileNumberOTPFragment()
        val bundle = Bundle()
        bundle.putSerializable("lmotpResponse", lmotpResponse)
        bundle.putString(
            "MOBILE_CODE",
            LMUtils.getValueFromView(
                requireView().findViewById<View>(R.id.country_code_new_text) as LMGothamRoundedBookTextView
            )
        )
        bundle.putString(
            "MOBILE_NUMBER",
            LMUtils.getValueFromView(
                requireView().findViewById<View>(R.id.new_mobile_number) as LMGothamRoundedBookEditText
            )!!.replace(" ", "")
        )
        fragment.setArguments(bundle)
        val fm = activityContext.supportFragmentManager
        val transaction = fm.beginTransaction()
        // The four animations are enter, exit, pop-enter and pop-exit, so the OTP screen slides up
        // on open and slides down when popped.
        transaction.setCustomAnimations(
            R.anim.slide_in_up,
            R.anim.slide_out_down,
            R.anim.slide_in_up,
            R.anim.slide_out_down
        )

        // add() keeps this fragment underneath, and the back-stack entry lets Back remove the OTP
        // screen and return here.
        transaction.add(R.id.fragment_container, fragment, "mobileOTO")
            .addToBackStack("mobileOTO")
            .commit()
    }

    fun fetchCountryCodes() {

        // Applies LMUtils' input filter with the value 16 to the new-number field before any data
        // is loaded.
        LMUtils.setInputFilter(
            requireView().findViewById<View>(R.id.new_mobile_number) as LMGothamRoundedBookEditText,
            16
        )
        countryCodeList = ArrayList()
        // Generic types are erased at runtime, so Gson needs a TypeToken to know it should build a
        // List of CountryCode.
        val listType = object : TypeToken<List<CountryCode?>?>() {}.type
        val jsonObject = LMUtils.loadJSONFromAsset(activityContext)
        val list = Gson().fromJson<List<CountryCode>>(jsonObject, listType)
        for (countryCode in list) {
            countryCodeList!!.add(countryCode)
        }
        // Spinners are wired before the selections are seeded. The list must hold at least one
        // entry, because index 0 is read right after.
        setupSpinners(countryCodeList!!)
        selectedCountryCodeModelOld = countryCodeList!![0]
        selectedCountryCodeModelNew = countryCodeList!![0]
        setCountryData()
    }

    /**
     * Renders both selections. If a dial code is null, the label keeps whatever text it had. If a
     * flag is null, Glide clears the ImageView so no stale flag stays visible. The flag value is a
     * path appended to BASE_URL.
     */
    fun setCountryData() {
        if (selectedCountryCodeModelOld!!.dial_code != null) LMUtils.setValueToView(
            requireView().findViewById<View>(R.id.country_code_text) as LMGothamRoundedBookTextView,
            selectedCountryCodeModelOld!!.dial_code
        )
        if (selectedCountryCodeModelNew!!.dial_code != null) LMUtils.setValueToView(
            requireView().findViewById<View>(R.id.country_code_new_text) as LMGothamRoundedBookTextView,
            selectedCountryCodeModelNew!!.dial_code
        )

        if (selectedCountryCodeModelOld!!.flag != null) Glide
            .with(activityContext)
            .load(LMAPIConstants.BASE_URL + selectedCountryCodeModelOld!!.flag).listener(
                object : RequestListener<Drawable> {
                    // Returning false leaves failure handling to Glide's default behaviour.
                    override fun onLoadFailed(
                        e: GlideException?, model: Any?, target: Target<Drawable>?, isFirstResource: Boolean
                    ): Boolean = false

                    // Returning false lets Glide place the drawable into the target itself.
                    override fun onResourceReady(
                        resource: Drawable?, model: Any?, target: Target<Drawable>?,
                        dataSource: DataSource?, isFirstResource: Boolean
                    ): Boolean = false
                }
            ).into(requireView().findViewById<View>(R.id.flag_image) as ImageView)
        else Glide.with(activityContext).clear(requireView().findViewById<View>(R.id.flag_image))

        if (selectedCountryCodeModelNew!!.flag != null) Glide
            .with(activityContext)
            .load(LMAPIConstants.BASE_URL + selectedCountryCodeModelNew!!.flag).listener(
                object : RequestListener<Drawable> {
                    override fun onLoadFailed(
                        e: GlideException?, model: Any?, target: Target<Drawable>?, isFirstResource: Boolean
                    ): Boolean = false

                    override fun onResourceReady(
                        resource: Drawable?, model: Any?, target: Target<Drawable>?,
                        dataSource: DataSource?, isFirstResource: Boolean
                    ): Boolean = false
                }
            ).into(requireView().findViewById<View>(R.id.flag_image_new) as ImageView)
        else Glide.with(activityContext).clear(requireView().findViewById<View>(R.id.flag_image_new))
    }

    fun setupSpinners(countryCode: ArrayList<CountryCode>) {
        // The clone copies the list, not the CountryCode objects, so both adapters share the same
        // entries but have separate lists.
        val oldCountryArrayAdapter = LMCountryAdapter(
            activityContext, R.layout.spinner_item,
            countryCode.clone() as List<CountryCode>, object : LMCountryAdapter.ClickLanguage {
                // Stores the tapped entry as the old selection, closes the old spinner's dropdown
                // and re-renders both sides.
                override fun clickLanguage(code: CountryCode?) {
                    isExpanded = false
                    selectedCountryCodeModelOld = code
                    LMUtils.hideSpinnerDropDown(requireView().findViewById<LMSpinner>(R.id.country_code_old_spinner))
                    setCountryData()
                }
            }, false
        )

        val newCountryArrayAdapter = LMCountryAdapter(
            activityContext, R.layout.spinner_item,
            countryCode.clone() as List<CountryCode>, object : LMCountryAdapter.ClickLanguage {
                // Same as the old spinner's callback, but it updates the new-number selection and
                // closes the new spinner.
                override fun clickLanguage(code: CountryCode?) {
                    isExpanded = false
                    selectedCountryCodeModelNew = code
                    LMUtils.hideSpinnerDropDown(requireView().findViewById<LMSpinner>(R.id.country_code_new_spinner))
                    setCountryData()
                }
            }, false
        )

        (requireView().findViewById<View>(R.id.country_code_old_spinner) as LMSpinner).setAdapter(
            oldCountryArrayAdapter
        )
        (requireView().findViewById<View>(R.id.country_code_new_spinner) as LMSpinner).setAdapter(
            newCountryArrayAdapter
        )
    }


    /**
     * The dialog receives the side's current selection and the full list. The listener is attached
     * after show(), which only commits a transaction, so it is in place before the dialog can
     * deliver a selection.
     */
    fun showCountryCodeDialog(oldCode: Boolean) {
        val countryCodeDialog = LMCountryCodeDialog()
        val bundle = Bundle()
        if (oldCode) {
            bundle.putSerializable("SELECTED_COUNTRY", selectedCountryCodeModelOld)
        } else {
            bundle.putSerializable("SELECTED_COUNTRY", selectedCountryCodeModelNew)
        }
        bundle.putSerializable("COUNTRY_LIST", countryCodeList)
        countryCodeDialog.setArguments(bundle)
        countryCodeDialog.show(activityContext.supportFragmentManager, "COUNTRY")
        countryCodeDialog.setSelectCountryCode(object : LMCountryCodeDialog.SelectCountryCode {
            override fun selectCountryCode(countryData: CountryCode) {
                // The dialog is dismissed here, in this callback, and then the chosen entry
                // updates the side named by oldCode.
                countryCodeDialog.dismiss()
                if (oldCode) {
                    selectedCountryCodeModelOld = countryData
                } else {
                    selectedCountryCodeModelNew = countryData
                }
                setCountryData()
            }
        })

    }

    internal fun initViews() {
        fetchCountryCodes()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // For request 1002, the returned COUNTRY_CODE only changes a label's text. The selected
        // models and flags stay as they were, and a null dial code changes nothing.
        when (requestCode) {
            1002 -> {
                if (data != null) {
                    val extras = data.extras
                    if (extras != null) {
                        val code = extras.getSerializable("COUNTRY_CODE") as CountryCode
                        if (code.dial_code != null) {
                            if (isOldCodeSelection) LMUtils.setValueToView(
                                requireView().findViewById<View>(R.id.country_code_text) as LMGothamRoundedBookTextView,
                                code.dial_code
                            ) else LMUtils.setValueToView(
                                requireView().findViewById<View>(R.id.country_code_new_text) as LMGothamRoundedBookTextView,
                                code.dial_code
                            )
                        }
                    }
                }
            }
        }
    }

    override fun onClick(v: View) {
        when (v.id) {
            // The run/return wrapper behaves the same as the plain calls in the other branches.
            R.id.country_code_text -> {run { showCountryCodeDialog(true)}
                return}
            R.id.country_code_new_text -> showCountryCodeDialog(false)
            R.id.change_number_continue -> submitNewNumber()
        }
    }

    fun submitNewNumber() {
        // A null value from getValueFromView counts as no number entered. The user gets a toast
        // and an inline error, and nothing is sent.
        if (LMUtils.getValueFromView(requireView().findViewById<View>(R.id.new_mobile_number) as LMGothamRoundedBookEditText) == null) {

            showToast(activityContext.resources.getString(R.string.enter_new_mobile), 4)

            LMUtils.setValidationStatus(
                requireView().findViewById<View>(R.id.new_mobile_number) as LMGothamRoundedBookEditText, requireView().findViewById(
                    R.id.status_new_mobile_number
                ),false,getString(R.string.enter_new_mobile)
            )
            return
        } else {
            // Marks the field valid, clearing any earlier "enter number" error.
            LMUtils.setValidationStatus(
                requireView().findViewById<View>(R.id.new_mobile_number) as LMGothamRoundedBookEditText, requireView().findViewById(
                    R.id.status_new_mobile_number
                ),true,getString(R.string.enter_new_mobile)
            )
        }

        val numberCode = LMUtils.getValueFromView(
            requireView().findViewById<View>(R.id.new_mobile_number) as LMGothamRoundedBookEditText
        )!!
        // A leading zero is rejected because the dial code is prefixed to the number. For example,
        // "012345" fails while "12345" passes.
        if (numberCode.startsWith("0")) {
            showToast(
                activityContext.resources.getString(R.string.validation_mobile_startwithzero),
                4
            )

            LMUtils.setValidationStatus(requireView().findViewById<View>(R.id.new_mobile_number) as LMGothamRoundedBookEditText,
                requireView().findViewById(R.id.status_new_mobile_number), false,
                getString(R.string.validation_mobile_startwithzero))
            return
        } else {
            LMUtils.setValidationStatus(requireView().findViewById<View>(R.id.new_mobile_number) as LMGothamRoundedBookEditText,
                requireView().findViewById(R.id.status_new_mobile_number), true,
                getString(R.string.validation_mobile_startwithzero))
        }
        // The new number is the new dial-code label followed by the digits with spaces stripped.
        // For example, "+44" and "12 345 678" give "+4412345678".
        changeNumberRequest.newmobile = LMUtils.getValueFromView(
            requireView().findViewById<View>(R.id.country_code_new_text) as LMGothamRoundedBookTextView
        )!! + LMUtils.getValueFromView(requireView().findViewById<View>(R.id.new_mobile_number) as LMGothamRoundedBookEditText)!!.replace(
            " ",
            ""
        )
        changeNumberRequest.sessionId = LMPreference.getSessionId(activityContext)
        // This is paired with requestDidFinish, which the code calls in both onResponse and
        // onFailure.
        requestDidStart()
        val apiService = LMRetrofitClient.create(activityContext)
        val call = apiService.changeMobile(changeNumberRequest)
        // Stored before enqueue so a view teardown can cancel the call at any point.
        changeMobileCall = call
        call.enqueue(object : Callback<LMOTPResponse?> {
            override fun onResponse(
                call: Call<LMOTPResponse?>, response: Response<LMOTPResponse?>
            ) {
                // Runs first, whatever the body holds, so the pending state always ends. A null
                // body ends there without a message.
                requestDidFinish()
                val lmotpResponse = response.body()
                if (lmotpResponse != null) {
                    when (lmotpResponse.statusCode) {
                        // Status 10000 shows the server message and opens the OTP screen.
                        10000 -> {
                            showToast(lmotpResponse.message!!, 2)
                            validateOtpView(lmotpResponse)
                        }

                        // session no longer valid
                        30000 -> {
                            // Shows the message if there is one, then logs out through the host
                            // activity, which must be an LMBaseActivity.
                            lmotpResponse.message?.let {
                                showToast(
                                    it,
                                    1
                                )
                            }
                            (activityContext as LMBaseActivity).logout()
                        }
                        else -> lmotpResponse.message?.let {
                            showToast(
                                it,
                                1
                            )
                        }
                    }
                }
            }

            override fun onFailure(call: Call<LMOTPResponse?>, t: Throwable) {
                requestDidFinish()
                // A call cancelled by onDestroyView still ends the pending state but shows no
                // toast.
                if (!call.isCanceled) showToast(t.localizedMessage, 1)
            }


        })
    }

    override fun onDestroyView() {
        // Cancelling before the view is destroyed stops the success path from reaching
        // validateOtpView, which calls requireView() and would throw once the view is gone.
        changeMobileCall?.cancel()
        changeMobileCall = null
        super.onDestroyView()
    }
}
