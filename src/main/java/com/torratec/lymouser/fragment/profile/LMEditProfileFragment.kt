/*
 * Shows the signed-in user's profile for editing and sends changes, a new photo or an account
 * deletion to the server. After the view is created, the day, month, year and title spinners are
 * filled, the profile is fetched, and click listeners are attached; every tap goes through onClick
 * to a handler. Each network call wraps its enqueue in requestDidStart and requestDidFinish. A
 * reply with status 30000 shows its message and logs the activity out. A successful save or photo
 * upload sets the shared LMConstants.PROFILE_UPDATED flag, which onResume and updateMobileNumber
 * clear when they rebuild the mobile number from preferences.
 */
package com.torratec.lymouser.fragment.profile

import android.app.DatePickerDialog
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Point
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.github.siyamed.shapeimageview.CircularImageView
import com.github.siyamed.shapeimageview.ShaderImageView
import com.google.firebase.auth.FirebaseAuth
import com.torratec.lymouser.R
import com.torratec.lymouser.activity.LMBaseActivity
import com.torratec.lymouser.activity.LMContainerActivity
import com.torratec.lymouser.activity.registration.LMLanguageSelectionActivity
import com.torratec.lymouser.adapter.LMTitleAdapter
import com.torratec.lymouser.api.LMRetrofitClient
import com.torratec.lymouser.api.request.LMBaseRequest
import com.torratec.lymouser.api.request.LMUpdateProfileRequest
import com.torratec.lymouser.api.response.LMBaseResponse
import com.torratec.lymouser.api.response.LMUpdateImageResponse
import com.torratec.lymouser.api.response.LMUserDataResponse
import com.torratec.lymouser.app.LMApplication
import com.torratec.lymouser.app.LMConstants
import com.torratec.lymouser.fcm.LMDeleteTokenService
import com.torratec.lymouser.fragment.LMBaseFragment
import com.torratec.lymouser.models.LMUserData
import com.torratec.lymouser.utils.LMPreference
import com.torratec.lymouser.utils.LMUserAuthPreference
import com.torratec.lymouser.utils.LMUtils
import com.torratec.lymouser.views.LMSpinner
import com.torratec.lymouser.views.font.gotham.LMGothamRoundedBookTextView
import com.onesignal.OneSignal

import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

import kotlinx.android.synthetic.main.fragment_edit_profile.*

import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * One onClick serves every tappable view. The spinner events listener is used only to flip the
 * arrow on the title text.
 */
class LMEditProfileFragment : LMBaseFragment(), View.OnClickListener, LMSpinner.OnSpinnerEventsListener {

    /**
     * Held so only one confirm dialog exists at a time. Either dialog button resets it to null, so
     * the next tap builds a fresh dialog.
     */
    private var confirmDialog: Dialog? = null

    /**
     * Shared by fetchProfile and deleteAccount. Only sessionId is written before each call.
     */
    internal var baseRequest: LMBaseRequest? = LMBaseRequest()

    /**
     * Filled field by field in saveProfile just before the update call.
     */
    private var profileRequest: LMUpdateProfileRequest = LMUpdateProfileRequest()

    /**
     * Ids not listed here fall through and do nothing. Day, month and year all open the same date
     * picker, which writes all three fields at once.
     */
    override fun onClick(v: View) {
        when (v.id) {
            R.id.my_profile_save -> {
                saveProfile()
            }
            R.id.my_profile_date -> {
                onDateClick()
            }
            R.id.my_profile_month -> {
                onMonthClick()
            }
            R.id.my_profile_year -> {
                onYearClick()
            }
            R.id.my_profile_mobile_number -> {
                showChangePhoneFragment()
            }
            R.id.my_profile_title -> {
                openTitleSpinner()
            }
            R.id.profile_image_edit -> {
                openImagePicker()
            }
            R.id.delete_my_account -> {
                onLogoutClick()
            }
        }
    }

