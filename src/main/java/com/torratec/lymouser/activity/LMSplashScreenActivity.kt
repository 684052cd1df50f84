/*
 * Shows a full-screen splash video while it records session flags, starts analytics and a
 * background service, stores the device country, fetches the base URLs from the bootstrap API and
 * checks that location is on. Leaving the screen depends on two flags. The video completion, error
 * or IOException path sets isVideoCompleted, and a passing GPS check sets gpsEnabled, either one
 * second after start or after the user returns from location settings. Each of those paths calls
 * navigateToNextScreen, which moves on only once both flags are true: to home if a user id is
 * stored, otherwise to language selection. The player lives with the surface and is released when
 * the surface or activity goes away, and playbackPosition carries the spot across pause, resume
 * and the GPS dialog.
 */
package com.torratec.lymouser.activity

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.Point
import android.media.MediaPlayer
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.provider.Settings
import android.telephony.TelephonyManager
import android.util.Log
import android.view.Display
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.TextView

import com.facebook.FacebookSdk
import com.facebook.applinks.AppLinkData
import com.torratec.lymouser.R
import com.torratec.lymouser.activity.home.LMHomeActivity
import com.torratec.lymouser.activity.registration.LMLanguageSelectionActivity
import com.torratec.lymouser.api.LMAPIConstants
import com.torratec.lymouser.api.LMRetrofitClient
import com.torratec.lymouser.api.request.LMBootstrapRequest
import com.torratec.lymouser.api.response.LMBootStrapResponse
import com.torratec.lymouser.app.LMApplication
import com.torratec.lymouser.app.LMApplicationService
import com.torratec.lymouser.utils.LMPreference
import com.torratec.lymouser.utils.LMUserAuthPreference
import com.torratec.lymouser.utils.LMUtils
import com.uxcam.UXCam

