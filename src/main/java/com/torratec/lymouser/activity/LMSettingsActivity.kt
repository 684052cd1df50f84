/*
 * Runs the settings screen, where the user picks an app language from a spinner and turns two
 * promotion switches on or off, keeping both in step with the server. onCreate sets the layout,
 * fills the header and the language list, wires the listeners, then asks the server for the
 * current promotion flags. The settings layout is shown only once that request ends, whether it
 * succeeded or failed. Picking a language saves it, sends a change request, returns RESULT_OK and
 * closes the screen. Toggling either switch sends the states of both switches.
 */
package com.torratec.lymouser.activity

import android.app.Activity
import android.os.Bundle
import android.view.View
import android.widget.Spinner
import android.widget.Toast

import com.torratec.lymouser.R
import com.torratec.lymouser.adapter.LMLanguageAdapter
import com.torratec.lymouser.api.LMRetrofitClient
import com.torratec.lymouser.api.request.LMBaseRequest
import com.torratec.lymouser.api.request.LMSetPromoRequest
import com.torratec.lymouser.api.response.LMBaseResponse
import com.torratec.lymouser.api.response.LMPromoResponse
import com.torratec.lymouser.app.LMApplication
import com.torratec.lymouser.models.LMLanguageData
import com.torratec.lymouser.utils.LMPreference
import com.torratec.lymouser.utils.LMUserAuthPreference
import com.torratec.lymouser.utils.LMUtils
import com.torratec.lymouser.views.LMSpinner