    /**
     * Only inflates the layout. Lookups and listeners wait for onViewCreated, when the fragment's
     * view exists.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_edit_profile, container, false)
    }

    override fun onResume() {
        super.onResume()
        // The flag is consumed once: it is cleared before the mobile number is rebuilt from the
        // stored dialling code and number.
        if (LMConstants.PROFILE_UPDATED) {
            LMConstants.PROFILE_UPDATED = false
            LMUtils.setValueToView(view?.findViewById(R.id.my_profile_mobile_number),
                    LMPreference.getMobileCode(activityContext) + " " + LMPreference.getActualNumber(activityContext))
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Acts only for the title spinner; the day, month and year spinners leave the title arrow
     * alone. onSpinnerOpened sets the up arrow and this sets the down arrow back.
     */
    override fun onSpinnerClosed(spin: Spinner) {
        if (spin == my_profile_title_selection_spinner) {
            my_profile_title.setCompoundDrawablesWithIntrinsicBounds(0, 0,
                    R.drawable.arrow_down, 0)
        }
    }

    override fun onSpinnerOpened(spin: Spinner) {
        if (spin == my_profile_title_selection_spinner) {
            my_profile_title.setCompoundDrawablesWithIntrinsicBounds(0, 0,
                    R.drawable.up_arrow, 0)
        }
    }

    /**
     * initData runs first because it calls findViewById on the view. fetchProfile only enqueues
     * its request, so listeners are attached before the profile data arrives.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initData()
        fetchProfile()
        setClickListeners()
    }

    /**
     * Casts the host to LMContainerActivity, so it works only while this fragment sits in that
     * activity.
     */
    fun setHeader() {
        (activityContext as LMContainerActivity).setHeaderName(activityContext.resources.getString(R.string.edit_account_details))
    }

    /**
     * Decodes the picked image in two passes. The first pass reads only the size, a sample size is
     * chosen from it, and the second pass decodes a smaller bitmap. A null uri does nothing.
     */
    fun setImage(resultUri: Uri?) {
        if (resultUri != null) {
            val file = File(LMUtils.getRealPathFromURI(activityContext, resultUri))
            val options = BitmapFactory.Options()
            options.inPreferredConfig = Bitmap.Config.ARGB_8888
            // With inJustDecodeBounds set, decodeFile fills outWidth and outHeight without
            // allocating pixels.
            options.inJustDecodeBounds = true
            BitmapFactory.decodeFile(file.absolutePath, options)
            // The limit is the longer screen side. For a 4000x3000 photo on a 1080x2340 screen the
            // limit is 2340, the sample size becomes 2, and the decoded bitmap is 2000x1500.
            options.inSampleSize = calculateSampleSize(options,
                    maxOf(resources.displayMetrics.widthPixels, resources.displayMetrics.heightPixels))
            options.inJustDecodeBounds = false
            val bitmap = BitmapFactory.decodeFile(file.absolutePath,
                    options)
            // The local bitmap shows right away, before the upload's reply.
            view?.findViewById<ShaderImageView>(R.id.my_profile_user_image)!!.setImageBitmap(bitmap)
            // Sends the original file, not the downsampled bitmap.
            uploadImage(file, resultUri)
        }
    }

    /**
     * Doubles sampleSize until the longer side divided by it fits maxSize, so the result is always
     * a power of two. The division is integer division. If the bounds decode failed, outWidth and
     * outHeight are -1, the loop never runs, and the result is 1.
     */
    private fun calculateSampleSize(options: BitmapFactory.Options, maxSize: Int): Int {
        var sampleSize = 1
        while (maxOf(options.outWidth, options.outHeight) / sampleSize > maxSize) {
            sampleSize *= 2
        }
        return sampleSize
    }

