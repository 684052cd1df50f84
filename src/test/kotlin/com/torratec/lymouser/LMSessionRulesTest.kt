/*
 * Checks four shared rules with the real app classes under Robolectric. A user saved to
 * preferences reads back, and logging out from the settings screen clears the user id, session id
 * and stored user but keeps the chosen language. Email validation and the rounding helpers are
 * also covered, including null input.
 */
package com.torratec.lymouser

import com.torratec.lymouser.activity.LMSettingsActivity
import com.torratec.lymouser.activity.registration.LMLanguageSelectionActivity
import com.torratec.lymouser.models.LMUserData
import com.torratec.lymouser.utils.LMPreference
import com.torratec.lymouser.utils.LMUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The rules the app's shared classes hold: stored session, logout, validation and rounding. */
@RunWith(RobolectricTestRunner::class)
class LMSessionRulesTest : LMStandInRun() {

    /**
     * Saves a user and a language, signs in, then logs out through the settings screen. Logout
     * must empty every session preference, keep "French", open language selection and finish
     * settings.
     */
    @Test
    fun storedUserRoundTripsAndLogoutClearsTheSessionButKeepsTheLanguage() {
        val user = LMUserData()
        user.fName = "Ada"
        user.email = "ada@example.org"
        LMPreference.saveUserData(app, user)
        LMPreference.setSelectedLanguageName(app, "French")
        // signIn registers a separate user on the backend and stores only its id and session id.
        // The saved LMUserData above is not replaced, so its email still reads back.
        signIn()
        assertEquals("ada@example.org", LMPreference.getUserData(app)!!.email)

        // setup() takes the settings screen through create, start and resume before logout is
        // called on it directly.
        val screen = Robolectric.buildActivity(LMSettingsActivity::class.java).setup().get()
        screen.logout()

        assertNull(LMPreference.getUserId(app))
        assertNull(LMPreference.getSessionId(app))
        assertNull(LMPreference.getUserData(app))
        assertEquals("French", LMPreference.getSelectedLanguageName(app))
        assertEquals(LMLanguageSelectionActivity::class.java.name, shadowOf(screen).nextStartedActivity.component!!.className)
        assertTrue(screen.isFinishing)
    }

    /**
     * Rounding must always give a fixed number of decimals ("12.5" becomes "12.50"), and null must
     * give "0.00" rather than fail.
     */
    @Test
    fun emailValidationAndRoundingRules() {
        assertTrue(LMUtils.isValidEmail("rider@example.org"))
        assertFalse(LMUtils.isValidEmail("rider@"))
        assertFalse(LMUtils.isValidEmail(null))
        assertEquals("12.50", LMUtils.roundTwoDecimals(app, 12.5))
        // 1.005 cannot be stored exactly as a double and sits just below 1.005. Expecting "1.01"
        // therefore requires the helper to round the decimal value half up.
        assertEquals("1.01", LMUtils.roundTwoDecimals(app, 1.005))
        assertEquals("0.00", LMUtils.roundTwoDecimals(app, null))
        assertEquals("4.8", LMUtils.roundOneDecimals(app, 4.75))
    }
}
