/*
 * Robolectric tests that drive the rider app from the home screen's side menu into info and help,
 * profile editing, the mobile-number change, account deletion and settings, checking both the
 * screens and what the backend recorded. Every test signs in first; home() also stores the user's
 * api token before the app starts. Helpers then open the menu, lay its list out so rows exist,
 * click a row and launch whatever intent the click started. posted() reads the request bodies the
 * backend logged, which is how tests prove that a check stopped a request or that one was sent
 * with the right fields. The tests that hold the backend's lock rely on the existing comment's
 * rule that it answers nothing meanwhile, so the screen can be destroyed before a reply arrives.
 */
package com.torratec.lymouser

import android.app.Activity
import android.app.DatePickerDialog
import android.app.Dialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.view.View
import android.widget.ImageView
import android.widget.Switch
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.google.gson.JsonParser
import com.theartofdev.edmodo.cropper.CropImageActivity
import com.torratec.lymouser.activity.LMContainerActivity
import com.torratec.lymouser.activity.LMSettingsActivity
import com.torratec.lymouser.activity.home.LMHomeActivity
import com.torratec.lymouser.activity.lymoinfo.LMHowLymoWorksActivity
import com.torratec.lymouser.activity.lymoinfo.LMLymoAboutActivity
import com.torratec.lymouser.activity.registration.LMLanguageSelectionActivity
import com.torratec.lymouser.fcm.LMDeleteTokenService
import com.torratec.lymouser.fragment.LMOnBoardingFragment
import com.torratec.lymouser.fragment.info.LMHelpSubmitFragment
import com.torratec.lymouser.fragment.info.LMQuestionAndAnswersFragment
import com.torratec.lymouser.fragment.profile.LMEditProfileFragment
import com.torratec.lymouser.fragment.profile.LMMobileNumberOTPFragment
import com.torratec.lymouser.utils.LMPreference
import com.torratec.lymouser.utils.LMUserAuthPreference
import com.torratec.lymouser.views.OtpView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Locale

/** Info & help, profile, mobile change, account deletion, settings. */
@RunWith(RobolectricTestRunner::class)
class LMProfileSettingsTest : LMStandInRun() {


    /**
     * Set by home() or directly by signIn(); later assertions use it to find this rider's record
     * in the backend.
     */
    private lateinit var userId: String

    /** Signed in as the OTP screen leaves it (with the api token the photo upload needs), on home. */
    private fun home(): LMHomeActivity {
        userId = signIn()
        // The !! fails the test at once if the backend has no record for the id that signIn()
        // returned.
        LMPreference.setApiToken(app, backend.user(userId)!!.get("apiToken").asString)
        return startApp() as LMHomeActivity
    }

    /** Taps the side-menu row with this title and launches what it starts. */
    private fun openMenu(home: LMHomeActivity, title: Int): Activity {
        // A row without a menu_name view gives null.toString(), the text "null", so it never
        // matches a real title; the title is resolved through the activity, so it follows the
        // app's current language.
        menuRow(home) { it.findViewById<TextView>(R.id.menu_name)?.text.toString() == home.getString(title) }.performClick()
        // The tap can redraw the menu, so the list is laid out again before the started intent is
        // read and launched.
        relayout(home.findViewById(R.id.menuList))
        return launch(nextStarted(home)!!)
    }