    /**
     * Reloads the photo from the URL stored in preferences. It is called after a successful
     * upload.
     */
    internal fun setImage() {
        // An upload reply that arrives after the screen was left has no view to show the image in.
        if (view == null) return
        Glide.with(activityContext).load(LMPreference.getUserProfile(activityContext))
                .listener(object : RequestListener<Drawable> {
                    override fun onLoadFailed(e: GlideException?, model: Any?,
                                              target: Target<Drawable>?, isFirstResource: Boolean): Boolean {
                        // Returning false leaves failure handling to Glide and the target.
                        return false
                    }

                    // Returning false lets Glide put the drawable into the target. The listener
                    // only makes the image view visible.
                    override fun onResourceReady(resource: Drawable?, model: Any?,
                                                 target: Target<Drawable>?, dataSource: DataSource?, isFirstResource: Boolean): Boolean {
                        view?.findViewById<CircularImageView>(R.id.my_profile_user_image)?.visibility = View.VISIBLE
                        return false
                    }
                }).into(my_profile_user_image!!)
    }

    /**
     * Sends the session id to delete the account, then tears down the local sign-in state when the
     * server replies with status 10000.
     */
    fun deleteAccount() {
        baseRequest!!.sessionId = LMPreference.getSessionId(activityContext)
        requestDidStart()
        val request = LMRetrofitClient.create(activityContext)
        request.deleteAccount(baseRequest!!)
                .enqueue(object : Callback<LMBaseResponse> {
                    override fun onFailure(call: Call<LMBaseResponse>, t: Throwable) {
                        requestDidFinish()
                        LMUtils.showToastOnTop(activityContext, t.localizedMessage, 1)
                    }

                    override fun onResponse(call: Call<LMBaseResponse>, response: Response<LMBaseResponse>) {
                        requestDidFinish()
                        // A null body does nothing beyond hiding the progress. Retrofit leaves
                        // body() null for unsuccessful HTTP codes.
                        response.body()?.let {
                            when (it.statusCode) {
                                // The order is: drop the push external id, sign out of Firebase,
                                // show the reply message, replace the stored API token, clear
                                // preferences, start the token deletion service, then restart at
                                // language selection.
                                10000 -> {
                                    OneSignal.removeExternalUserId()
                                    FirebaseAuth.getInstance().signOut()
                                    LMUtils.showToastOnTop(activityContext, it.message, 2)
                                    LMUserAuthPreference.saveApiToken(activityContext, "API_TOKEN_PLACEHOLDER")
                                    LMUtils.clearPreferance(activityContext)
                                    activityContext.startService(Intent(activityContext, LMDeleteTokenService::class.java))
                                    val intent = Intent(activityContext, LMLanguageSelectionActivity::class.java)
                                    // NEW_TASK together with CLEAR_TASK removes every existing
                                    // activity in the task, so Back cannot return to signed-in
                                    // screens.
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                                    startActivity(intent)
                                }
                                30000 -> {
                                    showToast(it.message!!, 1)
                                    (activityContext as LMContainerActivity).logout()
                                }
                                // Status 20000 and any other status behave the same: the message
                                // is shown on top.
                                20000 -> {
                                    LMUtils.showToastOnTop(activityContext, it.message, 1)
                                }
                                else -> LMUtils.showToastOnTop(activityContext, it.message, 1)
                            }
                        }
                    }
                })
    }

    /**
     * Asks the server for the profile using the stored session id. Status 10000 hands the data to
     * populateFields, which also makes the profile container visible.
     */
    fun fetchProfile() {
        baseRequest!!.sessionId = LMPreference.getSessionId(activityContext)
        requestDidStart()
        val request = LMRetrofitClient.create(activityContext)
        request.getProfile(baseRequest!!)
                .enqueue(object : Callback<LMUserDataResponse> {
                    override fun onFailure(call: Call<LMUserDataResponse>, t: Throwable) {
                        requestDidFinish()
                        showToast(t.localizedMessage, 1)
                    }

                    override fun onResponse(call: Call<LMUserDataResponse>, response: Response<LMUserDataResponse>) {
                        requestDidFinish()
                        response.body()?.let {
                            when (it.statusCode) {
                                10000 -> populateFields(it.data)
                                30000 -> {
                                    it.message?.let { it1 -> showToast(it1, 1) }
                                    (activityContext as LMBaseActivity).logout()
                                }
                                else -> it.message?.let { it1 -> showToast(it1, 1) }
                            }
                        }
                    }
                })
    }

