/*
 * Serves as a base for the app's fragments: it keeps the host activity captured on attach, one
 * progress dialog shared by the start and finish calls, ready-built runtime-permission requests,
 * permission checks, toasts and an image-crop launcher. onAttach must run before any other member,
 * since nearly every method reads activityContext. requestDidStart and requestDidFinish bracket a
 * network call: the first creates the dialog only when none is held, and the second dismisses it
 * and clears the reference so the next start makes a fresh one. Each permission request is built
 * once, on the first read of its getter, and that same object is returned afterwards.
 */
package com.torratec.lymouser.fragment

import android.app.Dialog
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.fondesa.kpermissions.extension.permissionsBuilder
import com.fondesa.kpermissions.request.PermissionRequest
import com.torratec.lymouser.R
import com.torratec.lymouser.utils.LMUtils
import com.theartofdev.edmodo.cropper.CropImage
import com.theartofdev.edmodo.cropper.CropImageView

open class LMBaseFragment :Fragment() {

    /**
     * Set in onAttach, and reading it before then throws UninitializedPropertyAccessException; it
     * is never cleared, so after detach it still holds the last attached activity.
     */
    lateinit var activityContext:FragmentActivity
    /**
     * Null means no dialog is held; requestDidFinish sets it back to null after dismissing.
     */
    private var progressDialog:Dialog? =null



    // Permissions request
    private val cameraRequestLazy = lazy {
        return@lazy permissionsBuilder(android.Manifest.permission.CAMERA, android.Manifest.permission.WRITE_EXTERNAL_STORAGE).build()
    }

    private val calendarWriteRequestLazy = lazy {
        return@lazy permissionsBuilder(android.Manifest.permission.WRITE_CALENDAR).build()
    }

    private val calendarReadRequestLazy = lazy {
        return@lazy permissionsBuilder(android.Manifest.permission.READ_CALENDAR).build()
    }

    private val locationRequestLazy = lazy {
        return@lazy permissionsBuilder(android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION).build()
    }

    private val smsRequestLazy = lazy {
        return@lazy permissionsBuilder(android.Manifest.permission.RECEIVE_SMS, android.Manifest.permission.READ_SMS).build()
    }

    private val recordAudioRequestLazy = lazy {
        return@lazy permissionsBuilder(android.Manifest.permission.RECORD_AUDIO).build()
    }


    /**
     * Each read returns the one cached request instance rather than building a new one.
     */
    val cameraRequest: PermissionRequest
        get() {
            return cameraRequestLazy.value
        }

    val calendarWriteRequest: PermissionRequest
        get() {
            return calendarWriteRequestLazy.value
        }

    val calendarReadRequest: PermissionRequest
        get() {
            return calendarReadRequestLazy.value
        }

    val locationRequest: PermissionRequest
        get() {
            return locationRequestLazy.value
        }

    val smsRequest: PermissionRequest
        get() {
            return smsRequestLazy.value
        }

    val recordAudioRequest: PermissionRequest
        get() {
            return recordAudioRequestLazy.value
        }


    /**
     * strColor is a color resource id passed unchanged to LMUtils.showProgressDialog.
     */
    fun requestDidStart(strColor : Int = R.color.progress_dialog_status) {
        // A dialog is only created when none exists yet
        if (progressDialog != null) {
            progressDialog!!.isShowing
        } else {
            // If creating the dialog throws, the error is only printed and progressDialog stays
            // null, so a later call tries again.
            try {
                progressDialog = LMUtils.showProgressDialog(activityContext, strColor = strColor)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    fun requestDidFinish() {
        // Only a dialog that is currently showing is dismissed and released.
        if (progressDialog?.isShowing == true)
            try {
                progressDialog?.dismiss()
                progressDialog = null
            } catch (e: Exception) {
                e.printStackTrace()
            }
    }


    /**
     * A null message shows nothing; type is passed unchanged to LMUtils.showToastOnTop.
     */
    fun showToast(message: String?, type: Int) {
        if (message != null)
            LMUtils.showToastOnTop(activityContext, message, type)
    }


    fun showToast(title:String, message: String?, type: Int) {
        LMUtils.showToastOnTop(activityContext, title, message, type)
    }

    fun checkAudioPermissionGranted(): Boolean {
        var isAllGranted = true
        // Below API 23, permissions are granted at install time, so the check is skipped and true
        // is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val audioResult = ContextCompat.checkSelfPermission(activityContext, android.Manifest.permission.RECORD_AUDIO)

            if (audioResult != PackageManager.PERMISSION_GRANTED) {
                isAllGranted = false
            }
        }
        return isAllGranted
    }

    fun checkCalendarReadPermissionGranted(): Boolean {
        var isAllGranted = true
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val readCalendarResult = ContextCompat.checkSelfPermission(activityContext, android.Manifest.permission.READ_CALENDAR)

            if (readCalendarResult != PackageManager.PERMISSION_GRANTED) {
                isAllGranted = false
            }
        }
        return isAllGranted
    }

    fun checkCalendarWritePermissionGranted(): Boolean {
        var isAllGranted = true
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val writeCalendarResult = ContextCompat.checkSelfPermission(activityContext, android.Manifest.permission.WRITE_CALENDAR)

            if (writeCalendarResult != PackageManager.PERMISSION_GRANTED) {
                isAllGranted = false
            }
        }
        return isAllGranted
    }

    fun checkCameraPermissionGranted(): Boolean {
        var isAllGranted = true
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val cameraCalendarResult = ContextCompat.checkSelfPermission(activityContext, android.Manifest.permission.CAMERA)
            val writeCalendarResult = ContextCompat.checkSelfPermission(activityContext, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)

            // CAMERA and WRITE_EXTERNAL_STORAGE must both be granted; if either is missing, the
            // result is false.
            if (cameraCalendarResult != PackageManager.PERMISSION_GRANTED || writeCalendarResult != PackageManager.PERMISSION_GRANTED) {
                isAllGranted = false
            }
        }
        return isAllGranted
    }

    /**
     * The crop screen is started from the host activity, so its result goes to that activity's
     * onActivityResult and not to this fragment's; setAspectRatio(1, 1) locks the crop box to a
     * square.
     */
    fun startCropImageActivity() =CropImage.activity()
        .setGuidelines(CropImageView.Guidelines.ON)
        .setAspectRatio(1, 1)
        .start(activityContext)


    fun checkLocationPermissionGranted(): Boolean {
        var isAllGranted = true
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val cameraCalendarResult = ContextCompat.checkSelfPermission(activityContext, android.Manifest.permission.ACCESS_FINE_LOCATION)
            val writeCalendarResult = ContextCompat.checkSelfPermission(activityContext, android.Manifest.permission.ACCESS_COARSE_LOCATION)

            // Fine and coarse location must both be granted for the result to be true.
            if (cameraCalendarResult != PackageManager.PERMISSION_GRANTED || writeCalendarResult != PackageManager.PERMISSION_GRANTED) {
                isAllGranted = false
            }
        }
        return isAllGranted
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Throws ClassCastException if the host is not a FragmentActivity.
        activityContext = context as FragmentActivity
    }


}