import kotlinx.android.synthetic.main.activity_lm_settings_new.*

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class LMSettingsActivity : LMBaseActivity(), View.OnClickListener {

    /**
     * Code of the language picked in the drop-down; it is set just before saveSelectedLanguage,
     * which force-unwraps it.
     */
    private var selectedLanguage: String? = null
    /**
     * Rebuilt from scratch on each setupLanguageSpinner call, with the current language taken out,
     * so it holds the choices the adapter shows.
     */
    private var languages: ArrayList<LMLanguageData>? = null
    /**
     * Stays null when the stored name matches none of the three entries; remove(null) then removes
     * nothing and all three are offered.
     */
    var selectedLanguageData: LMLanguageData? = null
    /**
     * Leaving by the system back button reports RESULT_CANCELED, the same as the header back arrow
     * does through cancel().
     */
    override fun onBackPressed() {
        setResult(Activity.RESULT_CANCELED)
        super.onBackPressed()
    }

    fun setupScreen() {
        LMApplication.getInstance()?.tagScreenName("Settings")
        LMUtils.setValueToView(header_text, activityContext.resources.getString(R.string.settings))

        setupLanguageSpinner()
    }

    fun setupLanguageSpinner() {
        val language = LMPreference.getSelectedLanguageName(activityContext)
        // The label is built as "CODE - display name" from the stored language name; the flag on
        // the next line comes from that same stored name.
        LMUtils.setValueToView(change_language_new, LMUtils.getLanguageCodes(language).toUpperCase()+" - "+LMUtils.getLanguageForDisplay(activityContext, language))
        LMUtils.setDrawableToImageView(flag_image_new, LMUtils.getLanguageFlagDrawable(LMPreference.getSelectedLanguageName(activityContext)))
        languages = ArrayList()
        val english = LMLanguageData()
        english.name = "English"
        english.code = "en"
        english.flag = R.drawable.english_lang
        languages!!.add(english)

        val french = LMLanguageData()
        french.name = "French"
        french.code = "fr"
        french.flag = R.drawable.french_lang
        languages!!.add(french)

        val german = LMLanguageData()
        german.name = "German"
        german.code = "de"
        german.flag = R.drawable.german_lang
        languages!!.add(german)
        // Each index follows the order the entries were added: English 0, French 1, German 2.
        when (language) {
            "English" -> selectedLanguageData = languages!![0]
            "French" -> selectedLanguageData = languages!![1]
            "German" -> selectedLanguageData = languages!![2]
        }
        // The current language is not offered in the drop-down
        languages!!.remove(selectedLanguageData)
        // The callback runs when a row in the drop-down is tapped and applies that choice at once,
        // with no confirm step.
        val spinnerAdapter = LMLanguageAdapter(activityContext, R.layout.adapter_language, languages!!, object : LMLanguageAdapter.ClickLanguage{
            override fun clickLanguage(languageData: LMLanguageData?) {
                if(languageData!=null){
                        LMUtils.setValueToView(change_language_new, languageData.code?.toUpperCase() + " - " + LMUtils.getLanguageForDisplay(activityContext, languageData.name))
                        LMUtils.setDrawableToImageView(flag_image_new, languageData.flag)
                        // name is force-unwrapped; it is safe here because every entry built above
                        // has its name set.
                        LMPreference.setSelectedLanguageName(activityContext, languageData.name!!)
                        selectedLanguage = languageData.code
                        // saveSelectedLanguage ends the activity, so hiding the drop-down on the
                        // next line runs after finish has been requested.
                        saveSelectedLanguage()
                        LMUtils.hideSpinnerDropDown(change_language_spinner_new)
                }
            }

        })
        change_language_spinner_new.adapter = spinnerAdapter
    }

    fun setClickListeners() {
        arrow_down.setOnClickListener(this)
        change_language_new.setOnClickListener(this)
        header_back.setOnClickListener(this)
        promo_inapp_switch.setOnClickListener(this)
        promo_byemail_switch.setOnClickListener(this)
        // Swaps the arrow icon so it points up while the drop-down is open and down once it
        // closes.
        change_language_spinner_new.setSpinnerEventsListener(object : LMSpinner.OnSpinnerEventsListener{
            override fun onSpinnerOpened(spin: Spinner) {
                arrow_down.setImageResource(R.drawable.up_arrow)
            }

            override fun onSpinnerClosed(spin: Spinner) {
                arrow_down.setImageResource(R.drawable.arrow_down)

            }

        })
    }

    fun cancel() {
        setResult(Activity.RESULT_CANCELED)
        finish()
    }

    fun saveSelectedLanguage() {
        // Stored in lowercase; this throws if selectedLanguage is still null, so only the language
        // callback should call it.
        LMUserAuthPreference.saveLanguageCode(this, selectedLanguage!!.toLowerCase())
        changeAppLanguage()
        setResult(Activity.RESULT_OK)
        // finish runs straight after the change request is queued and does not wait for it.
        getActivityContext().finish()
    }

    fun changeAppLanguage() {
        val languageRequest = LMBaseRequest()
        // The request carries only the session id; the onResponse callback below ignores the
        // answer, and only a failure is reported.
        languageRequest.sessionId = LMPreference.getSessionId(activityContext)
        LMRetrofitClient.create(activityContext).changeMyAppLanguage(languageRequest)
            .enqueue(object : Callback<LMBaseResponse> {
                override fun onFailure(call: Call<LMBaseResponse>, t: Throwable) {
                    LMUtils.showToastOnTop(this@LMSettingsActivity, t.localizedMessage, Toast.LENGTH_LONG)
                }

                override fun onResponse(
                    call: Call<LMBaseResponse>,
                    response: Response<LMBaseResponse>
                ) {

                }

            })
    }

    fun fetchPromoStatus() {
        val fetchPromo = LMBaseRequest()
        fetchPromo.sessionId = LMPreference.getSessionId(activityContext)
        // Every requestDidStart here is matched by a requestDidFinish in both callbacks, so the
        // loading state is always cleared.
        requestDidStart()
        LMRetrofitClient.create(activityContext).getPromoStatus(fetchPromo)
            .enqueue(object : Callback<LMPromoResponse> {
                override fun onFailure(call: Call<LMPromoResponse>, t: Throwable) {
                    requestDidFinish()
                    // The layout starts hidden and is shown even on failure, so the user still
                    // sees the switches in their default state.
                    settingsLayout.visibility = View.VISIBLE
                    LMUtils.showToastOnTop(this@LMSettingsActivity, t.localizedMessage, Toast.LENGTH_LONG)
                }

                override fun onResponse(
                    call: Call<LMPromoResponse>,
                    response: Response<LMPromoResponse>
                ) {
                    requestDidFinish()
                    val promoResponse = response.body()
                    if (promoResponse != null) {
                        // 10000 applies the returned flags; 30000 shows the message and logs out;
                        // any other code only shows the message. A null body skips all three, but
                        // the layout is still revealed.
                        if (promoResponse.statusCode != null && 10000 == promoResponse.statusCode) {
                            setPromoSwitches(promoResponse.data)
                        } else if (promoResponse.statusCode != null && 30000 == promoResponse.statusCode) {
                            showToast(promoResponse.message!!, Toast.LENGTH_LONG)
                            logout()
                        } else {
                            showToast(promoResponse.message!!, Toast.LENGTH_LONG)
                        }
                    }
                    settingsLayout.visibility = View.VISIBLE
                }

            })
    }

    /**
     * Null data leaves both switches as they are; the flags inside are force-unwrapped when data
     * is present.
     */
    fun setPromoSwitches(data: LMPromoResponse.Data?) {
        if (data != null) {
            promo_inapp_switch.isChecked = data.recievePromoViaApp!!
            promo_byemail_switch.isChecked = data.recievePromoViaEmail!!
        }
    }

    override fun onClick(v: View?) {
        when(v?.id){
            R.id.header_back -> cancel()
            // Tapping the language label or the arrow opens the spinner as if it had been tapped
            // itself.
            R.id.change_language_new, R.id.arrow_down -> change_language_spinner_new.performClick()
            R.id.promo_inapp_switch -> saveInAppPromo()
            R.id.promo_byemail_switch -> saveEmailPromo()
        }
    }

    fun updatePromoStatus() {
        val promoRequest = LMSetPromoRequest()
        promoRequest.sessionId = LMPreference.getSessionId(activityContext)
        // Both switches are read in their current state, so toggling one resends the other one's
        // value unchanged.
        promoRequest.recievePromoViaApp = promo_inapp_switch.isChecked
        promoRequest.recievePromoViaEmail = promo_byemail_switch.isChecked

        requestDidStart()
        LMRetrofitClient.create(activityContext).setPromoStatus(promoRequest)
            .enqueue(object : Callback<LMBaseResponse> {
                // On failure the switch keeps its new position even though the server did not
                // store it.
                override fun onFailure(call: Call<LMBaseResponse>, t: Throwable) {
                    requestDidFinish()
                    LMUtils.showToastOnTop(this@LMSettingsActivity, t.localizedMessage, Toast.LENGTH_LONG)
                }

                override fun onResponse(
                    call: Call<LMBaseResponse>,
                    response: Response<LMBaseResponse>
                ) {
                    requestDidFinish()
                    val baseResponse = response.body()
                    if (baseResponse != null) {
                        if (baseResponse.statusCode != null && 10000 == baseResponse.statusCode) {
                            // A duration of 2 is passed here, while every other branch uses
                            // Toast.LENGTH_LONG.
                            showToast(baseResponse.message!!, 2)
                        } else if (baseResponse.statusCode != null && 30000 == baseResponse.statusCode) {
                            showToast(baseResponse.message!!, Toast.LENGTH_LONG)
                            logout()
                        } else {
                            showToast(baseResponse.message!!, Toast.LENGTH_LONG)
                        }
                    }
                }

            })

    }

    /**
     * Both handlers send the same full request; having two handlers only keeps a separate entry
     * per switch in onClick.
     */
    fun saveInAppPromo() {
        updatePromoStatus()
    }

    fun saveEmailPromo() {
        updatePromoStatus()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout must be set before setupScreen and setClickListeners, because they reach
        // views through the synthetic layout properties.
        setContentView(R.layout.activity_lm_settings_new)
        setupScreen()
        setClickListeners()
        fetchPromoStatus()
    }
}