    /**
     * onDateClick, onMonthClick and onYearClick all open the same picker.
     */
    fun onDateClick() {
        showDatePicker()
    }

    fun onMonthClick() {
        showDatePicker()
    }

    fun onYearClick() {
        showDatePicker()
    }

    /**
     * Every listed view reports to this fragment's onClick. The title spinner's open and close
     * events go to onSpinnerOpened and onSpinnerClosed.
     */
    fun setClickListeners() {
        my_profile_save.setOnClickListener(this)
        my_profile_date.setOnClickListener(this)
        my_profile_title.setOnClickListener(this)
        my_profile_month.setOnClickListener(this)
        my_profile_year.setOnClickListener(this)
        profile_image_edit.setOnClickListener(this)
        my_profile_mobile_number.setOnClickListener(this)
        delete_my_account.setOnClickListener(this)
        my_profile_title_selection_spinner.setSpinnerEventsListener(this)
    }

    /**
     * The picker starts at today unless the year, month and day fields are all filled. In that
     * case it starts at the stored date.
     */
    fun showDatePicker() {
        // Get Current Date
        val c = Calendar.getInstance()

        if (view?.findViewById<LMGothamRoundedBookTextView>(R.id.my_profile_year)?.text?.isNotEmpty()!!) {
            if (view?.findViewById<LMGothamRoundedBookTextView>(R.id.my_profile_month)?.text?.isNotEmpty()!!) {
                if (view?.findViewById<LMGothamRoundedBookTextView>(R.id.my_profile_date)?.text?.isNotEmpty()!!) {
                    val dateYear = Integer.valueOf(view?.findViewById<LMGothamRoundedBookTextView>(R.id.my_profile_year)?.text.toString())
                    c[Calendar.YEAR] = dateYear
                    val dateMonth = Integer.valueOf(view?.findViewById<LMGothamRoundedBookTextView>(R.id.my_profile_month)?.text.toString())
                    // The fields hold months 1 to 12, but Calendar counts from 0. For fields "07",
                    // "03" and "1990" the calendar becomes 7 March 1990, with month index 2.
                    c[Calendar.MONTH] = dateMonth - 1
                    val dateDay = Integer.valueOf(view?.findViewById<LMGothamRoundedBookTextView>(R.id.my_profile_date)?.text.toString())
                    c[Calendar.DAY_OF_MONTH] = dateDay
                }
            }
        }

        val mYear = c.get(Calendar.YEAR)
        val mMonth = c.get(Calendar.MONTH)
        val mDay = c.get(Calendar.DAY_OF_MONTH)

        // Launch Date Picker Dialog
        val dpd = DatePickerDialog(activityContext, DatePickerDialog.OnDateSetListener { _, year, monthOfYear, dayOfMonth ->
            // Display Selected date in textbox
            view?.findViewById<LMGothamRoundedBookTextView>(R.id.my_profile_year)!!.text = year.toString()
            // Zero-pads to two digits. Month index 2 becomes "03", and day 5 becomes "05".
            val month = if ((monthOfYear + 1) < 10) "0" + (monthOfYear + 1) else (monthOfYear + 1).toString()
            view?.findViewById<LMGothamRoundedBookTextView>(R.id.my_profile_month)!!.text = month
            val day = if (dayOfMonth < 10) "0$dayOfMonth" else "" + dayOfMonth.toString()
            view?.findViewById<LMGothamRoundedBookTextView>(R.id.my_profile_date)!!.text = day
        }, mYear, mMonth, mDay)
        // The latest date the picker allows is 31 December 1999. The date is parsed with a numeric
        // pattern, so the default locale does not change its result.
        val maxDate = "1999-12-31"
        val dateFormatSettings = SimpleDateFormat("yyyy-MM-dd",
                Locale.getDefault())
        val convetedDate_isBefore = dateFormatSettings.parse(maxDate)
        val dp = dpd.datePicker
        dp.maxDate = convetedDate_isBefore.time
        dpd.show()
    }

