package com.torratec.lymouser.analytics

import android.app.Activity
import android.content.Context
import android.os.Bundle
import com.google.firebase.analytics.FirebaseAnalytics

object LMFireBaseAnalytics {

    @JvmField
    var firebaseAnalytics: FirebaseAnalytics?=null

    /**
     * Method use to get tracker object
     */
    @Synchronized
    fun getInstance(): FirebaseAnalytics {
        // initialize() must run once before this; trackEvent and trackScreen throw on the !! if it
        // has not run.
        if(firebaseAnalytics==null){
            throw IllegalStateException(
                "Call initialize() before getInstance()")
        }
        return firebaseAnalytics ?: throw NullPointerException("null cannot be cast to non-null type com.google.firebase.analytics.FirebaseAnalytics")
    }

    /**
     * Method use to init DataTrackers
     */
    @Synchronized
    fun initialize(context: Context) {
        // A second call throws instead of replacing the existing instance.
        if (firebaseAnalytics != null) {
            throw IllegalStateException("Extra call to initialize analytics trackers")
        }
        firebaseAnalytics = FirebaseAnalytics.getInstance(context)
        firebaseAnalytics!!.setAnalyticsCollectionEnabled(true)
        // Durations are in milliseconds: 10000 is 10 seconds, 1800000 is 30 minutes.
        firebaseAnalytics!!.setMinimumSessionDuration(10000)
        firebaseAnalytics!!.setSessionTimeoutDuration(1800000)
    }

    /**
     * Method use to track event in firebase
     * @param event event name
     */
    fun trackEvent(event: String) {
        val params = Bundle()
        params.putString("name",event)
        // Every event is logged under the one name "user_action", with the caller's text in the
        // "name" parameter.
        firebaseAnalytics!!.logEvent("user_action", params)
    }

    /**
     * Method use to track screen
     * @param activityContext context
     * @param screenName screen name
     */
    fun trackScreen(activityContext: Activity, screenName: String){
        firebaseAnalytics!!.setCurrentScreen(activityContext, screenName, null)
    }

}
