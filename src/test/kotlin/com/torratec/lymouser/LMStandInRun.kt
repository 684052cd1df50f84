package com.torratec.lymouser

import adyen.com.adyencse.pojo.Card
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.torratec.lymouser.activity.home.LMHomeActivity
import java.net.HttpURLConnection
import java.net.URL
import java.util.Date
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.widget.ListView
import com.google.firebase.database.FirebaseDatabase
import com.torratec.lymouser.api.LMAPIConstants
import com.torratec.lymouser.app.LMApplication
import com.torratec.lymouser.utils.LMPreference
import com.torratec.lymouser.utils.LMUserAuthPreference
import org.junit.After
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboCursor
import org.robolectric.shadows.ShadowLooper
import standin.backend.StandInBackend

/**
 * What every run of the app here shares: the stand-in backend on 127.0.0.1 with the app's host
 * settings pointed at it, a device location, and a way to let the app's network callbacks land.
 */
abstract class LMStandInRun {

    lateinit var backend: StandInBackend
    val app: LMApplication get() = RuntimeEnvironment.getApplication() as LMApplication

    @Before
    fun startStandIns() {
        backend = pointAppAt(StandInBackend().start())
        FirebaseDatabase.getInstance().reference.removeValue()
        setDeviceLocation(47.3769, 8.5417)
    }

    @After
    fun stopStandIns() {
        backend.shutdown()
    }

    /** Signs a registered user in as the OTP screen would leave the preferences. */
    fun signIn(mobile: String = "+41791234567"): String {
        val user = backend.registerUser(mobile)
        LMPreference.setUserId(app, user.get("id").asString)
        LMPreference.setSessionId(app, user.get("sessionId").asString)
        return user.get("id").asString
    }