    /**
     * Builds and shows the dialog only when none exists, so a second tap while it is open does
     * nothing.
     */
    fun showLogoutConfirmDialog() {
        if (confirmDialog == null) {
            confirmDialog = Dialog(activityContext)
            confirmDialog?.requestWindowFeature(Window.FEATURE_NO_TITLE)
            confirmDialog?.setContentView(R.layout.lymo_common_dialog)
            confirmDialog?.window!!.setBackgroundDrawableResource(android.R.color.transparent)
            val wm = activityContext.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            val display = wm.defaultDisplay
            val point = Point()
            display.getSize(point)
            // The size is the screen minus 20 px wide and 80 px high. A 1080x2340 screen gives a
            // 1060x2260 dialog.
            val width = point.x - 20
            val height = point.y - 80
            val wmlp = WindowManager.LayoutParams()
            // Copies the window's current attributes so only width and height change.
            wmlp.copyFrom(confirmDialog?.window!!.attributes)
            wmlp.width = width
            wmlp.height = height
            confirmDialog?.window!!.attributes = wmlp
            confirmDialog?.show()
            val title = confirmDialog?.findViewById<TextView>(R.id.dialog_title)
            // Reuses the common dialog layout. It shows only the title, with the logout_message
            // text, and hides the subtitle and content views.
            title!!.isAllCaps = false
            LMUtils.setValueToView(title, activityContext.resources.getString(R.string.logout_message))
            confirmDialog?.findViewById<View>(R.id.dialog_sub_title)!!.visibility = View.GONE
            confirmDialog?.findViewById<View>(R.id.dialog_content)!!.visibility = View.GONE
            confirmDialog?.findViewById<View>(R.id.dialog_no)!!.setOnClickListener {
                confirmDialog?.dismiss()
                confirmDialog = null
            }
            // Dismisses the dialog and clears the field before calling deleteAccount, so a later
            // tap can build a new dialog.
            confirmDialog!!.findViewById<View>(R.id.dialog_yes).setOnClickListener {
                confirmDialog?.dismiss()
                confirmDialog = null
                deleteAccount()
            }
        }
    }

    fun onLogoutClick() {
        showLogoutConfirmDialog()
    }

    /**
     * Adds the change-phone fragment on top of this one instead of replacing it. The back stack
     * entry "changeMobile" lets Back pop it with the reverse slide.
     */
    fun showChangePhoneFragment() {
        val manager = activityContext.supportFragmentManager
        val fragmentTransaction = manager.beginTransaction()
        fragmentTransaction.setCustomAnimations(R.anim.slide_in_up, R.anim.slide_out_down,
                R.anim.slide_in_up, R.anim.slide_out_down)
        fragmentTransaction.add(R.id.fragment_container, LMChangePhoneFragment(),
                "changeMobile").addToBackStack("changeMobile").commit()
    }

    fun openTitleSpinner() {
        // The title text is not a spinner. Clicking the title spinner programmatically opens its
        // dropdown, and a choice writes back into the title text.
        view?.findViewById<LMSpinner>(R.id.my_profile_title_selection_spinner)!!.performClick()
    }

    /**
     * Image picking is handed to the container activity, called with true.
     */
    fun openImagePicker() {
        (activityContext as LMContainerActivity).pickImage(true)
    }