    /**
     * Measures and lays the list out at a fixed 800 by 8000 pixels so the RecyclerView binds child
     * views for every menu row and getChildAt can reach them; the always-true waitUntil calls are
     * only there for what waitUntil does before it checks its condition.
     */
    private fun relayout(list: RecyclerView) {
        waitUntil { true }
        list.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 800, 8000)
        waitUntil { true }
    }

    private fun menuRow(home: LMHomeActivity, which: (View) -> Boolean): View {
        home.view<View>(R.id.menuButton).performClick()
        val list = home.findViewById<RecyclerView>(R.id.menuList)
        relayout(list)
        // first() throws if no row matches, which fails the test instead of clicking a wrong row.
        return (0 until list.childCount).map { list.getChildAt(it) }.first(which)
    }

    /** Side menu → the edit-profile icon on the first row → the profile screen, loaded. */
    private fun editProfile(): Pair<LMContainerActivity, View> {
        val home = home()
        // Only the row carrying the edit-profile icon shows it, so this finds the profile row
        // without relying on its position.
        menuRow(home) { it.findViewById<View>(R.id.editProfile)?.visibility == View.VISIBLE }
            .findViewById<View>(R.id.editProfile).performClick()
        val profile = container(home)
        val form = profile.currentFragment!!.requireView()
        // The first name reading "Test" is the sign that the backend's profile reply has filled
        // the form; until then the fields may still be empty.
        waitUntil { form.findViewById<TextView>(R.id.my_profile_first_name).text.toString() == "Test" }
        return profile to form
    }

    @Test
    fun leavingTheProfileBeforeItArrivesDoesNotCrash() {
        val home = home()
        // The stand-in answers nothing while its lock is held: the rider leaves before the profile arrives.
        val progress = synchronized(backend) {
            menuRow(home) { it.findViewById<View>(R.id.editProfile)?.visibility == View.VISIBLE }
                .findViewById<View>(R.id.editProfile).performClick()
            val profile = container(home)
            profile.onBackPressed()
            // launched holds the controller for each activity the test launched, which lets the
            // screen be paused, stopped and destroyed while the request is still open.
            launched[profile]!!.pause().stop().destroy()
            // The progress dialog shown for the pending profile request is captured inside the
            // lock, before any reply can dismiss it.
            ShadowDialog.getLatestDialog()
        }
        // Once the lock is released the reply arrives for a destroyed screen; the test passes if
        // the dialog is dismissed and nothing throws.
        waitUntil { !progress.isShowing }
    }

    /**
     * Launches the intent the previous screen started and waits until the container has shown its
     * first fragment.
     */
    private fun container(from: Activity): LMContainerActivity {
        val activity = launch(nextStarted(from)!!) as LMContainerActivity
        waitUntil { activity.currentFragment != null }
        return activity
    }

    private fun <T : View> Activity.view(id: Int): T = findViewById(id)

    /**
     * Matches on "/" plus the path so that a call ending in, say, "editProfile" is counted while a
     * longer name that merely ends with those letters is not; a blank body parses as {}, keeping
     * the list aligned with the calls in their logged order.
     */
    private fun posted(path: String) = backend.calls.filter { it.first.endsWith("/$path") }
        .map { JsonParser().parse(it.second.ifBlank { "{}" }).asJsonObject }

    /**
     * Returns the latest toast of the whole run, so an assertion after a click only proves
     * something if that click showed a toast.
     */
    private fun toast() = ShadowToast.getTextOfLatestToast()

    @Test
    fun infoAndHelpRowsOpenTheirScreens() {
        val about = openMenu(home(), R.string.menu_info_and_help) as LMLymoAboutActivity
        // Each tap returns the intent that the click started; the !! fails the test if the row
        // started nothing.
        fun tap(id: Int): Intent { about.view<View>(id).performClick(); return nextStarted(about)!! }
        assertEquals(LMHowLymoWorksActivity::class.java.name, tap(R.id.how_does_lymo_works).component!!.className)
        // Each help row must open the container with its own FRAGMENT_ID; getIntExtra falls back
        // to 0, so a missing extra fails the comparison.
        val rows = mapOf(R.id.question_and_answers to 13, R.id.contact_us to 12, R.id.report_issue to 14,
            R.id.lost_item to 4, R.id.report_technical_issue to 20)
        for ((id, fragmentId) in rows) {
            val intent = tap(id)
            assertEquals(LMContainerActivity::class.java.name, intent.component!!.className)
            assertEquals(fragmentId, intent.getIntExtra("FRAGMENT_ID", 0))
        }
        assertEquals("https://accounts.ridehail.example/rider/en/privacy-policy", tap(R.id.help_privacy_policy).getStringExtra("URL"))
        about.view<View>(R.id.header_back).performClick()
        // The header's back button must finish the info screen.
        assertTrue(about.isFinishing)
    }

    @Test
    fun howItWorksPagesFollowTheLanguage() {
        val about = openMenu(home(), R.string.menu_info_and_help)
        // The language is changed after the info screen is open but before the tutorial launches,
        // so only the tutorial has to pick it up.
        LMUserAuthPreference.saveLanguageCode(app, "de")
        about.view<View>(R.id.how_does_lymo_works).performClick()
        val tutorial = launch(nextStarted(about)!!) as LMHowLymoWorksActivity
        val steps = tutorial.view<TextView>(R.id.steps)
        assertEquals("1/6", steps.text.toString())
        // Five taps reach the last of six pages; the sixth tap lands on the hidden button and must
        // not move past the end.
        repeat(6) { tutorial.view<View>(R.id.next).performClick(); waitUntil { true } }
        assertEquals("6/6", steps.text.toString())
        assertEquals(View.INVISIBLE, tutorial.view<View>(R.id.next).visibility)
        val pager = tutorial.view<ViewPager>(R.id.pager)
        val page = (tutorial as AppCompatActivity).supportFragmentManager.fragments.filterIsInstance<LMOnBoardingFragment>()
            .first { it.requireArguments().getString("onBoardingImageUrl") == backend.url + "/cdn/rider_de_tutorials6" }
        waitUntil { page.requireView().findViewById<ImageView>(R.id.onBoardingImageView).drawable is BitmapDrawable }
        // currentItem counts from zero, so 5 is the sixth page.
        assertEquals(5, pager.currentItem)
    }

    /** A menu row without sub-rows opens its screen once per tap; coming back to home opens nothing. */
    @Test
    fun menuRowOpensItsScreenOncePerTap() {
        userId = signIn()
        // Built by hand instead of startApp() so the test holds the controller and can pause and
        // resume home.
        val controller = Robolectric.buildActivity(LMHomeActivity::class.java, Intent(app, LMHomeActivity::class.java)).setup()
        val home = controller.get()
        openMenu(home, R.string.menu_info_and_help)
        // The count of badge requests before resuming shows that the resume read the badges anew.
        val counted = posted("notificationsCount").size
        controller.pause().resume()                 // back on home: the badge counts are read and the menu redrawn
        waitUntil { posted("notificationsCount").size > counted }
        relayout(home.findViewById(R.id.menuList))
        // Redrawing the menu on resume must not start any screen by itself.
        assertNull(nextStarted(home))
        // The same row, tapped after the redraw, must still open the info screen exactly once.
        assertTrue(openMenu(home, R.string.menu_info_and_help) is LMLymoAboutActivity)
    }

    @Test
    fun helpQuestionsOpenSubListsAndAnswers() {
        val about = openMenu(home(), R.string.menu_info_and_help)
        about.view<View>(R.id.question_and_answers).performClick()
        val qa = container(about)
        fun rows(): RecyclerView {
            // The list is looked up through the current fragment each time because opening a
            // sub-list replaces the fragment, and waitUntil holds until its rows are bound.
            val list = (qa.currentFragment as LMQuestionAndAnswersFragment).requireView().findViewById<RecyclerView>(R.id.recycler_questions)
            waitUntil { list.adapter != null && list.childCount > 0 }
            return list
        }
        fun rowText(list: RecyclerView, i: Int) = list.getChildAt(i).findViewById<TextView>(R.id.question_item).text.toString()
        assertEquals(listOf("Booking a ride", "Payments", "I lost an item"), (0 until 3).map { rowText(rows(), it) })
        rows().getChildAt(1).performClick()
        // Tapping the second row (Payments) pushes a sub-list, giving two fragments on the back
        // stack.
        waitUntil { qa.backStackCount == 2 }
        assertEquals("How do I add a card?", rowText(rows(), 1))
        rows().getChildAt(1).performClick()
        waitUntil { qa.currentFragment is LMHelpSubmitFragment }
        assertEquals("Open Payment, tap Add card and enter the card details.",
            qa.currentFragment!!.requireView().findViewById<TextView>(R.id.description).text.toString())
        // Opening the sub-list and the answer must not ask the backend again: the whole help tree
        // comes from one getHelp call.
        assertEquals(1, posted("getHelp").size)
    }

    @Test
    fun contactUsSendsTheMessageAndRejectsAnEmptyOne() {
        val about = openMenu(home(), R.string.menu_info_and_help)
        about.view<View>(R.id.contact_us).performClick()
        val contact = container(about)
        val form = contact.currentFragment!!.requireView()
        form.findViewById<View>(R.id.submit).performClick()
        // An empty message is rejected with a toast before any request is sent.
        assertEquals(app.getString(R.string.validation_message), toast())
        assertTrue(posted("postIssue").isEmpty())
        form.findViewById<TextView>(R.id.message_box).text = "The app is great"
        form.findViewById<View>(R.id.submit).performClick()
        waitUntil { contact.isFinishing }
        val issue = backend.issues().single()
        assertEquals("The app is great", issue.get("message").asString)
        // The issue type the contact form sends must be 5.
        assertEquals(5, issue.get("issueType").asInt)
        assertEquals(userId, issue.get("userId").asString)
    }

    @Test
    fun editProfileSavesNameEmailAndBirthDate() {
        val (profile, form) = editProfile()
        assertEquals("+41 791234567", form.findViewById<TextView>(R.id.my_profile_mobile_number).text.toString())
        form.findViewById<TextView>(R.id.my_profile_first_name).text = "Anna"
        form.findViewById<TextView>(R.id.my_profile_last_name).text = "Muster"
        form.findViewById<TextView>(R.id.my_profile_email).text = "anna@example.org"
        form.findViewById<View>(R.id.my_profile_date).performClick()
        val picker = ShadowDialog.getLatestDialog() as DatePickerDialog
        // The picker's latest date must be 1999-12-31 at midnight, parsed in the default locale
        // and time zone as the picker is.
        assertEquals(SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).parse("1999-12-31")!!.time, picker.datePicker.maxDate)
        // The picker's month is zero-based, so 2 means March: 5 March 1990 must show as 05, 03 and
        // 1990.
        shadowOf(picker).onDateSetListenerCallback.onDateSet(picker.datePicker, 1990, 2, 5)
        assertEquals(listOf("05", "03", "1990"), listOf(R.id.my_profile_date, R.id.my_profile_month, R.id.my_profile_year)
            .map { form.findViewById<TextView>(it).text.toString() })
        form.findViewById<View>(R.id.my_profile_save).performClick()
        waitUntil { LMPreference.getUserName(app) == "Anna Muster" }
        assertEquals("anna@example.org", LMPreference.getUserEmail(app))
        // The app sends the birth date as day-month-year (05-03-1990), while the backend record
        // holds it as 1990-03-05.
        assertEquals("05-03-1990", posted("editProfile").single().get("dob").asString)
        val user = backend.user(userId)!!
        assertEquals(listOf("Anna", "Muster", "1990-03-05"), listOf("fName", "lName", "dob").map { user.get(it).asString })
        // Back on the saved form later, the number still shows with its dialling code (as the
        // splash and mobile-number screens stored country and number).
        LMPreference.setUserCountry(app, "CH"); LMPreference.setMobileCode(app, "+41"); LMPreference.setActualNumber(app, "791234567")
        // onResume is called directly so the form reloads the number from the preferences just
        // set.
        profile.currentFragment!!.onResume()
        assertEquals("+41 791234567", form.findViewById<TextView>(R.id.my_profile_mobile_number).text.toString())
    }

    @Test
    fun profileFieldChecksStopTheSave() {
        val (_, form) = editProfile()
        val first = form.findViewById<TextView>(R.id.my_profile_first_name)
        val email = form.findViewById<TextView>(R.id.my_profile_email)
        // The checks run in order: first name, email present, then email format, and each failing
        // check stops the save with its own toast.
        first.text = ""
        form.findViewById<View>(R.id.my_profile_save).performClick()
        assertEquals(app.getString(R.string.validation_firstname), toast())
        first.text = "Anna"
        email.text = ""
        form.findViewById<View>(R.id.my_profile_save).performClick()
        assertEquals(app.getString(R.string.validation_email_empty), toast())
        email.text = "anna.example.org"
        form.findViewById<View>(R.id.my_profile_save).performClick()
        assertEquals(app.getString(R.string.validation_valid_email), toast())
        // The invalid email field takes focus so the rider can correct it.
        assertTrue(email.hasFocus())
        // Gives any request the clicks might have started a turn before confirming that none was
        // sent.
        waitUntil { true }
        assertTrue(posted("editProfile").isEmpty())
    }

    @Test
    fun pickedAndCroppedPhotoIsUploaded() {
        val (profile, form) = editProfile()
        form.findViewById<View>(R.id.profile_image_edit).performClick()
        // The edit icon opens the crop screen, whose result is later delivered back to the profile
        // screen under this same intent.
        val cropIntent = nextStarted(profile)!!
        val crop = launch(cropIntent) as CropImageActivity
        val photo = File(app.cacheDir, "photo.png")
        // A small 40 by 30 PNG is written to the cache folder to serve as the picked photo.
        FileOutputStream(photo).use { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        // The crop screen starts its own picker; answering that request with the file's URI gives
        // it an image to crop.
        shadowOf(crop).receiveResult(nextStarted(crop)!!, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))
        crop.cropButton.performClick()
        assertTrue(crop.isFinishing)
        // The crop result is passed to the profile screen by hand, which is what starts the
        // upload.
        shadowOf(profile).receiveResult(cropIntent, shadowOf(crop).resultCode, shadowOf(crop).resultIntent)
        // The stored profile picture becomes the backend's file address only once the upload reply
        // has arrived.
        waitUntil { LMPreference.getUserProfile(app)?.contains("/files/") == true }
        assertEquals(backend.user(userId)!!.get("image").asString, LMPreference.getUserProfile(app))
        val upload = backend.calls.single { it.first.endsWith("/updateImage") }.second
        // The multipart body must carry a part named image and the current session id.
        assertTrue(upload.contains("name=\"image\"") && upload.contains(LMPreference.getSessionId(app)!!))
        // The photo sent again, with the rider leaving before the reply: the new image is still stored.
        val first = LMPreference.getUserProfile(app)
        synchronized(backend) {
            shadowOf(profile).receiveResult(cropIntent, shadowOf(crop).resultCode, shadowOf(crop).resultIntent)
            profile.onBackPressed()
            launched[profile]!!.pause().stop().destroy()
        }
        // The reply arrives after the screen is destroyed; the stored picture must still change to
        // the new file's address.
        waitUntil { LMPreference.getUserProfile(app) != first }
        assertEquals(backend.user(userId)!!.get("image").asString, LMPreference.getUserProfile(app))
    }

    @Test
    fun mobileNumberChangesAfterTheTextedCode() {
        val (profile, form) = editProfile()
        form.findViewById<View>(R.id.my_profile_mobile_number).performClick()
        waitUntil { profile.backStackCount == 2 }
        val change = profile.currentFragment!!.requireView()
        val number = change.findViewById<TextView>(R.id.new_mobile_number)
        change.findViewById<View>(R.id.change_number_continue).performClick()
        // An empty number is rejected with a toast before any request.
        assertEquals(app.getString(R.string.enter_new_mobile), toast())
        number.text = "0798887766"
        change.findViewById<View>(R.id.change_number_continue).performClick()
        // A number typed with a leading zero is rejected, and no changeMobile request is sent.
        assertEquals(app.getString(R.string.validation_mobile_startwithzero), toast())
        assertTrue(posted("changeMobile").isEmpty())
        number.text = "79 888 77 66"
        change.findViewById<View>(R.id.change_number_continue).performClick()
        waitUntil { profile.currentFragment is LMMobileNumberOTPFragment }
        // Spaces are dropped and the +41 dialling code is put in front, so 79 888 77 66 is sent as
        // +41798887766.
        assertEquals("+41798887766", posted("changeMobile").single().get("newmobile").asString)
        val otpScreen = profile.currentFragment!!.requireView()
        val otp = otpScreen.findViewById<OtpView>(R.id.otp_view)
        otp.setText("123")
        otpScreen.findViewById<View>(R.id.submit_otp).performClick()
        // A three-digit code is too short; the toast only has to end with the prompt, and no
        // updateMobile request is sent.
        assertTrue(toast().endsWith(app.getString(R.string.please_enter_otp)))
        assertTrue(posted("updateMobile").isEmpty())
        otp.setText(backend.otpFor("+41798887766"))
        // With the full code from the backend the submit button must be enabled.
        assertTrue(otpScreen.findViewById<View>(R.id.submit_otp).isEnabled)
        otpScreen.findViewById<View>(R.id.submit_otp).performClick()
        waitUntil { profile.currentFragment is LMEditProfileFragment }
        // After the change the preferences hold the dialling code, the bare number and the two
        // joined, and the form shows them with a space between.
        assertEquals(listOf("+41", "798887766", "+41798887766"),
            listOf(LMPreference.getMobileCode(app), LMPreference.getActualNumber(app), LMPreference.getUserMobile(app)))
        assertEquals("+41 798887766", form.findViewById<TextView>(R.id.my_profile_mobile_number).text.toString())
        assertEquals("+41798887766", backend.user(userId)!!.get("mobile").asString)
    }

    @Test
    fun deletingTheAccountEndsTheSession() {
        val (profile, form) = editProfile()
        // A device id is set so that signing out has a device token to delete.
        LMPreference.setDeviceId(app, "device-1")
        form.findViewById<View>(R.id.delete_my_account).performClick()
        val confirm = ShadowDialog.getLatestDialog()
        // The delete confirmation reuses the logout dialog layout and its message.
        assertEquals(app.getString(R.string.logout_message), confirm.findViewById<TextView>(R.id.dialog_title).text.toString())
        confirm.findViewById<View>(R.id.dialog_yes).performClick()
        // Waits for both effects of the confirmation: the backend record removed and the next
        // screen started.
        waitUntil { backend.user(userId) == null && nextStartedPeek(profile) != null }
        val next = nextStarted(profile)!!
        assertEquals(LMLanguageSelectionActivity::class.java.name, next.component!!.className)
        // FLAG_ACTIVITY_CLEAR_TASK removes every screen of the old session from the task.
        assertTrue(next.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
        assertNull(LMPreference.getSessionId(app))
        assertNull(LMPreference.getUserId(app))
        // Drains the started services until none is left; the list is put in the failure message
        // to show what did start.
        val services = generateSequence { shadowOf(app).nextStartedService }.map { it.component?.className }.toList()
        assertTrue(services.toString(), LMDeleteTokenService::class.java.name in services)
    }

    private fun nextStartedPeek(a: Activity) = shadowOf(a).peekNextStartedActivity()

    @Test
    fun chosenLanguageShowsOnTheNextScreens() {
        val home = home()
        val settings = openMenu(home, R.string.settings) as LMSettingsActivity
        waitUntil { settings.view<View>(R.id.settingsLayout).visibility == View.VISIBLE }
        val spinner = settings.view<android.widget.Spinner>(R.id.change_language_spinner_new)
        // The spinner offers exactly two languages, which the index arithmetic below relies on.
        assertEquals(2, spinner.adapter.count)
        val rows = (0 until spinner.adapter.count).map { spinner.adapter.getDropDownView(it, null, spinner) }
        val french = rows.indexOfFirst { it.findViewById<TextView>(R.id.lang_spinner_item_text).text.startsWith("FR") }
        // The drop-down hands the other language's row back for French, as its list does once scrolled.
        val row = spinner.adapter.getDropDownView(french, rows[1 - french], spinner)
        assertTrue(row.findViewById<TextView>(R.id.lang_spinner_item_text).text.startsWith("FR"))
        row.performClick()
        assertTrue(settings.isFinishing)
        // The choice finishes settings with RESULT_OK and saves both the code and the display name
        // at once, before the server request is seen.
        assertEquals(Activity.RESULT_OK, shadowOf(settings).resultCode)
        assertEquals("fr", LMUserAuthPreference.getLanguageCode(app))
        assertEquals("French", LMPreference.getSelectedLanguageName(app))
        waitUntil { posted("changeMyAppLanguage").isNotEmpty() }
        // Home, given the result, shows itself anew in the chosen language (its menu), as do its screens.
        shadowOf(home).receiveResult(settings.intent, shadowOf(settings).resultCode, null)
        val again = openMenu(launch(nextStarted(home)!!) as LMHomeActivity, R.string.settings)
        // The new home's menu, and the settings screen it opens, must now be in French.
        assertEquals("Paramètres", again.view<TextView>(R.id.header_text).text.toString())
        assertTrue(again.view<TextView>(R.id.change_language_new).text.startsWith("FR"))
    }

    @Test
    fun promotionSwitchesShowAndSaveTheServerFlags() {
        val settings = openMenu(home(), R.string.settings)
        val inApp = settings.view<Switch>(R.id.promo_inapp_switch)
        val byEmail = settings.view<Switch>(R.id.promo_byemail_switch)
        // The switches are read only after the status reply has arrived and the layout is visible,
        // so they show the server's flags.
        waitUntil { posted("getPromoStatus").isNotEmpty() && settings.view<View>(R.id.settingsLayout).visibility == View.VISIBLE }
        val stored = backend.user(userId)!!
        assertEquals(stored.get("_promoApp").asBoolean, inApp.isChecked)
        assertEquals(stored.get("_promoEmail").asBoolean, byEmail.isChecked)
        byEmail.performClick()
        waitUntil { posted("setPromoStatus").isNotEmpty() }
        waitUntil { backend.user(userId)!!.get("_promoEmail").asBoolean == byEmail.isChecked }
        // The record read before the tap now disagrees with the switch, proving the tap flipped
        // the email flag, while the in-app flag stays as the server holds it.
        assertEquals(stored.get("_promoEmail").asBoolean, !byEmail.isChecked)
        assertEquals(inApp.isChecked, backend.user(userId)!!.get("_promoApp").asBoolean)
    }
}
