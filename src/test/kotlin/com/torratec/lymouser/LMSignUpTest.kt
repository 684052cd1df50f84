/*
 * Walks a new rider through the sign-up screens against the backend, one Robolectric activity at a
 * time. Each test launches a screen and drives its views, then takes the intent that screen
 * started and launches it as the next screen. Assertions check three places: views and toasts, the
 * preferences the app writes, and the backend's recorded calls, whose JSON bodies `body` parses.
 * Network replies land only while `waitUntil` idles the main looper, so each step after a call
 * waits on a condition. The OTP countdown runs on Rx's computation scheduler, which the before and
 * after hooks swap for a test clock.
 */
package com.torratec.lymouser

import android.app.Activity
import android.content.Intent
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.webkit.WebView
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonParser
import com.torratec.lymouser.activity.LMAddNewCardActivity
import com.torratec.lymouser.activity.LMPaymentSelectionActivity
import com.torratec.lymouser.activity.LMWebViewActivity
import com.torratec.lymouser.activity.home.LMHomeActivity
import com.torratec.lymouser.activity.registration.LMEnterMobileNumberActivity
import com.torratec.lymouser.activity.registration.LMEnterOtpActivity
import com.torratec.lymouser.activity.registration.LMLanguageSelectionActivity
import com.torratec.lymouser.activity.registration.LMOnBoardingActivity
import com.torratec.lymouser.activity.registration.LMRegisterActivity
import com.torratec.lymouser.activity.registration.LMWelcomePageActivity
import com.torratec.lymouser.models.LMUserData
import com.torratec.lymouser.utils.LMPreference
import com.torratec.lymouser.utils.LMUserAuthPreference
import com.torratec.lymouser.views.LMSpinner
import com.torratec.lymouser.views.OtpView
import io.card.payment.CardIOActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import rx.plugins.RxJavaHooks
import rx.schedulers.TestScheduler
import java.util.Calendar
import java.util.concurrent.TimeUnit

/** Language, tutorial, mobile number and OTP, registration, legal pages, first card, welcome. */
@RunWith(RobolectricTestRunner::class)
class LMSignUpTest : LMStandInRun() {


    /** The OTP screen's countdown runs on Rx's computation scheduler; this clock drives it. */
    private val clock = TestScheduler()

    /**
     * This runs before every test, so computation-scheduled work created during a test, such as
     * the OTP timer, moves only when clock.advanceTimeBy is called, not with real time.
     */
    @Before
    fun driveRxClock() {
        RxJavaHooks.setOnComputationScheduler { clock }
    }

    @After
    fun releaseRxClock() {
        // Resets all Rx hooks so one test's clock does not drive the next test's schedulers.
        RxJavaHooks.reset()
    }