    /**
     * Checks, in order, the title, first name, last name, empty email and email format. It stops
     * at the first failure, marks that field invalid and focuses it. Fields that pass are marked
     * valid. An empty title returns with no message.
     */
    fun saveProfile() {
        if (LMUtils.getValueFromView(my_profile_title) == null) {
            return
        }
        if (LMUtils.getValueFromView(my_profile_first_name) == null) {
            showToast(resources.getString(R.string.validation_firstname),4)
            LMUtils.setValidationStatus(my_profile_first_name,
                    status_my_profile_first_name,
                    false,
                    getString(R.string.validation_firstname))
            my_profile_first_name!!.requestFocus()
            return
        } else {
            LMUtils.setValidationStatus(my_profile_first_name,
                    status_my_profile_first_name,
                    true,
                    getString(R.string.validation_firstname))
        }

        if (LMUtils.getValueFromView(my_profile_last_name) == null) {
            showToast(resources.getString(R.string.validation_lastname), 4)
            LMUtils.setValidationStatus(my_profile_last_name,
                    status_my_profile_last_name,
                    false,
                    getString(R.string.validation_lastname))
            my_profile_last_name!!.requestFocus()
            return
        } else {
            LMUtils.setValidationStatus(my_profile_last_name,
                    status_my_profile_last_name,
                    true,
                    getString(R.string.validation_lastname))
        }

        if (LMUtils.getValueFromView(my_profile_email) == null) {
            showToast(resources.getString(R.string.validation_email_empty), 4)
            LMUtils.setValidationStatus(my_profile_email,
                    status_my_profile_email,
                    false,
                    getString(R.string.validation_email_empty))
            my_profile_email!!.requestFocus()
            return
        } else {
            LMUtils.setValidationStatus(my_profile_email,
                    status_my_profile_email,
                    true,
                    getString(R.string.validation_email_empty))
        }

        if (!LMUtils.isValidEmail(LMUtils.getValueFromView(my_profile_email))) {
            showToast(resources.getString(R.string.validation_valid_email), 4)
            LMUtils.setValidationStatus(my_profile_email,
                    status_my_profile_email,
                    false,
                    getString(R.string.validation_valid_email))
            my_profile_email!!.requestFocus()
            return
        } else {
            LMUtils.setValidationStatus(my_profile_email,
                    status_my_profile_email,
                    true,
                    getString(R.string.validation_valid_email))
        }

        // All checks passed, so the first and last names are non-null here.
        profileRequest.sessionId = LMPreference.getSessionId(activityContext)
        profileRequest.title = LMUtils.getValueFromView(my_profile_title)
        profileRequest.setfName(LMUtils.getValueFromView(my_profile_first_name)!!)
        profileRequest.setlName(LMUtils.getValueFromView(my_profile_last_name)!!)
        profileRequest.email = LMUtils.getValueFromView(my_profile_email)?.replace("\\s".toRegex(), "")

        // Sets the birth date only when the day field has text. It joins the three fields as
        // day-month-year, for example "05-03-1990".
        if (my_profile_date.text.isNotEmpty()) {
            profileRequest.dob = LMUtils.getValueFromView(my_profile_date) + "-" + LMUtils.getValueFromView(my_profile_month) + "-" + LMUtils.getValueFromView(my_profile_year)
        }

        requestDidStart()
        val request = LMRetrofitClient.create(activityContext)
        request.updateProfile(profileRequest)
                .enqueue(object : Callback<LMUserDataResponse> {
                    override fun onFailure(call: Call<LMUserDataResponse>, t: Throwable) {
                        requestDidFinish()
                        LMUtils.showToastOnTop(activityContext, t.localizedMessage, 1)
                    }

                    override fun onResponse(call: Call<LMUserDataResponse>, response: Response<LMUserDataResponse>) {
                        requestDidFinish()
                        response.body()?.let {
                            when (it.statusCode) {
                                // With data present, it sets the shared flag, stores "first last"
                                // as the user name, stores the email and refreshes the fields.
                                // Without data, only the message below appears.
                                10000 -> {
                                    it.data?.let { it ->
                                        LMConstants.PROFILE_UPDATED = true
                                            val name = it.fName + " " + it.lName
                                            LMPreference.setUserName(
                                                activityContext,
                                                name
                                            )
                                            LMPreference.setUserEmail(activityContext, it.email!!)
                                        populateFields(it)
                                    }
                                }
                                30000 -> {
                                    it.message?.let { it1 -> showToast(it1, 1) }
                                    (activityContext as LMBaseActivity).logout()
                                }
                            }
                            // Runs after the status handling for every status, including ones the
                            // when above does not list. Status 10000 uses toast type 2 and all
                            // others use 0.
                            if (it.message != null) {
                                when (it.statusCode) {
                                    10000 -> showToast(it.message!!, 2)
                                    else -> showToast(it.message!!, 0)
                                }
                            }
                        }
                    }
                })
    }

