/*
 * Sets up the app process and exposes analytics helpers to the rest of the app. `onCreate`
 * installs multidex and stores this object as the shared instance. It then obtains Firebase
 * Analytics, asks Play services to update the security provider, and starts OneSignal.
 * `attachBaseContext` and `onConfigurationChanged` both apply the language code saved in
 * `LMUserAuthPreference`. The tracking methods forward screens, events and user properties to
 * UXCam or Firebase only when `environment` compares equal to "live". Because `firebaseAnalytics`
 * is lateinit, the Firebase tracking methods need `onCreate` to have run first.
 */
package com.torratec.lymouser.app

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import androidx.multidex.MultiDex
import androidx.multidex.MultiDexApplication
import com.google.android.gms.security.ProviderInstaller
import com.google.firebase.analytics.FirebaseAnalytics
import com.torratec.lymouser.R
import com.torratec.lymouser.models.LMUserData
import com.torratec.lymouser.utils.LMLog
import com.torratec.lymouser.utils.LMUserAuthPreference
import com.torratec.lymouser.utils.LMUtils
import com.onesignal.OneSignal
import com.uxcam.UXCam
import github.nisrulz.easydeviceinfo.base.EasyNetworkMod
import org.acra.ReportField
import org.acra.ReportingInteractionMode
import org.acra.annotation.ReportsCrashes
import unnamed.StringUtils

/**
 * ACRA sends crash reports silently, without asking the user, and includes only the fields listed
 * here.
 */
@ReportsCrashes(
    mode = ReportingInteractionMode.SILENT,
    resToastText = R.string.app_name,
    customReportContent = [
        ReportField.APP_VERSION_CODE,
        ReportField.APP_VERSION_NAME,
        ReportField.ANDROID_VERSION,
        ReportField.PHONE_MODEL,
        ReportField.CUSTOM_DATA,
        ReportField.STACK_TRACE,
        ReportField.AVAILABLE_MEM_SIZE,
        ReportField.TOTAL_MEM_SIZE,
        ReportField.LOGCAT
    ], mailTo = "dev@mail.example", formKey = ""
)
class LMApplication : MultiDexApplication() {

    /**
     * Besides installing multidex, this publishes the shared instance, so `instance` stays null
     * until `onCreate` calls it.
     */
    fun initMultiDex() {
        MultiDex.install(applicationContext)
        instance = this
    }

    companion object {
        /**
         * Renaming the getter keeps it from clashing on the JVM with the explicit `getInstance()`
         * declared below, which would otherwise have the same signature.
         */
        @get:JvmName("instanceValue")
        var instance: LMApplication? = null
            private set

        fun getInstance(): LMApplication? = instance
        val GEO_FIRE_DB = "https://geofire-db.example/"
    }




    fun getMap(): HashMap<String, String> {
        val bundle = HashMap<String, String>()
        return bundle
    }

    override fun attachBaseContext(base: Context?) {
        // The stored language is applied before `super` receives the context, so resources are
        // resolved in that language from the start.
        super.attachBaseContext(LMUtils.setAppLanguage(base!!, LMUserAuthPreference.getLanguageCode(base)))
    }

    override fun onConfigurationChanged(newConfig: Configuration?) {
        super.onConfigurationChanged(newConfig)
        // The stored language is reapplied after every configuration change, such as a rotation or
        // a system locale change.
        LMUtils.setAppLanguage(this, LMUserAuthPreference.getLanguageCode(this))
    }

    override fun onCreate() {
        super.onCreate()
        initMultiDex()
        // firebase analytics initialize
        firebaseAnalytics = FirebaseAnalytics.getInstance(this)
        // This runs asynchronously, and both listener callbacks ignore the outcome, so startup
        // continues whether or not the update succeeds.
        installProvider()
        initOneSignal()
    }



    lateinit var firebaseAnalytics: FirebaseAnalytics
    val oneSignalAppId = "YOUR_ONESIGNAL_APP_ID"

    /**
     * Every tracking method compares this value with "live" before sending anything, so changing
     * it turns all UXCam and Firebase output on or off.
     */
    @JvmField
    var environment: String = "live"

