package com.torratec.lymouser

import android.location.LocationManager
import com.torratec.lymouser.activity.LMSplashScreenActivity
import com.torratec.lymouser.activity.home.LMHomeActivity
import com.torratec.lymouser.activity.registration.LMLanguageSelectionActivity
import com.torratec.lymouser.utils.LMPreference
import com.torratec.lymouser.utils.LMUserAuthPreference
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Launch, bootstrap and the GPS gate. */
@RunWith(RobolectricTestRunner::class)
class LMStartUpTest : LMStandInRun() {

    @Test
    fun newUserGoesFromSplashToLanguageScreenWithBootstrapHosts() {
        // A placeholder host is stored first so that the two equality checks below can pass only
        // if the boot config step overwrote it.
        LMUserAuthPreference.setBaseUrlApi(app, "http://unset.invalid")
        val reached = startApp()
        assertTrue(reached is LMLanguageSelectionActivity)
        assertEquals(backend.url, LMUserAuthPreference.getBaseUrlApi(app))
        assertEquals(backend.url, LMUserAuthPreference.getBaseUrlBooking(app))
        assertTrue(backend.calls.any { it.first.endsWith("getBootConfig") })
    }

    @Test
    fun signedInUserGoesFromSplashToHome() {
        signIn()
        assertTrue(startApp() is LMHomeActivity)
    }

    @Test
    fun splashWaitsWhileGpsIsOff() {
        // Robolectric's LocationManager shadow turns location off before launch. The reached class
        // name is the assertion message, so a failure shows which screen was reached instead.
        shadowOf(app.getSystemService(LocationManager::class.java)).setLocationEnabled(false)
        val reached = startApp()
        assertTrue(reached.javaClass.name, reached is LMSplashScreenActivity)
    }
}