    /**
     * A null data does nothing. Otherwise every field is overwritten from the server copy, and the
     * profile container is shown last.
     */
    fun populateFields(data: LMUserData?) {
        // A reply that arrives after the screen was left has no view to fill.
        if (view == null) return
        data?.let {
            LMUtils.setValueToView(view?.findViewById(R.id.my_profile_first_name), data.fName)
            LMUtils.setValueToView(view?.findViewById(R.id.my_profile_last_name), data.lName)
            LMUtils.setValueToView(view?.findViewById(R.id.my_profile_email), data.email)
            // Joins the country code and the rest of the number with a space, the same form
            // onResume and updateMobileNumber build from preferences.
            LMUtils.setValueToView(view?.findViewById(R.id.my_profile_mobile_number), data.mobileCountryCode + " " + data.mobileExceptCode)
            LMUtils.setValueToView(view?.findViewById(R.id.my_profile_title), data.title)
            val userImage = data.image
            // The birth date comes as yyyy-MM-dd and is split across three fields. "1990-03-07"
            // gives "07", "03" and "1990".
            data.dob?.let {
                LMUtils.setValueToView(view?.findViewById(R.id.my_profile_date),
                        LMUtils.getDate(activityContext, data.dob!!, "yyyy-MM-dd", "dd"))
                LMUtils.setValueToView(view?.findViewById(R.id.my_profile_month),
                        LMUtils.getDate(activityContext, data.dob!!, "yyyy-MM-dd", "MM"))
                LMUtils.setValueToView(view?.findViewById(R.id.my_profile_year),
                        LMUtils.getDate(activityContext, data.dob!!, "yyyy-MM-dd", "yyyy"))
            }
            userImage?.let {
                Glide.with(activityContext).load(userImage)
                        .listener(object : RequestListener<Drawable> {
                            override fun onLoadFailed(e: GlideException?, model: Any?,
                                                      target: Target<Drawable>?, isFirstResource: Boolean): Boolean {
                                return false
                            }

                            override fun onResourceReady(resource: Drawable?, model: Any?,
                                                         target: Target<Drawable>?, dataSource: DataSource?, isFirstResource: Boolean): Boolean {
                                return false
                            }
                        })
                        .into(my_profile_user_image!!)
            } ?: let {
                view?.findViewById<CircularImageView>(R.id.my_profile_user_image)!!.setImageResource(R.drawable.profile_pic_dummy)
            }
            view?.findViewById<LinearLayout>(R.id.profile_container_layout)!!.visibility = View.VISIBLE
        }
    }