    /**
     * It starts as true, and nothing in this class changes it.
     */
    var isAppInBackground: Boolean = true

    var isSurvayShown: Boolean = false
        set(value) {
            field = value

            LMLog.logError("BgTest", "isAppInBackground: $isAppInBackground value: $value")
        }



    fun initOneSignal() {
        // Enable verbose OneSignal logging to debug issues if needed.
        OneSignal.setLogLevel(OneSignal.LOG_LEVEL.VERBOSE, OneSignal.LOG_LEVEL.NONE);

        // OneSignal Initialization
        OneSignal.initWithContext(this)
        OneSignal.setAppId(oneSignalAppId)
    }

    fun installProvider() {
        try {
            // Let Google Play services update the security provider
            ProviderInstaller.installIfNeededAsync(
                applicationContext,
                object : ProviderInstaller.ProviderInstallListener {
                    override fun onProviderInstalled() {}

                    override fun onProviderInstallFailed(errorCode: Int, intent: Intent?) {}
                })
        } catch (e: Exception) {
        }
    }

    fun setUserIdentity(userData: LMUserData) {

        if (StringUtils.equals("live", environment, true)) {
            UXCam.setUserIdentity("${userData.fName} ${userData.lName}")
            UXCam.setUserProperty("email", userData.email)
            UXCam.setUserProperty("userId", userData.id)
            UXCam.setUserProperty("username", "${userData.fName} ${userData.lName}")
            UXCam.setUserProperty("language", LMUserAuthPreference.getLanguageCode(applicationContext))
            UXCam.setUserProperty("gender", userData.title)
            UXCam.setUserProperty("version", LMUtils.getAppVersion(applicationContext))


            // The numeric network type is mapped to a label: 0 and 2 both give UNKNOWN, 1 gives
            // WIFI, and 3 to 6 give 2G to 5G. Any other value sets no networkType property.
            when (EasyNetworkMod(this).networkType) {
                0 -> {
                    UXCam.setUserProperty("networkType", "UNKNOWN")
                }
                1 -> {
                    UXCam.setUserProperty("networkType", "WIFI")
                }
                2 -> {
                    UXCam.setUserProperty("networkType", "UNKNOWN")
                }
                3 -> {

                    UXCam.setUserProperty("networkType", "2G")
                }
                4 -> {

                    UXCam.setUserProperty("networkType", "3G")
                }
                5 -> {

                    UXCam.setUserProperty("networkType", "4G")
                }
                6 -> {

                    UXCam.setUserProperty("networkType", "5G")
                }
            }
        }
    }

    fun setTripIdentity(propertyName: String, value: String?) {
        if (StringUtils.equals("live", environment, true)) {
        }
    }

    fun tagScreenName(screenName: String) {
        if (StringUtils.equals("live", environment, true)) {

            // " screen" is appended, so tagging "Home" records "Home screen".
            UXCam.tagScreenName("$screenName screen");
        }
    }

    /**
     * Two events are logged, one for all types and one for this type. For example, funnel "book",
     * event "start" and type "taxi" give "book_start_all_live" and "book_start_taxi_live". A null
     * type is written as the text null.
     */
    fun trackBookingEvent(funnelName: String, eventName: String, type: String?) {
        if (StringUtils.equals("live", environment, true)) {
            firebaseAnalytics.logEvent("${funnelName}_${eventName}_${"all"}_${"live"}", null)

            firebaseAnalytics.logEvent("${funnelName}_${eventName}_${type}_${"live"}", null)
        }

    }

    fun trackEvent(funnelName: String, eventName: String) {
        if (StringUtils.equals("live", environment, true)) {
            // The event name is the funnel and event joined by an underscore, for example
            // "login_success".
            firebaseAnalytics.logEvent("${funnelName}_${eventName}", null)

        }
    }

    fun trackUxCamEvents(eventName: String?, eventMap: Map<String, String>? = null) {

        if (StringUtils.equals("live", environment, true)) {

            UXCam.logEvent(eventName, eventMap)
        }
    }

}