    /**
     * Choosing French must store both the name and the code, clear FIRST_TIME, and restart the
     * screen with SHOW_INFO_DIALOG. The restarted screen shows an info dialog whose link opens the
     * six-step tutorial, already in French. The tutorial's last Next opens the mobile number
     * screen.
     */
    @Test
    fun frenchChoiceRestartsWithInfoDialogAndTutorialLeadsToMobileScreenInFrench() {
        val language = launch(Intent(app, LMLanguageSelectionActivity::class.java))
        assertEquals("V1.0", text(language, R.id.lymo_version))
        language.findViewById<View>(R.id.lan_fr).performClick()

        assertEquals("French", LMPreference.getSelectedLanguageName(app))
        assertEquals("fr", LMUserAuthPreference.getLanguageCode(app))
        // FIRST_TIME is read with a default of true, so false can only come from the app having
        // written it.
        assertFalse(LMPreference.getSharedPreferences(app).getBoolean("FIRST_TIME", true))
        assertTrue(language.isFinishing)
        val restart = nextStarted(language)
        assertTrue(restart.getBooleanExtra("SHOW_INFO_DIALOG", false))
        // The language also reaches the backend as a changeMyAppLanguage call, which completes
        // asynchronously.
        waitUntil { backend.calls.any { it.first.endsWith("changeMyAppLanguage") } }

        val again = launch(restart)
        // The relaunched screen shows this dialog during setup because of the SHOW_INFO_DIALOG
        // extra.
        val info = ShadowDialog.getLatestDialog()
        assertTrue(info.isShowing)
        info.findViewById<View>(R.id.learnHowLymoWorks).performClick()
        assertFalse(info.isShowing)

        val tutorial = launch(nextStarted(again))
        assertTrue(tutorial is LMOnBoardingActivity)
        assertEquals("Comment fonctionne Lymo", text(tutorial, R.id.header_text))
        // Previous is hidden on step 1. Five Next taps move the counter from 1/6 to 6/6 and make
        // Previous visible.
        assertEquals(View.INVISIBLE, tutorial.findViewById<View>(R.id.prev).visibility)
        assertEquals("1/6", text(tutorial, R.id.steps))
        repeat(5) { tutorial.findViewById<View>(R.id.next).performClick() }
        assertEquals("6/6", text(tutorial, R.id.steps))
        assertEquals(View.VISIBLE, tutorial.findViewById<View>(R.id.prev).visibility)
        tutorial.findViewById<View>(R.id.prev).performClick()
        assertEquals("5/6", text(tutorial, R.id.steps))
        tutorial.findViewById<View>(R.id.next).performClick()
        // After Previous and one Next the counter is back at 6/6 and nothing has been started yet.
        // Only a Next tapped while on 6/6 leaves the tutorial.
        assertNull(shadowOf(tutorial).peekNextStartedActivity())
        tutorial.findViewById<View>(R.id.next).performClick()

        assertTrue(tutorial.isFinishing)
        val mobile = launch(nextStarted(tutorial))
        assertTrue(mobile is LMEnterMobileNumberActivity)
        assertEquals("Inscription", text(mobile, R.id.header_text))
    }

    /**
     * Skip in the info dialog bypasses the tutorial and goes straight to the mobile number screen,
     * in German. The language screen behind the dialog stays open.
     */
    @Test
    fun germanChoiceThenSkipOpensMobileScreenInGermanAndBackLeavesTutorial() {
        val language = launch(Intent(app, LMLanguageSelectionActivity::class.java))
        language.findViewById<View>(R.id.lan_dr).performClick()
        assertEquals("de", LMUserAuthPreference.getLanguageCode(app))
        val again = launch(nextStarted(language))
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.skip).performClick()
        val mobile = launch(nextStarted(again))
        assertTrue(mobile is LMEnterMobileNumberActivity)
        assertEquals("Registrieren", text(mobile, R.id.header_text))
        assertFalse(again.isFinishing)

