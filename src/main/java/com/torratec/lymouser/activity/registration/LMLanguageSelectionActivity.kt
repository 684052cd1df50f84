/*
 * Shows the first registration screen, where the user picks English, French or German. Picking a
 * language stores its name and derived code in preferences, applies it to the app, queues a
 * language-change request and relaunches this activity with the SHOW_INFO_DIALOG extra. On
 * relaunch, setupViews sees that extra and opens a near full-screen info dialog whose two buttons
 * lead to mobile number entry or onboarding. onCreate must call setContentView before setupViews,
 * since setupViews looks up the language views and fills the list that onClick indexes.
 */
package com.torratec.lymouser.activity.registration

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.Point
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.Toast

import com.torratec.lymouser.R
import com.torratec.lymouser.activity.LMBaseActivity
import com.torratec.lymouser.api.LMRetrofitClient
import com.torratec.lymouser.api.request.LMBaseRequest
import com.torratec.lymouser.api.response.LMBaseResponse
import com.torratec.lymouser.app.LMApplication
import com.torratec.lymouser.models.CountryCode
import com.torratec.lymouser.models.LMUserData
import com.torratec.lymouser.utils.LMPreference
import com.torratec.lymouser.utils.LMUserAuthPreference
import com.torratec.lymouser.utils.LMUtils

