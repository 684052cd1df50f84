package com.torratec.lymouser.activity

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.Window
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.fondesa.kpermissions.extension.permissionsBuilder
import com.fondesa.kpermissions.request.PermissionRequest
import com.google.gson.Gson
import com.onesignal.OneSignal
import com.torratec.lymouser.R
import com.torratec.lymouser.activity.favorite.LMFavSearchActivity
import com.torratec.lymouser.activity.issues.LMTechnicalProblemActivity
import com.torratec.lymouser.activity.registration.LMLanguageSelectionActivity
import com.torratec.lymouser.api.LMRetrofitClient
import com.torratec.lymouser.api.request.LMDeleteRecordRequest
import com.torratec.lymouser.api.request.address.LMAddAddressRequest
import com.torratec.lymouser.api.response.LMBaseResponse
import com.torratec.lymouser.api.response.LMGeoCoderResponse
import com.torratec.lymouser.api.response.LMUpdateImageResponse
import com.torratec.lymouser.api.response.Prediction
import com.torratec.lymouser.dialogs.DismissClickListener
import com.torratec.lymouser.firebase.LMFireBaseManager
import com.torratec.lymouser.models.DeviceInfo
import com.torratec.lymouser.models.LMLocation
import com.torratec.lymouser.utils.LMPreference
import com.torratec.lymouser.utils.LMUserAuthPreference
import com.torratec.lymouser.utils.LMUtils
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.io.File

/**
 * Base for the app's activities, sharing the progress dialog, toasts, session end, permission
 * requests, record uploads and the favourite and geocoding helpers of the search screens.
 */
open class LMBaseActivity : AppCompatActivity() {

    @get:JvmName("getActivityContextProperty")
    val activityContext: AppCompatActivity
        get() = this

    fun getActivityContext(): AppCompatActivity = this

    private var progressDialog: Dialog? = null

    /**
     * One request shared by the favourite helpers; getAddAddressRequest() creates it on first use.
     */
    @get:JvmName("getAddAddressRequestProperty")
    var addAddressRequest: LMAddAddressRequest? = null

    fun getAddAddressRequest(): LMAddAddressRequest? {
        if (addAddressRequest == null) addAddressRequest = LMAddAddressRequest()
        return addAddressRequest
    }

    private val cameraRequestLazy = lazy {
        return@lazy permissionsBuilder(android.Manifest.permission.CAMERA, android.Manifest.permission.WRITE_EXTERNAL_STORAGE).build()
    }