    /**
     * Tags the screen for analytics, then fills the day, month, year and title spinners. Each
     * choice writes its text into the matching field and closes that dropdown. Titles come from a
     * string array resource.
     */
    internal fun initData() {
        LMApplication.getInstance()?.tagScreenName("Edit Profile")
        // Called from onViewCreated, when the view already exists, so these lookups have a view to
        // search.
        val dateSpinner = view?.findViewById<Spinner>(R.id.date_spinner)
        val dateList = LMUtils.getDate()
        val languageTranslationAdapter = LMTitleAdapter(activityContext, R.layout.spinner_item, dateList,
                object : LMTitleAdapter.ClickLanguage {
                    override fun clickLanguage(selectedLang: String) {
                        LMUtils.setValueToView(view?.findViewById(R.id.my_profile_date), selectedLang)
                        LMUtils.hideSpinnerDropDown(date_spinner)
                    }
                })

        dateSpinner!!.adapter = languageTranslationAdapter

        val monthSpinner = view?.findViewById<Spinner>(R.id.month_spinner)
        val monthList = LMUtils.getMonth()
        val monthAdapter = LMTitleAdapter(activityContext, R.layout.spinner_item, monthList,
                object : LMTitleAdapter.ClickLanguage {
                    override fun clickLanguage(selectedLang: String) {
                        LMUtils.setValueToView(view?.findViewById(R.id.my_profile_month), selectedLang)
                        LMUtils.hideSpinnerDropDown(month_spinner)
                    }
                })

        monthSpinner!!.adapter = monthAdapter

        val yearSpinner = view?.findViewById<Spinner>(R.id.year_spinner)
        val yearList = LMUtils.getYear()
        val yearAdapter = LMTitleAdapter(activityContext, R.layout.spinner_item, yearList,
                object : LMTitleAdapter.ClickLanguage {
                    override fun clickLanguage(selectedLang: String) {
                        LMUtils.setValueToView(view?.findViewById(R.id.my_profile_year), selectedLang)
                        LMUtils.hideSpinnerDropDown(year_spinner)
                    }
                })

        yearSpinner!!.adapter = yearAdapter

        val titleSpinner = view?.findViewById<LMSpinner>(R.id.my_profile_title_selection_spinner)
        val titleList = resources.getStringArray(R.array.title_array).asList()
        val titleAdapter = LMTitleAdapter(activityContext, R.layout.spinner_item, titleList,
                object : LMTitleAdapter.ClickLanguage {
                    override fun clickLanguage(selectedLang: String) {
                        LMUtils.setValueToView(view?.findViewById(R.id.my_profile_title), selectedLang)
                        LMUtils.hideSpinnerDropDown(my_profile_title_selection_spinner)
                    }
                })

        titleSpinner!!.adapter = titleAdapter
    }

    /**
     * Builds the same "code number" text that onResume builds.
     */
    fun updateMobileNumber() {
        // Clearing the flag here keeps onResume from rewriting the number again.
        LMConstants.PROFILE_UPDATED = false
        LMUtils.setValueToView(view?.findViewById(R.id.my_profile_mobile_number),
                LMPreference.getMobileCode(activityContext) + " " + LMPreference.getActualNumber(activityContext))
    }

    /**
     * Sends the photo as multipart with three text/plain parts: language, API token and session
     * id. On status 10000 it stores the returned image URL, sets the shared flag and reloads the
     * photo.
     */
    fun uploadImage(file: File, uri: Uri?) {
        val apiToken = RequestBody.create(MediaType.parse("text/plain"), LMPreference.getApiToken(activityContext)!!)
        val langSlug = RequestBody.create(MediaType.parse("text/plain"), LMPreference.getSelectedLanguageName(activityContext))
        val sessionId = RequestBody.create(MediaType.parse("text/plain"), LMPreference.getSessionId(activityContext)!!)
        requestDidStart()
        val request = LMRetrofitClient.create(activityContext)
        request.updateImage(createImagePart("image", file, uri), langSlug, apiToken, sessionId).enqueue(object : Callback<LMUpdateImageResponse> {
            override fun onFailure(call: Call<LMUpdateImageResponse>, t: Throwable) {
                requestDidFinish()
                showToast(t.localizedMessage, 1)
            }

            override fun onResponse(call: Call<LMUpdateImageResponse>, response: Response<LMUpdateImageResponse>) {
                requestDidFinish()
                response.body()?.let {
                    when (it.statusCode) {
                        10000 -> {
                            LMConstants.PROFILE_UPDATED = true
                            // The URL must be stored before setImage(), because setImage() loads
                            // the photo from this preference.
                            LMPreference.setUserProfile(activityContext, it.data!!.image!!)
                            setImage()
                            showToast(it.message!!, 2)
                        }
                        30000 -> {
                            it.message?.let { it1 -> showToast(it1, 1) }
                            (activityContext as LMBaseActivity).logout()
                        }
                        else -> showToast(it.message!!, 0)
                    }
                }
            }
        })
    }

    fun createImagePart(key: String, file: File, uri: Uri?): MultipartBody.Part {
        // create RequestBody instance from file
        val requestFile = RequestBody.create(MediaType.parse("image/*"), file)
        val body = MultipartBody.Part.createFormData(key, file.name, requestFile)
        return body
    }
}