import java.io.IOException
import java.util.Locale

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class LMSplashScreenActivity : LMBaseActivity(), SurfaceHolder.Callback, MediaPlayer.OnPreparedListener {

    /**
     * Created in surfaceCreated and set back to null by releasePlayer, so callers other than
     * onPrepared reach it through null-safe calls.
     */
    private var videoPlayer: MediaPlayer? = null
    private var surfaceHolder: SurfaceHolder? = null
    /**
     * Milliseconds into the video. It is saved in onPause and showGpsDialog and restored with
     * seekTo in onResume and onPrepared.
     */
    private var playbackPosition: Int = 0
    private var isVideoCompleted = false
    private var gpsEnabled = false

    companion object {
        /**
         * Returns a two-letter lowercase ISO country code. It prefers the SIM's code and falls
         * back to the network's only on non-CDMA phones, so a SIM reporting "CH" gives "ch". It
         * returns null when neither source yields exactly two characters, or when anything throws,
         * including the cast when context is null.
         */
        fun getUserCountry(context: Context?): String? {
            try {
                val tm = context?.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
                val simCountry = tm.simCountryIso
                if (simCountry != null && simCountry.length == 2) { // SIM country code is available
                    return simCountry.lowercase(Locale.US)
                } else if (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA) { // not a CDMA phone
                    val networkCountry = tm.getNetworkCountryIso()
                    if (networkCountry != null && networkCountry.length == 2) { // network country code is available
                        return networkCountry.lowercase(Locale.US)
                    }
                }
            } catch (e: Exception) {
                e.localizedMessage
            }
            return null
        }
    }

    /**
     * initSurfaceView starts the country lookup, the delayed GPS check and the bootstrap request.
     * All three are therefore under way before the service and SDK setup below.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_lm_splash_screen)
        // Both session flags are written each time the splash is created.
        LMPreference.setIsNewSession(getActivityContext(), true)

        startAnalytics()

        LMPreference.setAppIsStart(getActivityContext(), true)

        applyLanguage()

        initSurfaceView()

        registerToOneSignal()
        startService(Intent(this, LMApplicationService::class.java))

        LMUtils.getKeyHash(getActivityContext())
        // The SDK is fully initialized here, then any deferred app link is fetched and handed to
        // DeferredLinkCallback, which only logs it.
        FacebookSdk.setAutoInitEnabled(true);
        FacebookSdk.fullyInitialize();
        AppLinkData.fetchDeferredAppLinkData(
            getActivityContext(),
            DeferredLinkCallback.instance
        )
    }

    /**
     * With location off, this shows the dialog and leaves gpsEnabled false, so the screen cannot
     * move on until a later check passes.
     */
    fun checkGpsStatus() {
        if (!LMUtils.gpsStatus(getActivityContext())) {
            showGpsDialog()
        } else {
            gpsEnabled = true
            navigateToNextScreen()
        }
    }

    /**
     * onActivityResult matches request code 1010 to run the GPS check again when the user comes
     * back from settings.
     */
    fun openLocationSettings() {
        val myIntent = Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
        startActivityForResult(myIntent, 1010)
    }

    /**
     * Sends the country stored by setupCountryAndCheckGps, which runs just before this call in
     * initSurfaceView, or an earlier stored value, or null if none exists. The returned URLs go
     * into preferences, and navigation does not wait for this request.
     */
    fun fetchBootstrapConfig() {
        val request = LMBootstrapRequest()
        request.countryCode = LMPreference.getUserCountry(getActivityContext())
        request.envLocation = "live"

        LMRetrofitClient.createBootstrap(getActivityContext())
            .getBootstrapApi(request)
            .enqueue(object : Callback<LMBootStrapResponse> {

                // A network failure, and any response without data through onResponse, sets both
                // base URLs to the fixed hosts below so later calls still have an address.
                override fun onFailure(call: Call<LMBootStrapResponse>, t: Throwable) {
                    LMUserAuthPreference.setBaseUrlApi(
                        this@LMSplashScreenActivity,
                        "https://ch.api.rides.example"
                    )
                    LMUserAuthPreference.setBaseUrlBooking(
                        this@LMSplashScreenActivity,
                        "https://api.booking.rides.example"
                    )
                }

                // An HTTP error also arrives here with a null body. In that case the fallback URLs
                // from onFailure are applied.
                override fun onResponse(call: Call<LMBootStrapResponse>, response: Response<LMBootStrapResponse>) {
                    // A missing body and a missing data field both give null here.
                    val bootstrap = response.body()?.data
                    if (bootstrap == null) {
                        onFailure(call, IOException("HTTP " + response.code()))
                    }
                    // This block runs only when data is present, so one response never writes both
                    // the fallback and the server values.
                    bootstrap?.let {
                        // Set the API Url
                        if (LMAPIConstants.BUILD_TYPE_STAG.equals("live", ignoreCase = true)) {
                            // Requires the response to carry riderApiUrl; !! throws if it is null.
                            LMUserAuthPreference.setBaseUrlApi(
                                getActivityContext(),
                                it.riderApiUrl!!
                            )
                        } else {
                            // Requires apiUrl in the response, as !! throws on null.
                            LMUserAuthPreference.setBaseUrlApi(getActivityContext(), it.apiUrl!!)
                        }

                        // Set the Booking url
                        if ("live".equals("semiLive", ignoreCase = true)) {
                            LMUserAuthPreference.setBaseUrlBooking(
                                this@LMSplashScreenActivity,
                                "https://api.booking.rides.example"
                            )
                            LMUserAuthPreference.setBaseUrlApi(
                                this@LMSplashScreenActivity,
                                "https://ch.api.rides.example"
                            )
                        } else {
                            // Requires bookingUrl in the response, as !! throws on null.
                            LMUserAuthPreference.setBaseUrlBooking(
                                this@LMSplashScreenActivity,
                                it.bookingUrl!!
                            )
                        }
                        // Set the onboarding cdn url
                        LMPreference.setOnBoardUrl(
                            this@LMSplashScreenActivity,
                            it.cdnUrl
                        )
                    }
                }
            })
    }

    /**
     * Stores the detected country in uppercase, so "ch" becomes "CH". When no country is found,
     * the stored value is left as it was.
     */
    fun setupCountryAndCheckGps() {
        var userCountry = getUserCountry(getActivityContext())
        if (userCountry != null && userCountry.isNotEmpty()) {
            userCountry = userCountry.uppercase(Locale.getDefault())
            LMPreference.setUserCountry(getActivityContext(), userCountry)
        }
        // Handler() binds to the calling thread's looper, here the main thread, so checkGpsStatus
        // runs on the UI thread one second later.
        Handler().postDelayed({
            checkGpsStatus()
        }, 1000)
    }

    fun navigateToNextScreen() {
        // Both flags must be set. The video end, error and IOException paths and the GPS check
        // call this, so whichever comes last moves the screen on.
        if (isVideoCompleted && gpsEnabled) {
            // A stored user id routes to home, otherwise to language selection. Both intents close
            // any activities above an existing instance of the target.
            if (LMPreference.getUserId(getActivityContext()) != null) {
                val intent = Intent(getActivityContext(), LMHomeActivity::class.java)
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                startActivity(intent)
            } else {
                val intent = Intent(getActivityContext(), LMLanguageSelectionActivity::class.java)
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                startActivity(intent)
            }
            LMUtils.setEnterAnimation(this)
            // finish takes the splash off the back stack after the enter animation is set.
            finish()
        }
    }

    fun initSurfaceView() {
        val surfaceView: SurfaceView = findViewById(R.id.surfaceViewFrame)
        surfaceHolder = surfaceView.holder
        // Places the video surface above the window's other content.
        findViewById<SurfaceView>(R.id.surfaceViewFrame)?.setZOrderOnTop(true)
        surfaceHolder!!.addCallback(this)
        /*
        * Stores the SIM/network country and checks GPS after a one second delay
        * */
        setupCountryAndCheckGps()

        /*
        * Bootstrap api is called to get the base urls for the application
        * */
        fetchBootstrapConfig()
    }

    /*
    * UX cam analytics
    * */
    fun startAnalytics() {
        UXCam.startWithKey("YOUR_UXCAM_APP_KEY")
        tagSplashScreen()
    }

    /*
    * UX cam specific screen name
    * */
    fun tagSplashScreen() {
        // Automatic tagging is off so the screen is named "Splash" through the application
        // instance. Nothing is tagged if that instance is null.
        UXCam.setAutomaticScreenNameTagging(false)
        val screenName = "Splash"
        val instance = LMApplication.getInstance()
        instance?.tagScreenName(screenName)
    }

    /**
     * Does nothing when no player exists, so surfaceDestroyed and onDestroy can both call it in
     * either order.
     */
    fun releasePlayer() {
        if (videoPlayer != null) {
            videoPlayer?.release()
            videoPlayer = null
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        releasePlayer()
    }

    override fun onPause() {
        super.onPause()
        // Records the position before pausing so a later seekTo can return to it.
        playbackPosition = videoPlayer?.currentPosition ?: 0
        videoPlayer?.pause()
    }

    override fun onResume() {
        super.onResume()
        // Before surfaceCreated has built a player these calls do nothing.
        videoPlayer?.seekTo(playbackPosition)
        videoPlayer?.start()
    }

    /**
     * Maps the stored language name to a code through LMUtils and applies it to the activity
     * context early in onCreate.
     */
    fun applyLanguage() {
        val languageName = LMPreference.getSelectedLanguageName(getActivityContext())
        val applicationLanguage = LMUtils.getLanguageCodes(languageName)
        LMUtils.setLanguage(getActivityContext(), applicationLanguage)
    }

    /**
     * Builds a new player for each created surface and points it at the bundled raw video.
     */
    override fun surfaceCreated(holder: SurfaceHolder?) {
        videoPlayer = MediaPlayer()
        videoPlayer?.setDisplay(surfaceHolder)
        try {
            // The android.resource URI addresses the raw video by package name and resource id.
            videoPlayer?.setDataSource(applicationContext, Uri.parse("android.resource://$packageName/${R.raw.videosplash}"))
            videoPlayer?.prepare()
            videoPlayer?.setOnPreparedListener(this)
            videoPlayer?.setOnCompletionListener(object : MediaPlayer.OnCompletionListener {
                override fun onCompletion(mediaPlayer: MediaPlayer?) {
                    // Completion counts as finished so the navigation gate can open.
                    isVideoCompleted = true
                    navigateToNextScreen()
                }
            })
            videoPlayer?.setOnErrorListener(object : MediaPlayer.OnErrorListener {
                override fun onError(mp: MediaPlayer?, what: Int, extra: Int): Boolean {
                    isVideoCompleted = true
                    navigateToNextScreen()
                    // Returning true marks the error as handled, so the player does not also call
                    // the completion listener.
                    return true
                }
            })
        } catch (e: IOException) {
            // A failure to set the data source or to prepare also counts as finished, so the
            // splash is not held open.
            e.printStackTrace()
            isVideoCompleted = true
            navigateToNextScreen()
        }
    }

    /**
     * Sizes the surface to cover the screen while keeping the video's aspect ratio, letting one
     * side extend past the screen. For example, a 1920x1080 video (ratio about 1.78) on a
     * 1080x1920 screen (ratio 0.5625) takes the first branch, giving width 1.78 × 1920 ≈ 3413 and
     * height 1920.
     */
    override fun onPrepared(mp: MediaPlayer?) {
        val videoRatio: Float = videoPlayer!!.videoWidth.toFloat() / videoPlayer!!.videoHeight
        val wm = windowManager
        val display: Display = wm.defaultDisplay
        val point = Point()
        display.getSize(point)
        val screenWidth: Int = point.x
        val screenHeight: Int = point.y
        val surfaceWidth = screenWidth.toFloat()
        val surfaceHeight = screenHeight.toFloat()
        val sv = findViewById<SurfaceView>(R.id.surfaceViewFrame)
        val params = sv.layoutParams
        if (videoRatio > surfaceWidth / surfaceHeight) {
            params.width = (videoRatio * surfaceHeight).toInt()
            params.height = screenHeight
        } else {
            params.width = screenWidth
            params.height = (surfaceWidth / videoRatio).toInt()
        }
        findViewById<SurfaceView>(R.id.surfaceViewFrame).layoutParams = params
        videoPlayer?.seekTo(playbackPosition)
        videoPlayer?.start()
    }

    override fun surfaceChanged(holder: SurfaceHolder?, format: Int, width: Int, height: Int) {
    }

    /**
     * The player is tied to the surface and released with it; surfaceCreated builds a new one.
     */
    override fun surfaceDestroyed(holder: SurfaceHolder?) {
        releasePlayer()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only the location settings request re-checks GPS. The result code is ignored because the
        // check reads the current location state.
        if (1010 == requestCode) {
            checkGpsStatus()
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Pauses the video while asking the user to enable location. "Yes" opens location settings,
     * and "no" finishes the splash without navigating. Nothing is shown while the activity is
     * finishing.
     */
    fun showGpsDialog() {
        if (!isFinishing) {
            playbackPosition = videoPlayer?.currentPosition ?: 0
            videoPlayer?.pause()
            val gpsDialog = Dialog(getActivityContext())
            gpsDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
            gpsDialog.setContentView(R.layout.lymo_common_dialog)
            gpsDialog.window!!.setBackgroundDrawableResource(android.R.color.transparent)

            val display = (getActivityContext().getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay

            val size = Point()
            display.getSize(size)

            // Sizes the dialog to the screen minus 20 px in width and 80 px in height, so
            // 1080x1920 gives 1060x1840.
            val width = size.x - 20
            val height = size.y - 80

            val blurLayoutParams = WindowManager.LayoutParams()
            blurLayoutParams.copyFrom(gpsDialog.window!!.attributes)
            blurLayoutParams.width = width
            blurLayoutParams.height = height
            gpsDialog.window!!.attributes = blurLayoutParams
            gpsDialog.show()

            val subTitle = gpsDialog.findViewById<View>(R.id.dialog_sub_title) as TextView
            subTitle.isAllCaps = false
            LMUtils.setValueToView(subTitle, getActivityContext().resources?.getString(R.string.enable_gps))

            LMUtils.setValueToView(gpsDialog.findViewById(R.id.dialog_yes), getActivityContext().resources?.getString(R.string.okay))
            // Only the subtitle and the two buttons stay visible.
            gpsDialog.findViewById<View>(R.id.dialog_title).visibility = View.GONE
            gpsDialog.findViewById<View>(R.id.dialog_content).visibility = View.GONE
            gpsDialog.findViewById<View>(R.id.dialog_no).setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    gpsDialog.dismiss()
                    finish()
                }
            })

            gpsDialog.findViewById<View>(R.id.dialog_yes).setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    gpsDialog.dismiss()
                    openLocationSettings()
                }
            })
        }
    }

    /**
     * Receives the deferred app link result and only logs it. The companion's shared instance is
     * passed to every fetch.
     */
    class DeferredLinkCallback : AppLinkData.CompletionHandler {

        override fun onDeferredAppLinkDataFetched(appLinkData: AppLinkData?) {
            Log.d("", "" + appLinkData)
        }

        companion object {
            val instance = DeferredLinkCallback()
        }
    }

}