import kotlinx.android.synthetic.main.activity_lm_language_selection.*

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class LMLanguageSelectionActivity : LMBaseActivity(), View.OnClickListener {


    /**
     * Stays null until setupViews fills it; onClick relies on its order, with English at 0, French
     * at 1 and German at 2.
     */
    var languages: MutableList<CountryCode>? = null


    /**
     * called when language is selected by user.
     * saves and applies the selected language, notifies the server
     * and restarts this screen so that the info dialog is shown.
     *
     * @param countryCode the selected language
     */

    fun selectLanguage(countryCode: CountryCode) {
        // The name is stored first and then read back, so the code below comes from the stored
        // value rather than the argument; a null name throws here before anything is saved.
        LMPreference.setSelectedLanguageName(activityContext, countryCode.name!!)
        val languageName = LMPreference.getSelectedLanguageName(activityContext)

        val localLanguage = LMUtils.getLanguageCodes(languageName)
        LMUserAuthPreference.saveLanguageCode(this, localLanguage)
        LMPreference.setFirstTime(activityContext, false)
        LMUtils.setLanguage(activityContext, localLanguage)

        // The request is only queued, so this screen restarts before the server answers.
        changeAppLanguageOnServer()

        // The extra goes on this activity's own intent, which is then reused to start a fresh
        // copy; that copy's setupViews reads it and shows the info dialog.
        intent.putExtra("SHOW_INFO_DIALOG", true)
        finish()
        startActivity(intent)
        // Passing 0 for both animations makes the restart appear in place.
        overridePendingTransition(0, 0)
    }

    private fun changeAppLanguageOnServer() {
        LMUserAuthPreference.saveApiToken(activityContext, "YOUR_API_TOKEN")
        val request = LMBaseRequest()
        request.sessionId = LMPreference.getSessionId(activityContext)
        val service = LMRetrofitClient.create(activityContext)
        val call = service.changeMyAppLanguage(request)
        // Only failures are reported, as a long toast with the error message; any response is
        // ignored.
        call.enqueue(object : Callback<LMBaseResponse> {
            override fun onFailure(call: Call<LMBaseResponse>, t: Throwable) {
                LMUtils.showToastOnTop(this@LMLanguageSelectionActivity, t.localizedMessage, Toast.LENGTH_LONG)
            }

            override fun onResponse(call: Call<LMBaseResponse>, response: Response<LMBaseResponse>) {
            }

        })
    }

    private fun setupViews() {
        languages = ArrayList()
        val default = CountryCode()
        default.name = "English"
        default.flag = "flags/US.png"
        default.code = "en"
        languages!!.add(default)

        val f = CountryCode()
        f.name = "French"
        f.flag = "flags/FR.png"
        f.code = "fr"
        languages!!.add(f)

        val s = CountryCode()
        s.name = "German"
        s.flag = "flags/DE.png"
        s.code = "de"
        languages!!.add(s)

        findViewById<View>(R.id.lan_eng).setOnClickListener(this)
        findViewById<View>(R.id.lan_dr).setOnClickListener(this)
        findViewById<View>(R.id.lan_fr).setOnClickListener(this)

        // Defaults to false, so a launch without the extra shows only the language list.
        if (intent.getBooleanExtra("SHOW_INFO_DIALOG", false)) {
            showInfoDialog()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val userData: LMUserData? = LMPreference.getUserData(this)
        if (userData != null) {
            LMApplication.instance?.setUserIdentity(userData)
        }
        LMApplication.instance?.trackUxCamEvents("user_open_app")

        // The !! throws if the application instance or its map is missing; device info is added to
        // that shared map before it is tracked.
        val map = LMApplication.instance?.getMap()
        map!!["info"] = LMUtils.getDeviceInfo()
        LMApplication.instance?.trackUxCamEvents("devices", map)
        LMApplication.instance?.tagScreenName("Language")
        setContentView(R.layout.activity_lm_language_selection)
        setupViews()

        if ("stag".equals("live", ignoreCase = true))
            LMUtils.setValueToView(lymo_version, "V_live_" + LMUtils.getAppVersion(this))

        else if ("semiLive".equals("live", ignoreCase = true))
            LMUtils.setValueToView(lymo_version, "V_live_" + LMUtils.getAppVersion(this))


        else
            LMUtils.setValueToView(lymo_version, "V${LMUtils.getAppVersion(this)}")

    }

    private fun showInfoDialog() {
        val alertDialog = Dialog(activityContext)
        alertDialog.requestWindowFeature(1)
        alertDialog.setContentView(R.layout.dialog_lymo_info)
        alertDialog.window!!.setBackgroundDrawableResource(android.R.color.transparent)
        // Not cancelable, so only the skip or learnHowLymoWorks buttons close it.
        alertDialog.setCancelable(false)
        val wm = activityContext.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val display = wm.defaultDisplay
        val size = Point()
        display.getSize(size)
        // The dialog is sized to the display minus fixed pixel margins; on a 1080 by 1920 display
        // it becomes 1060 by 1840.
        val width = size.x - 20
        val height = size.y - 80
        val lp = WindowManager.LayoutParams()
        lp.copyFrom(alertDialog.window!!.attributes)
        lp.width = width
        lp.height = height
        alertDialog.window!!.attributes = lp
        alertDialog.show()
        // Listeners are attached after show(); this activity is not finished here, so it stays
        // beneath the next screen.
        alertDialog.findViewById<View>(R.id.skip).setOnClickListener {
            alertDialog.dismiss()
            startActivity(Intent(activityContext, LMEnterMobileNumberActivity::class.java))
            LMUtils.setEnterAnimation(this@LMLanguageSelectionActivity)
        }
        alertDialog.findViewById<View>(R.id.learnHowLymoWorks).setOnClickListener {
            alertDialog.dismiss()
            startActivity(Intent(activityContext, LMOnBoardingActivity::class.java))
            LMUtils.setEnterAnimation(this@LMLanguageSelectionActivity)
        }
    }

    /**
     * Views are compared by identity against fresh lookups; a click from any other view does
     * nothing.
     */
    override fun onClick(v: View?) {
        if (v === findViewById<View>(R.id.lan_eng))
            selectLanguage(languages!![0])
        else if (v === findViewById<View>(R.id.lan_fr))
            selectLanguage(languages!![1])
        else if (v === findViewById<View>(R.id.lan_dr))
            selectLanguage(languages!![2])
    }



}