    val cameraRequest: PermissionRequest
        get() {
            return cameraRequestLazy.value
        }

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(LMUtils.setAppLanguage(newBase, LMUserAuthPreference.getLanguageCode(newBase)))
    }

    /**
     * Renews the heartbeat every 5 seconds while a screen of the app is in front; the trip screen
     * warns of a lost connection when it is older than 10 seconds.
     */
    private val heartBeatHandler = Handler(Looper.getMainLooper())
    private val heartBeatRunnable = object : Runnable {
        override fun run() {
            setHeartBeat()
            heartBeatHandler.postDelayed(this, 5000)
        }
    }

    // Push messages are routed by whether a screen of the app is in front.
    override fun onResume() {
        super.onResume()
        com.torratec.lymouser.app.LMApplication.getInstance()?.isAppInBackground = false
        heartBeatHandler.post(heartBeatRunnable)
    }

    override fun onPause() {
        com.torratec.lymouser.app.LMApplication.getInstance()?.isAppInBackground = true
        heartBeatHandler.removeCallbacks(heartBeatRunnable)
        super.onPause()
    }

    fun requestDidStart(isCancelable: Boolean = false, color: Int = R.color.progress_dialog_status) {
        if (progressDialog == null) {
            try {
                progressDialog = LMUtils.showProgressDialog(activityContext, strColor = color)
                progressDialog?.setCancelable(isCancelable)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    fun requestDidFinish() {
        if (progressDialog?.isShowing == true)
            try {
                progressDialog?.dismiss()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        progressDialog = null
    }

    fun showToast(message: String?, type: Int) {
        if (message != null)
            LMUtils.showToastOnTop(activityContext, message, type)
    }

    fun showToast(title: String, message: String?, type: Int) {
        LMUtils.showToastOnTop(activityContext, title, message, type)
    }

    /**
     * Ends the session: the stored user data is cleared and the app restarts at the language
     * screen with a new task.
     */
    fun logout() {
        LMUtils.clearPreferance(activityContext)
        val intent = Intent(activityContext, LMLanguageSelectionActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        startActivity(intent)
        finish()
    }

    /**
     * Links this device's push subscription to the signed-in user, so the push service's payloads
     * are read by NotifyFirebaseMessagingService.
     */
    fun registerToOneSignal() {
        val userId = LMPreference.getUserId(activityContext) ?: return
        OneSignal.setExternalUserId(userId)
        LMPreference.setIsOneSignalSubscribed(activityContext, 1)
    }

    fun setHeartBeat() {
        LMFireBaseManager.setHeartBeat(LMPreference.getUserId(activityContext), activityContext)
    }

    fun checkCameraPermissionGranted(): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return ContextCompat.checkSelfPermission(activityContext, android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(activityContext, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
        }
        return true
    }

    /**
     * Uploads an image and hands the stored record to the screen that shows the uploads.
     */
    fun uploadRecord(file: File, uri: Uri, type: String, vehicleId: String?, name: Int?) {
        val requestFile = RequestBody.create(MediaType.parse("image/*"), file)
        val body = MultipartBody.Part.createFormData("file", file.name, requestFile)
        val sessionId = RequestBody.create(MediaType.parse("text/plain"), LMPreference.getSessionId(activityContext) ?: "")
        val typeBody = RequestBody.create(MediaType.parse("text/plain"), type)
        requestDidStart()
        LMRetrofitClient.create(activityContext).uploadRecord(body, sessionId, typeBody, null)
            .enqueue(replyCallback<LMUpdateImageResponse> { uploadResponse ->
                val record = uploadResponse.data ?: return@replyCallback
                (this@LMBaseActivity as? LMContainerActivity)?.setUploadImage(record)
                (this@LMBaseActivity as? LMTechnicalProblemActivity)?.setUploadImage(record)
            })
    }

    /**
     * Deletes an uploaded record on the server, then removes it from the screen.
     */
    fun deleteRecord(type: String, id: String) {
        val request = LMDeleteRecordRequest()
        request.sessionId = LMPreference.getSessionId(activityContext)
        request.type = type
        request.imageId = id
        requestDidStart()
        LMRetrofitClient.create(activityContext).deleteRecord(request).enqueue(replyCallback<LMBaseResponse> {
            (this@LMBaseActivity as? LMContainerActivity)?.deleteRecord()
            (this@LMBaseActivity as? LMTechnicalProblemActivity)?.deleteRecord()
        })
    }

    /**
     * The app's usual handling of a reply behind the progress indicator: the indicator ends; 10000
     * runs [onOk], 30000 (session expired) signs out, any other code or a failure shows its message.
     */
    fun <T : LMBaseResponse> replyCallback(onOk: (T) -> Unit) = object : Callback<T> {
        override fun onFailure(call: Call<T>, t: Throwable) {
            requestDidFinish()
            showToast(t.localizedMessage, 1)
        }

        override fun onResponse(call: Call<T>, response: Response<T>) {
            requestDidFinish()
            val body = response.body() ?: return showToast(getString(R.string.error_api_message), 1)
            when (body.statusCode) {
                10000 -> onOk(body)
                30000 -> {
                    showToast(body.message, 1)
                    logout()
                }
                else -> showToast(body.message, 1)
            }
        }
    }

    /**
     * Geocodes an address text and hands the place to the screen as if it had been picked on the
     * map (request 1001), so each search screen applies it as it applies a map pick.
     */
    fun getLocationFromAddress(name: String?, address: String?, save: Boolean, prediction: Prediction? = null) {
        geocode(address) { location ->
            location.name = name ?: prediction?.structuredFormatting?.mainText ?: location.name
            if (save) showFavoriteDialog(location.address)
            onActivityResult(1001, Activity.RESULT_OK, Intent().putExtra("SEARCH_LOCATION", location))
        }
    }

    /**
     * Returns a place picked on the map to the screen that opened this one.
     */
    fun fromMapSearch(location: LMLocation) {
        val intent = Intent()
        intent.putExtra("SEARCH_LOCATION", location)
        setResult(Activity.RESULT_OK, intent)
        finish()
    }

    /**
     * Asks for a name for an address, then geocodes it and saves it as a favourite.
     */
    fun showFavoriteDialog(address: String?) = favoriteNameDialog(address) { geocode(address) { addFavorite(it) } }

    /**
     * Asks for a name for a favourite, the address field pre-filled with [address]; the name is set
     * on getAddAddressRequest() before [onAdd] saves the place.
     */
    fun favoriteNameDialog(address: String?, onAdd: () -> Unit) {
        val dialog = Dialog(activityContext)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.window!!.setBackgroundDrawableResource(android.R.color.transparent)
        dialog.setContentView(R.layout.dialog_add_favoirite)
        var lp = WindowManager.LayoutParams()
        // The current window attributes are copied, so only the size changes and the other
        // settings are kept. The copy is applied after show().
        lp.copyFrom(dialog.window!!.attributes)
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT
        lp.width = WindowManager.LayoutParams.FILL_PARENT
        dialog.show()
        dialog.window!!.attributes = lp
        LMUtils.setValueToView(dialog.findViewById(R.id.et_address), address)
        dialog.findViewById<View>(R.id.add_fav_close).setOnClickListener(DismissClickListener(dialog))
        dialog.findViewById<View>(R.id.add_to_favorite).setOnClickListener {
            dialog.dismiss()
            // The name is read after dismiss(); the dialog's views are still reachable at that
            // point.
            getAddAddressRequest()?.name = LMUtils.getValueFromView(dialog.findViewById(R.id.address_name))
            onAdd()
        }
    }

    /**
     * Saves a place to the address book as a favourite under the name already set on
     * getAddAddressRequest(), or the place's own name.
     */
    fun addFavorite(location: LMLocation) {
        val request = getAddAddressRequest()!!
        request.sessionId = LMPreference.getSessionId(activityContext)
        request.name = request.name ?: location.name
        request.address = location.address ?: location.name
        request.latitude = location.latitude
        request.longitude = location.longitude
        request.city = location.city
        request.type = "favourite"
        requestDidStart()
        LMRetrofitClient.create(activityContext).addAddress(request).enqueue(object : Callback<LMBaseResponse> {
            override fun onFailure(call: Call<LMBaseResponse>, t: Throwable) {
                requestDidFinish()
                showToast(t.localizedMessage, 1)
            }

            override fun onResponse(call: Call<LMBaseResponse>, response: Response<LMBaseResponse>) {
                requestDidFinish()
                addAddressRequest = null
                val baseResponse = response.body() ?: return showToast(getString(R.string.error_api_message), 1)
                if (10000 == baseResponse.statusCode) {
                    showToast(baseResponse.message, 2)
                    (this@LMBaseActivity as? LMFavSearchActivity)?.finishActivity()
                } else if (30000 == baseResponse.statusCode) {
                    showToast(baseResponse.message, 1)
                    logout()
                } else {
                    showToast(baseResponse.message, 1)
                }
            }
        })
    }

    private fun geocode(address: String?, onLocation: (LMLocation) -> Unit) {
        requestDidStart()
        LMRetrofitClient.createPlacesClient(activityContext)
            .getGeoCodeFromAddress(address = address, sensor = true, key = "YOUR_GOOGLE_API_KEY")
            .enqueue(object : Callback<LMGeoCoderResponse> {
                override fun onFailure(call: Call<LMGeoCoderResponse>, t: Throwable) {
                    requestDidFinish()
                    showToast(t.localizedMessage, 1)
                }

                override fun onResponse(call: Call<LMGeoCoderResponse>, response: Response<LMGeoCoderResponse>) {
                    requestDidFinish()
                    val result = response.body()?.results?.firstOrNull() ?: return
                    LMUtils.getLocationFromGeoCoder(result)?.let(onLocation)
                }
            })
    }

    fun isInternetAvailable(context: Context): Boolean {
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        return connectivityManager.activeNetworkInfo?.isConnected == true
    }

    /**
     * Adds a network event (e.g. "noNetwork", "lowNetwork") to the stored device log that the
     * trip screen sends.
     */
    fun addNetWorkJson(status: String) {
        val extras = DeviceInfo.DeviceInfoExtras()
        extras.manufacturer = Build.MANUFACTURER
        extras.product = Build.PRODUCT
        extras.device = Build.DEVICE
        extras.deviceModal = Build.MODEL
        extras.osVersion = Build.VERSION.RELEASE
        extras.isNetworkAvailable = isInternetAvailable(activityContext)
        val info = DeviceInfo()
        info.eventType = status
        info.userType = "user"
        info.deviceType = "android"
        info.recorded_at = System.currentTimeMillis()
        info.tripId = LMPreference.getCurrentTripId(activityContext)
        info.extra = Gson().toJson(extras)
        val list = LMPreference.getNetworkInfoJson(activityContext)
        list.add(info)
        LMPreference.saveNetworkInfoJson(activityContext, list)
    }
}