    /** Runs the main looper until the condition holds, letting HTTP replies arrive meanwhile. */
    fun waitUntil(timeoutMs: Long = 10000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            if (System.currentTimeMillis() > end) throw AssertionError("condition not met in $timeoutMs ms")
            Thread.sleep(20)
        }
    }

    /** Moves the main looper's clock on, running what was posted with a delay. */
    fun advance(ms: Long) {
        ShadowLooper.idleMainLooper(ms, java.util.concurrent.TimeUnit.MILLISECONDS)
    }

    fun nextStarted(activity: Activity) = shadowOf(activity).nextStartedActivity

    /** Opens home, lets [menu] start a screen as the side menu does, and launches that screen. */
    fun fromHome(menu: (LMHomeActivity) -> Unit): Pair<Intent, Activity> {
        val home = launch(Intent(app, LMHomeActivity::class.java)) as LMHomeActivity
        menu(home)
        val next = nextStarted(home)!!
        return next to launch(next)
    }

    /** A call to the stand-in as another device (or the admin's phone) would make it. */
    fun post(path: String, body: JsonObject): JsonObject {
        val c = URL("${backend.url}/$path").openConnection() as HttpURLConnection
        c.requestMethod = "POST"; c.doOutput = true
        c.setRequestProperty("Content-Type", "application/json")
        c.outputStream.use { it.write(body.toString().toByteArray()) }
        return JsonParser().parse(c.inputStream.reader().readText()).asJsonObject
    }

    /** A card saved for the session's user as the add-card screen sends it (encrypted with the stand-in's key); returns its id. */
    fun seedCard(session: String, number: String = "5555555555554444", month: String = "10", year: String = "2040"): String {
        val card = Card.Builder().setNumber(number).setHolderName("Anna Muster").setCvc("737")
            .setExpiryMonth(month).setExpiryYear(year).setGenerationTime(Date()).build()
        return post("addCard", json("sessionId" to session, "cardDetails" to card.serialize(backend.csePublicKey), "regCard" to 0))
            .getAsJsonObject("data").get("id").asString
    }

    /** Lays a list out at phone size and returns the row shown at [pos]. */
    fun row(list: RecyclerView, pos: Int): View {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.AT_MOST))
        list.layout(0, 0, 1080, list.measuredHeight)
        return list.findViewHolderForAdapterPosition(pos)!!.itemView
    }

    /** The phone book READ_CONTACTS (granted) lets the contact picker read: name to number; set before each picker opens. */
    fun phoneBook(vararg people: Pair<String, String>) {
        shadowOf(app).grantPermissions(android.Manifest.permission.READ_CONTACTS)
        shadowOf(app.contentResolver).setCursor(Phone.CONTENT_URI, RoboCursor().apply {
            setColumnNames(listOf(Phone.DISPLAY_NAME, Phone.NUMBER)); setResults(people.map { arrayOf(it.first, it.second) }.toTypedArray())
        })
    }

    /** Ticks the contact picker's rows at [rows] once it lists the phone book, and confirms. */
    fun pickContacts(screen: Activity, vararg rows: Int) {
        val list = { screen.findViewById<ListView>(R.id.contactList) }
        waitUntil { (list()?.adapter?.count ?: 0) > rows.maxOrNull()!! }
        rows.forEach { list().performItemClick(null, it, it.toLong()) }
        screen.findViewById<View>(R.id.contactsDone).performClick()
    }

    fun json(vararg p: Pair<String, Any?>) = JsonObject().also { o ->
        p.forEach { (k, v) -> when (v) { is Number -> o.addProperty(k, v); is String -> o.addProperty(k, v)
            is List<*> -> o.add(k, com.google.gson.JsonArray().also { a -> v.forEach { a.add(it as String) } }) } }
    }

    /**
     * The host's part of a launch: starts the launcher activity from the manifest, then each
     * activity the app asks for, creating the surfaces Android would and describing the media the
     * app plays (Robolectric decodes none), until the app rests on a screen for [restMs].
     */
    fun startApp(restMs: Long = 5000): Activity {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse("android.resource://${app.packageName}/${R.raw.videosplash}")),
            ShadowMediaPlayer.MediaInfo(1000, 0))
        var activity = launch(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
        var rested = 0L
        while (rested < restMs) {
            advance(250)
            Thread.sleep(10)
            val next = shadowOf(app).nextStartedActivity ?: shadowOf(activity).nextStartedActivity
            if (next?.component != null) {
                activity = launch(next)
                rested = 0
            } else {
                rested += 250
            }
        }
        return activity
    }

    /** The controller of each screen [launch] started, to take it through pause, stop and destroy. */
    val launched = HashMap<Activity, org.robolectric.android.controller.ActivityController<Activity>>()

    fun launch(intent: Intent): Activity {
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<Activity>
        val controller = Robolectric.buildActivity(type, intent).setup()
        val activity = controller.get().also { launched[it] = controller }
        surfaces(activity.window.decorView).forEach { view ->
            val holder = shadowOf(view).fakeSurfaceHolder
            holder.callbacks.forEach { it.surfaceCreated(holder) }
        }
        return activity
    }

    private fun surfaces(view: View): List<SurfaceView> = when (view) {
        is SurfaceView -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { surfaces(view.getChildAt(it)) }
        else -> emptyList()
    }

    companion object {
        init {
            // As on a phone: Retrofit hands replies to the main thread only on a "Dalvik" VM.
            System.setProperty("java.vm.name", "Dalvik")
        }

        fun pointAppAt(backend: StandInBackend): StandInBackend {
            val ctx = RuntimeEnvironment.getApplication()
            LMAPIConstants.BOOTSTRAP_HOST = backend.url
            LMAPIConstants.BASE_URL_PLACE = backend.url + "/"
            LMAPIConstants.HERE_AUTOSUGGEST_HOST = backend.url
            LMAPIConstants.HERE_REVGEOCODE_HOST = backend.url
            LMAPIConstants.HERE_GEOCODE_HOST = backend.url
            LMAPIConstants.ADYEN_CSE_PUBLIC_KEY = backend.csePublicKey
            LMUserAuthPreference.setBaseUrlApi(ctx, backend.url)
            LMUserAuthPreference.setBaseUrlBooking(ctx, backend.url)
            return backend
        }

        fun setDeviceLocation(latitude: Double, longitude: Double) {
            val ctx = RuntimeEnvironment.getApplication()
            val manager = shadowOf(ctx.getSystemService(LocationManager::class.java))
            manager.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
            val location = Location(LocationManager.GPS_PROVIDER)
            location.latitude = latitude
            location.longitude = longitude
            location.time = System.currentTimeMillis()
            manager.simulateLocation(location)
        }
    }
}