        // System Back in the tutorial also goes on to the mobile number screen.
        val tutorial = launch(Intent(app, LMOnBoardingActivity::class.java))
        tutorial.onBackPressed()
        assertTrue(tutorial.isFinishing)
        assertEquals(LMEnterMobileNumberActivity::class.java.name, nextStarted(tutorial).component!!.className)
    }

    @Test
    fun mobileNumberWithChosenCountryGetsAnOtpAndOpensOtpScreen() {
        // A leftover user id is stored first, so the null below shows that opening the mobile
        // screen clears it.
        LMPreference.setUserId(app, "stale")
        val screen = launch(Intent(app, LMEnterMobileNumberActivity::class.java))
        assertNull(LMPreference.getUserId(app))
        assertTrue(LMPreference.getPermissionFirstTime(app))
        // With no country chosen the code shown is +41.
        assertEquals("+41", text(screen, R.id.country_code_text))

        // Typing "Germ" filters the country list so that Germany is its first row, which changes
        // the code to +49.
        pickCountry(screen, "Germ")
        assertEquals("+49", text(screen, R.id.country_code_text))
        screen.findViewById<EditText>(R.id.mobile_number).setText("151 2345 6789")
        val otp = confirmNumber(screen)

        assertEquals("+49", LMPreference.getMobileCode(app))
        // Spaces are stripped: "151 2345 6789" is stored as 15123456789. It is sent joined to the
        // code as +4915123456789.
        assertEquals("15123456789", LMPreference.getActualNumber(app))
        val sent = body("createOTP")
        assertEquals("+4915123456789", sent.get("mobile").asString)
        assertEquals("Android", sent.get("deviceType").asString)
        assertTrue(screen.isFinishing)
        assertTrue(otp is LMEnterOtpActivity)
        // The backend has issued a code for exactly the full number that was sent.
        assertNotNull(backend.otpFor("+4915123456789"))
    }

    /**
     * Covers an empty number, a number with a leading 0, and a valid number refused in the confirm
     * dialog. Each error appears both as a toast and as the field's error.
     */
    @Test
    fun mobileNumberRules() {
        val screen = launch(Intent(app, LMEnterMobileNumberActivity::class.java))
        val field = screen.findViewById<EditText>(R.id.mobile_number)
        screen.findViewById<View>(R.id.step_next).performClick()
        assertEquals(app.getString(R.string.enter_the_mobile_number_you_ll_be_using), ShadowToast.getTextOfLatestToast())
        assertEquals(app.getString(R.string.enter_the_mobile_number_you_ll_be_using), field.error?.toString())

        field.setText("0791234567")
        screen.findViewById<View>(R.id.step_next).performClick()
        assertEquals(app.getString(R.string.validation_mobile_startwithzero), ShadowToast.getTextOfLatestToast())
        assertEquals(app.getString(R.string.validation_mobile_startwithzero), field.error?.toString())

        // "No" in the confirm dialog sends nothing.
        field.setText("791234567")
        // A valid number clears the field error and opens a confirm dialog that repeats the number
        // without its country code.
        screen.findViewById<View>(R.id.step_next).performClick()
        assertNull(field.error)
        val confirm = ShadowDialog.getLatestDialog()
        assertEquals("791234567", text(confirm.findViewById(R.id.dialog_mobile_number)))
        confirm.findViewById<View>(R.id.dialog_no).performClick()
        assertFalse(confirm.isShowing)
        // No createOTP request is made until Yes is tapped.
        assertTrue(backend.calls.none { it.first.endsWith("createOTP") })
    }

    @Test
    fun otpOfExistingUserSignsInAndGoesHomeAndOfNewUserGoesToRegistration() {
        // This number is already registered, so validating its OTP returns an existing user.
        val user = backend.registerUser("+41791234567", fName = "Eva", lName = "Keller", email = "eva@example.org")
        val otp = requestOtp("79 123 45 67")
        // otpFor gives the code the backend issued for that full number.
        enterOtp(otp, backend.otpFor("+41791234567")!!)
        waitUntil { shadowOf(otp).peekNextStartedActivity() != null }
        val home = nextStarted(otp)
        assertEquals(LMHomeActivity::class.java.name, home.component!!.className)
        // Home must be started with FLAG_ACTIVITY_CLEAR_TASK set, checked here as a bit mask, so
        // the sign-up screens do not stay behind it.
        assertTrue(home.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
        // A successful validation stores the user id, session id, full name and API token from the
        // backend's user record.
        assertEquals(user.get("id").asString, LMPreference.getUserId(app))
        assertEquals(backend.user(user.get("id").asString)!!.get("sessionId").asString, LMPreference.getSessionId(app))
        assertEquals("Eva Keller", LMPreference.getUserName(app))
        assertEquals(user.get("apiToken").asString, LMUserAuthPreference.getApiToken(app))
        assertEquals("one_signal", body("validateOTP").get("provider").asString)

        // This number is unknown to the backend, so the same flow leads to registration instead.
        // The full number is kept for that screen.
        val newOtp = requestOtp("791112233")
        enterOtp(newOtp, backend.otpFor("+41791112233")!!)
        waitUntil { shadowOf(newOtp).peekNextStartedActivity() != null }
        assertEquals(LMRegisterActivity::class.java.name, nextStarted(newOtp).component!!.className)
        assertEquals("+41791112233", LMPreference.getUserMobile(app))
        assertTrue(newOtp.isFinishing)
    }

    /**
     * Covers a short code, a wrong code and the resend limit. The first request plus two resends
     * make three createOTP calls, and no third resend link appears.
     */
    @Test
    fun otpRulesShortAndWrongCodeAndAtMostTwoResends() {
        val otp = requestOtp("791112233")
        assertEquals(View.INVISIBLE, otp.findViewById<View>(R.id.header_back).visibility)
        // Five digits are refused on the device, with no validateOTP call made.
        enterOtp(otp, "12345")
        assertEquals(app.getString(R.string.please_enter_otp), ShadowToast.getTextOfLatestToast())
        assertTrue(backend.calls.none { it.first.endsWith("validateOTP") })

        val right = backend.otpFor("+41791112233")!!
        // Picks a code that surely differs from the issued one: 000000, or 111111 if the issued
        // code is 000000.
        enterOtp(otp, if (right == "000000") "111111" else "000000")
        // The backend rejects the wrong code, and its message appears as a toast while the screen
        // stays put.
        waitUntil { backend.calls.any { it.first.endsWith("validateOTP") } && ShadowToast.getTextOfLatestToast() == "The OTP you entered is not valid" }
        assertNull(shadowOf(otp).peekNextStartedActivity())

        val message = otp.findViewById<TextView>(R.id.otp_message)
        assertTrue(message.text.toString().endsWith("00:59"))
        fun countDown() {
            // One tick a second: 00:59 down to 00:01, then the resend link (or nothing).
            for (left in 59 downTo 1) {
                // The first tick, one second in, still reads 00:59, so after n seconds the message
                // ends with 60 minus n. The extra advance after the loop is the sixtieth second,
                // which ends the countdown.
                clock.advanceTimeBy(1, TimeUnit.SECONDS)
                waitUntil { message.text.toString().endsWith("00:%02d".format(left)) }
            }
            clock.advanceTimeBy(1, TimeUnit.SECONDS)
        }
        // When a countdown ends, the message becomes exactly the resend text with one clickable
        // span. Clicking it requests a new code and restarts the countdown at 00:59.
        fun resendAfterCountdown() {
            countDown()
            waitUntil { message.text.toString() == app.getString(R.string.resend_code) }
            val spans = (message.text as Spanned).getSpans(0, message.text.length, ClickableSpan::class.java)
            spans.single().onClick(message)
            waitUntil { message.text.toString().endsWith("00:59") }
        }
        resendAfterCountdown()
        resendAfterCountdown()
        // One first request plus two resends makes 3 createOTP calls.
        assertEquals(3, backend.calls.count { it.first.endsWith("createOTP") })
        countDown()
        // After the second resend's countdown, the message is hidden instead of offering a third
        // resend.
        waitUntil { message.visibility == View.INVISIBLE }
        assertEquals(3, backend.calls.count { it.first.endsWith("createOTP") })
    }

    @Test
    fun registrationSendsProfileSignsInAndOpensPaymentSelectionWithBonus() {
        // The register screen reads the number that the earlier steps stored.
        leaveNumberAsOtpScreenDoes()
        val screen = launch(Intent(app, LMRegisterActivity::class.java))
        chooseTitle(screen, "Mr")
        screen.findViewById<EditText>(R.id.register_firstname).setText("Anna")
        screen.findViewById<EditText>(R.id.register_lastname).setText("Muster")
        // The email is typed with a space inside it. The backend stores it without the space, so
        // the app removes it before sending.
        screen.findViewById<EditText>(R.id.register_email).setText("anna.muster @example.org")
        val promo = screen.findViewById<android.widget.CheckBox>(R.id.register_check_box)
        // The promotions box starts checked. Unchecking it makes the request carry 0.
        assertTrue(promo.isChecked)
        promo.isChecked = false
        screen.findViewById<android.widget.CheckBox>(R.id.register_check_box_terms).isChecked = true
        screen.findViewById<View>(R.id.step_next).performClick()

        waitUntil { shadowOf(screen).peekNextStartedActivity() != null }
        val payment = nextStarted(screen)
        assertEquals(LMPaymentSelectionActivity::class.java.name, payment.component!!.className)
        // The register screen passes the bonus on to payment selection as a serializable
        // BONUS_DATA extra.
        val bonus = payment.getSerializableExtra("BONUS_DATA") as LMUserData.GoldenCoupon
        assertEquals("Welcome ride", bonus.name)
        assertTrue(screen.isFinishing)

        val sent = body("userRegister")
        assertEquals("+41791112233", sent.get("mobile").asString)
        // The request carries the full number and, separately, the number without its code, taken
        // from the stored actual number.
        assertEquals("791112233", sent.get("mobileExceptCode").asString)
        assertEquals(0, sent.get("recievePromoAndOffers").asInt)
        val userId = LMPreference.getUserId(app)!!
        val stored = backend.user(userId)!!
        assertEquals("Mr", stored.get("title").asString)
        assertEquals("Anna", stored.get("fName").asString)
        assertEquals("anna.muster@example.org", stored.get("email").asString)
        // Registration signs the user in: the session id the backend stored is the one written to
        // preferences.
        assertEquals(stored.get("sessionId").asString, LMPreference.getSessionId(app))
        assertEquals("Anna Muster", LMPreference.getUserName(app))
    }

    /**
     * Next stays disabled at alpha 0.2 until the terms box is checked. Then each field is checked
     * in a fixed order.
     */
    @Test
    fun registrationRules() {
        leaveNumberAsOtpScreenDoes()
        val screen = launch(Intent(app, LMRegisterActivity::class.java))
        val next = screen.findViewById<View>(R.id.step_next)
        assertFalse(next.isEnabled)
        assertEquals(0.2f, next.alpha)
        screen.findViewById<android.widget.CheckBox>(R.id.register_check_box_terms).isChecked = true
        assertTrue(next.isEnabled)
        assertEquals(1.0f, next.alpha)

        // No title: nothing happens at all.
        next.performClick()
        assertNull(ShadowToast.getTextOfLatestToast())

        chooseTitle(screen, "Ms")
        val first = screen.findViewById<EditText>(R.id.register_firstname)
        val last = screen.findViewById<EditText>(R.id.register_lastname)
        val email = screen.findViewById<EditText>(R.id.register_email)
        // Each failed submit must show the same message as toast and field error and move focus to
        // that field. Checks run in the order first name, last name, empty email, email format, so
        // each fix exposes the next rule.
        fun submitExpecting(message: Int, field: EditText) {
            next.performClick()
            assertEquals(app.getString(message), ShadowToast.getTextOfLatestToast())
            assertEquals(app.getString(message), field.error?.toString())
            assertTrue(field.hasFocus())
        }
        submitExpecting(R.string.validation_firstname, first)
        first.setText("Anna")
        submitExpecting(R.string.validation_lastname, last)
        last.setText("Muster")
        submitExpecting(R.string.validation_email_empty, email)
        email.setText("anna.example.org")
        submitExpecting(R.string.validation_valid_email, email)
        // No field failure ever reaches the backend.
        assertTrue(backend.calls.none { it.first.endsWith("userRegister") })
    }

    @Test
    fun privacyPolicyAndTermsOpenInTheAppLanguage() {
        // Language code "de" decides both the path segment of each page's URL and the German
        // header titles.
        LMUserAuthPreference.saveLanguageCode(app, "de")
        leaveNumberAsOtpScreenDoes()
        val screen = launch(Intent(app, LMRegisterActivity::class.java))
        // Each link opens a web view screen. Its header back finishes it, leaving the register
        // screen ready for the next link.
        for ((link, page) in listOf(R.id.register_privacy_policy to "privacy-policy", R.id.register_terms to "terms-and-conditions")) {
            screen.findViewById<View>(link).performClick()
            val web = launch(nextStarted(screen))
            assertTrue(web is LMWebViewActivity)
            // The loaded URL is built from the rider path, the language code and the page slug.
            assertEquals("https://accounts.example/rider/de/$page", shadowOf(web.findViewById<WebView>(R.id.webview)).lastLoadedUrl)
            val title = if (link == R.id.register_privacy_policy) "Datenschutzerklärung" else "Allgemeine Geschäftsbedingungen"
            assertEquals(title, text(web, R.id.header_text))
            web.findViewById<View>(R.id.header_back).performClick()
            assertTrue(web.isFinishing)
        }
    }

    /**
     * Adds a first card during sign-up. Payment selection hides its back button, the saved card is
     * sent with regCard 1, and the app moves on to welcome with the bonus passed along and the
     * task cleared.
     */
    @Test
    fun firstCardIsEncryptedSentAndLeadsToWelcome() {
        val userId = signIn()
        val payment = launch(Intent(app, LMPaymentSelectionActivity::class.java).putExtra("BONUS_DATA", coupon()))
        assertEquals(View.INVISIBLE, payment.findViewById<View>(R.id.header_back).visibility)
        payment.findViewById<View>(R.id.select_payment_type).performClick()
        val card = launch(nextStarted(payment))
        assertTrue(card is LMAddNewCardActivity)
        // An expiry typed as "1230" is shown as 12/30 and stored by the backend as 12/2030.
        fillCard(card, "4111 1111 1111 1111", "Anna Muster", "1230", "737")
        assertEquals("12/30", text(card, R.id.expiry))
        card.findViewById<View>(R.id.new_card_save).performClick()

        waitUntil { shadowOf(card).peekNextStartedActivity() != null }
        val welcome = nextStarted(card)
        assertEquals(LMWelcomePageActivity::class.java.name, welcome.component!!.className)
        assertTrue(welcome.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
        assertEquals("Welcome ride", (welcome.getSerializableExtra("BONUS_DATA") as LMUserData.GoldenCoupon).name)
        // The add-card screen sends 1 here, while seedCard posts 0.
        assertEquals(1, body("addCard").get("regCard").asInt)
        val stored = backend.cards(userId).single().getAsJsonObject("responseData")
        // The stored summary is the last four digits of the card: 1111 of 4111 1111 1111 1111.
        assertEquals("1111", stored.get("cardSummary").asString)
        assertEquals("12/2030", stored.get("expiryDate").asString)
        assertEquals("Anna Muster", stored.get("cardHolderName").asString)
    }

    @Test
    fun cardScanIsStartedAndSkipGoesStraightToWelcome() {
        signIn()
        val card = launch(Intent(app, LMAddNewCardActivity::class.java))
        card.findViewById<View>(R.id.country).performClick()
        // Tapping the country row opens a popup window holding its list.
        assertTrue(shadowOf(app).latestPopupWindow!!.isShowing)   // the country row opens its list
        card.findViewById<View>(R.id.card_scan).performClick()
        val scan = shadowOf(card).nextStartedActivityForResult
        assertEquals(CardIOActivity::class.java.name, scan.intent.component!!.className)
        // Scanning starts the card reader for a result with request code 1234, requiring both the
        // holder name and the CVV.
        assertEquals(1234, scan.requestCode)
        assertTrue(scan.intent.getBooleanExtra(CardIOActivity.EXTRA_REQUIRE_CARDHOLDER_NAME, false))
        assertTrue(scan.intent.getBooleanExtra(CardIOActivity.EXTRA_REQUIRE_CVV, false))
        // A cancelled scan leaves the form as it was.
        shadowOf(card).receiveResult(scan.intent, Activity.RESULT_CANCELED, Intent())
        assertEquals("", text(card, R.id.card_number))

        val payment = launch(Intent(app, LMPaymentSelectionActivity::class.java).putExtra("BONUS_DATA", coupon()))
        // Skip sends no card, finishes payment selection and still hands the bonus to the welcome
        // screen.
        payment.findViewById<View>(R.id.select_payment_skip).performClick()
        val welcome = nextStarted(payment)
        assertEquals(LMWelcomePageActivity::class.java.name, welcome.component!!.className)
        assertEquals("Welcome ride", (welcome.getSerializableExtra("BONUS_DATA") as LMUserData.GoldenCoupon).name)
        assertTrue(payment.isFinishing)
        assertTrue(backend.calls.none { it.first.endsWith("addCard") })
    }

    @Test
    fun cardRules() {
        signIn()
        val card = launch(Intent(app, LMAddNewCardActivity::class.java))
        // The current year's last two digits, so each expiry below is built relative to today's
        // year.
        val year = Calendar.getInstance().get(Calendar.YEAR) % 100
        fun saveExpecting(message: Int) {
            card.findViewById<View>(R.id.new_card_save).performClick()
            assertEquals(app.getString(message), ShadowToast.getTextOfLatestToast())
        }
        saveExpecting(R.string.enter_card_number)
        fillCard(card, "4111 1111 1111 1111", "", "", "")
        saveExpecting(R.string.enter_card_name)
        fillCard(card, "4111 1111 1111 1111", "Anna Muster", "123", "")
        saveExpecting(R.string.enter_card_expiry)
        // Month 00, month 13 and December of last year are all refused. December of the current
        // year passes on to the CVV check, so a card stays valid through its expiry year.
        fillCard(card, "4111 1111 1111 1111", "Anna Muster", "00%02d".format(year + 1), "")
        saveExpecting(R.string.enter_validity)
        fillCard(card, "4111 1111 1111 1111", "Anna Muster", "13%02d".format(year + 1), "")
        saveExpecting(R.string.enter_validity)
        fillCard(card, "4111 1111 1111 1111", "Anna Muster", "12%02d".format(year - 1), "")
        saveExpecting(R.string.enter_validity)
        fillCard(card, "4111 1111 1111 1111", "Anna Muster", "12%02d".format(year), "12")
        saveExpecting(R.string.enter_cvv)
        // This 15-digit number starting with 37 is Amex, which needs a 4-digit CVV, so "123" is
        // refused.
        fillCard(card, "3782 822463 10005", "Anna Muster", "12%02d".format(year), "123")
        saveExpecting(R.string.enter_cvv)
        assertTrue(backend.calls.none { it.first.endsWith("addCard") })

        // The CVV field takes 4 digits for Amex and 3 for other cards.
        val cvv = card.findViewById<EditText>(R.id.cvv)
        // With the Amex number still entered, the CVV field keeps only the first four digits.
        // After switching to the Visa number it keeps three.
        cvv.setText("12345")
        assertEquals("1234", cvv.text.toString())
        card.findViewById<EditText>(R.id.card_number).setText("4111 1111 1111 1111")
        cvv.setText("1")
        cvv.setText("12345")
        assertEquals("123", cvv.text.toString())
    }

    /**
     * With a bonus, Next shows a dialog with the coupon's name and description. Close dismisses it
     * without navigating, and Okay goes home with the task cleared.
     */
    @Test
    fun welcomeShowsNameAndBonusDialogBeforeHome() {
        LMPreference.setUserName(app, "Anna Muster")
        val welcome = launch(Intent(app, LMWelcomePageActivity::class.java).putExtra("BONUS_DATA", coupon()))
        assertEquals("Anna Muster", text(welcome, R.id.user_name))
        welcome.findViewById<View>(R.id.payment_next).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals("Welcome ride", text(dialog.findViewById(R.id.bonus_text)))
        assertEquals("10 off your next 3 rides", text(dialog.findViewById(R.id.bonus_desc_text)))
        dialog.findViewById<View>(R.id.close).performClick()
        assertFalse(dialog.isShowing)
        assertNull(shadowOf(welcome).peekNextStartedActivity())

        welcome.findViewById<View>(R.id.payment_next).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.okay).performClick()
        val home = nextStarted(welcome)
        assertEquals(LMHomeActivity::class.java.name, home.component!!.className)
        assertTrue(home.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)

        // Without a bonus, Next goes straight home.
        val plain = launch(Intent(app, LMWelcomePageActivity::class.java))
        plain.findViewById<View>(R.id.payment_next).performClick()
        assertEquals(LMHomeActivity::class.java.name, nextStarted(plain).component!!.className)
    }

    // ---- helpers ----

    private fun text(activity: Activity, id: Int) = text(activity.findViewById<TextView>(id))
    /**
     * The view must be a TextView, or the cast throws.
     */
    private fun text(view: View?) = (view as TextView).text.toString()

    /** The JSON body of the last call to [path]. */
    private fun body(path: String) =
        JsonParser().parse(backend.calls.last { it.first.endsWith(path) }.second).asJsonObject

    /**
     * Gives the same coupon to every test that needs a bonus.
     */
    private fun coupon() = LMUserData.GoldenCoupon().apply { name = "Welcome ride"; description = "10 off your next 3 rides" }

    /** Opens the country dialog, types [prefix] in its search and taps the first country left. */
    private fun pickCountry(screen: Activity, prefix: String) {
        screen.findViewById<View>(R.id.country_code_text).performClick()
        // The country dialog is shown as a fragment, which may not exist right after the click,
        // hence the wait.
        waitUntil { (screen as FragmentActivity).supportFragmentManager.findFragmentByTag("COUNTRY") != null }
        val dialog = (screen as FragmentActivity).supportFragmentManager.findFragmentByTag("COUNTRY") as DialogFragment
        val view = dialog.requireView()
        view.findViewById<EditText>(R.id.country_dialog_search).setText(prefix)
        val list = view.findViewById<RecyclerView>(R.id.country_dialog_list)
        // A RecyclerView has no row views until it is measured and laid out, so it is given an 800
        // by 1200 size before its first row is tapped.
        list.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1200, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 800, 1200)
        list.getChildAt(0).performClick()
        // The dialog closes once a country is picked. Waiting for that keeps later taps from
        // reaching it.
        waitUntil { dialog.dialog?.isShowing != true }
    }

    /** Taps Next and Yes in the confirm dialog; returns the OTP screen the app then starts. */
    private fun confirmNumber(screen: Activity): Activity {
        screen.findViewById<View>(R.id.step_next).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.dialog_yes).performClick()
        // The OTP screen starts only after the createOTP reply arrives.
        waitUntil { shadowOf(screen).peekNextStartedActivity() != null }
        return launch(nextStarted(screen))
    }

    /** The mobile number step with the default country (Switzerland, +41). */
    private fun requestOtp(number: String): Activity {
        // Uses the default country code, +41.
        val screen = launch(Intent(app, LMEnterMobileNumberActivity::class.java))
        screen.findViewById<EditText>(R.id.mobile_number).setText(number)
        return confirmNumber(screen)
    }

    private fun enterOtp(screen: Activity, code: String) {
        // Sets the whole code at once and taps Next.
        screen.findViewById<OtpView>(R.id.otp_view).setText(code)
        screen.findViewById<View>(R.id.step_next).performClick()
    }

    /** What the mobile number and OTP steps leave for a new user of +41 791112233. */
    private fun leaveNumberAsOtpScreenDoes() {
        // These three values match what a new user of +41 791112233 has after the mobile number
        // and OTP steps.
        LMPreference.setMobileCode(app, "+41")
        LMPreference.setActualNumber(app, "791112233")
        LMPreference.setUserMobile(app, "+41791112233")
    }

    /** Opens the title spinner as the title field does and taps the row with [title]. */
    private fun chooseTitle(screen: Activity, title: String) {
        screen.findViewById<View>(R.id.register_title).performClick()
        val spinner = screen.findViewById<LMSpinner>(R.id.title_selection_spinner)
        // first throws if no row of the spinner's adapter equals the title.
        val position = (0 until spinner.adapter.count).first { spinner.adapter.getItem(it) == title }
        // Taps a row view built the way the dropdown builds it. The title field must then show
        // that title.
        spinner.adapter.getDropDownView(position, null, spinner).performClick()
        assertEquals(title, text(screen, R.id.register_title))
    }

    /**
     * Empty strings clear a field, so each call fully replaces the card form.
     */
    private fun fillCard(card: Activity, number: String, name: String, expiry: String, cvv: String) {
        card.findViewById<EditText>(R.id.card_number).setText(number)
        card.findViewById<EditText>(R.id.name_on_card).setText(name)
        card.findViewById<EditText>(R.id.expiry).setText(expiry)
        card.findViewById<EditText>(R.id.cvv).setText(cvv)
    }
}
