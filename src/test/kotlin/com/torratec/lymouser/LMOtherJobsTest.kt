/*
 * Drives the rider app's screens under Robolectric against the inherited `backend`, checking what
 * the screens show and which requests reach `backend`. Each test signs in or stays signed out,
 * then opens a screen directly or through a home navigation call. It uses waitUntil for conditions
 * that hold only later, then asserts on views, started intents, dialogs, the notification tray and
 * LMPreference. Data that a test needs in advance is written with direct post requests, not
 * through the UI. Requests the app sent are read back through calls and body.
 */
package com.torratec.lymouser

import android.app.Activity
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.MediaPlayer
import android.net.Uri
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.messaging.RemoteMessage
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.torratec.lymouser.activity.LMContainerActivity
import com.torratec.lymouser.activity.LMMediaPlayerActivity
import com.torratec.lymouser.activity.LMPhotoViewerActivity
import com.torratec.lymouser.activity.LMTestActivity
import com.torratec.lymouser.activity.favorite.LMFavSearchActivity
import com.torratec.lymouser.activity.favorite.LMFavoritesActivity
import com.torratec.lymouser.activity.home.LMHomeActivity
import com.torratec.lymouser.fcm.NotifyFirebaseMessagingService
import com.torratec.lymouser.models.LMLocation
import com.torratec.lymouser.utils.LMPreference
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.net.HttpURLConnection
import java.net.URL

/** Offer rides, notifications, pushes, favourites, and the screens the manifest declares that nothing opens. */
@RunWith(RobolectricTestRunner::class)
class LMOtherJobsTest : LMStandInRun() {


    /**
     * Keeps the recorded backend calls whose first element ends with "/" plus the path, in
     * recorded order. The leading slash stops a path such as "addCard" from matching a longer name
     * that only ends the same way.
     */
    private fun calls(path: String) = backend.calls.filter { it.first.endsWith("/$path") }
    /**
     * Parses the second element of the latest matching call as a JSON object. last() throws
     * NoSuchElementException when no call to that path was recorded, so use this only after a wait
     * that shows one exists.
     */
    private fun body(path: String) = JsonParser().parse(calls(path).last().second).asJsonObject
    /**
     * The !! makes every helper that builds a request from the session fail with a
     * NullPointerException if it runs before signIn.
     */
    private fun session() = LMPreference.getSessionId(app)!!

    /** The ride-complete screen's offer-rides button sends home IS_FROM_OFFER_RIDES; home opens the screen. */
    @Test
    fun referFriendsShowsCodeAndShares() {
        signIn()
        // Home is started with both flags instead of through the menu. The next intent home starts
        // must carry FRAGMENT_ID 19, and that intent is launched to reach the referral screen.
        val home = launch(Intent(app, LMHomeActivity::class.java).putExtra("IS_FROM_OFFER_RIDES", true).putExtra("IS_FROM_RESTART", true))
        val screen = launch(nextStarted(home)!!.also { assertEquals(19, it.getIntExtra("FRAGMENT_ID", 0)) })
        // The referral data is read only after topLayout turns visible; reading referralCode
        // earlier could see a text that is not yet filled in.
        waitUntil { screen.findViewById<View>(R.id.topLayout)?.visibility == View.VISIBLE }
        val code = screen.findViewById<TextView>(R.id.referralCode).text.toString()
        // A fresh rider is expected to have a code starting with REF and zero registered friends.
        // The code is passed as the assertion message, so a failure shows it.
        assertTrue(code, code.startsWith("REF"))
        assertEquals("0", screen.findViewById<TextView>(R.id.registeredFriends).text.toString())
        screen.findViewById<View>(R.id.rebateContainer).performClick()
        // The share intent may be recorded on the application or on the screen, so both places are
        // tried and the first non-null one is used.
        val share = shadowOf(app).nextStartedActivity ?: nextStarted(screen)
        assertNotNull(share)
        // Accepts either form of share: the code anywhere in the intent's URI form, or in
        // EXTRA_TEXT of an intent wrapped under EXTRA_INTENT, which is how Intent.createChooser
        // wraps its target.
        assertTrue(share.toString(), share!!.toUri(0).contains(code) || share.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)
            ?.getStringExtra(Intent.EXTRA_TEXT)?.contains(code) == true)
    }

    /**
     * Promotions open as FRAGMENT_ID 17. The backend is expected to hold exactly one incentive, a
     * row containing "Welcome ride", and the noRebates placeholder stays hidden.
     */
    @Test
    fun rebatesAndCouponsListIncentives() {
        signIn()
        val (intent, screen) = fromHome { it.goToPromotion() }
        assertEquals(17, intent.getIntExtra("FRAGMENT_ID", 0))
        val list = screen.findViewById<RecyclerView>(R.id.rebateAndCouponList)
        // The `?: 0` lets the wait run before an adapter is attached instead of failing on null.
        waitUntil { (list.adapter?.itemCount ?: 0) == 1 }
        assertEquals(View.GONE, screen.findViewById<View>(R.id.noRebates).visibility)
        assertTrue(row(list, 0).toString(), findText(row(list, 0), "Welcome ride"))
    }

    /**
     * Depth-first search for a TextView, EditText included, whose text contains the given string.
     * A TextView is not a ViewGroup, so the first branch handles leaves. Views of any other type
     * never match.
     */
    private fun findText(v: View, text: String): Boolean = when (v) {
        is TextView -> v.text.toString().contains(text)
        is android.view.ViewGroup -> (0 until v.childCount).any { findText(v.getChildAt(it), text) }
        else -> false
    }

    @Test
    fun notificationListMarksRead() {
        // A second rider is registered to act as the admin whose group invitation produces the
        // signed-in rider's notification.
        val admin = backend.registerUser("+41795550002", email = "other2@example.org")
        val me = signIn()
        // The admin creates a group account (accountType 4) that lists +41791234567 as a contact.
        // The test expects this to leave one notification naming "Club" for the signed-in rider.
        post("createUserAccount", json("sessionId" to admin.get("sessionId").asString, "name" to "Club", "accountType" to 4,
            "paymentType" to 1, "contacts" to listOf("+41791234567")))
        // Home shows the unread count on the menu's Notifications row.
        val menu = launch(Intent(app, LMHomeActivity::class.java)).findViewById<RecyclerView>(R.id.menuList)
        // Looks for a menu row that is labelled with R.string.notification, whose badge layout is
        // visible and contains "2". Using `any` over all rows keeps the check independent of where
        // that row sits.
        waitUntil { (0 until menu.adapter!!.itemCount).map { row(menu, it) }.any { r -> findText(r, app.getString(R.string.notification)) &&
            r.findViewById<View>(R.id.notificationLayout).visibility == View.VISIBLE && findText(r.findViewById(R.id.notificationLayout), "2") } }
        val (intent, screen) = fromHome { it.goToNotification() }
        // Notifications open as FRAGMENT_ID 18.
        assertEquals(18, intent.getIntExtra("FRAGMENT_ID", 0))
        val list = screen.findViewById<RecyclerView>(R.id.notificationList)
        waitUntil { list.adapter?.itemCount == 1 }
        assertTrue(findText(row(list, 0), "Club"))
        // Opening the list is expected to reset the stored unread count to 0 and to set status 1
        // on each of the rider's notifications at the backend.
        waitUntil { LMPreference.getNotificationCount(app) == 0 }
        assertTrue(backend.notifications(me).all { it.get("status").asInt == 1 })
    }

    @Test
    fun leavingNotificationsBeforeTheListArrivesDoesNotCrash() {
        signIn()
        val home = launch(Intent(app, LMHomeActivity::class.java)) as LMHomeActivity
        // goToNotification only starts the container intent. The screen is built by hand below so
        // that its whole lifecycle can run while the lock is held.
        home.goToNotification()
        // The stand-in answers nothing while its lock is held: the rider leaves before the list arrives.
        val progress = synchronized(backend) {
            val screen = Robolectric.buildActivity(LMContainerActivity::class.java, nextStarted(home)).setup()
            screen.get().onBackPressed()
            screen.pause().stop().destroy()
            ShadowDialog.getLatestDialog()
        }
        // Once the block ends, the delayed reply arrives for a destroyed screen. The test passes
        // only if that path dismisses the progress dialog without throwing.
        waitUntil { !progress.isShowing }
    }

    @Test
    fun emptyNotificationListSaysSo() {
        signIn()
        // A non-zero stored count shows that an empty list sends no notificationsMarkRead, even
        // while the app still holds an unread count.
        LMPreference.setNotificationCount(app, 2)
        val (_, screen) = fromHome { it.goToNotification() }
        waitUntil { screen.findViewById<View>(R.id.noNotifications).visibility == View.VISIBLE }
        assertTrue(calls("notificationsMarkRead").isEmpty())
    }

    /**
     * Builds an FCM RemoteMessage that holds only a data map. In these tests, routing is decided
     * by data keys such as notificationType and sendbird.
     */
    private fun message(vararg data: Pair<String, String>) =
        RemoteMessage.Builder("rider@fcm.googleapis.com").setData(mapOf(*data)).build()

    /** Each push type reaches its broadcast and tray notification; in the background the tray opens home. */
    @Test
    fun pushMessagesAreRoutedByType() {
        // The service is created directly and its callbacks are called by hand, so no FCM
        // connection is involved.
        val service = Robolectric.buildService(NotifyFirebaseMessagingService::class.java).create().get()
        val received = ArrayList<Intent>()
        val receiver = object : BroadcastReceiver() { override fun onReceive(c: Context, i: Intent) { received.add(i) } }
        // One receiver listens for all four local-broadcast actions and collects the intents in
        // arrival order, for the ordered comparison below.
        val filter = IntentFilter().apply { listOf("ACTION_NOTIFICATION_SEND", "ACTION_NOTIFICATION_REQUEST_ACCEPT_REJECT",
            "ACTION_NOTIFICATION_SPLIT_FARE_ACCEPT_REJECT", "ACTION_NOTIFICATION_NEW_CHAT").forEach { addAction(it) } }
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter)
        val tray = shadowOf(app.getSystemService(NotificationManager::class.java))

        // Signed out: ignored.
        service.onMessageReceived(message("notificationType" to "1", "twi_title" to "T", "twi_body" to "B"))
        waitUntil { true }
        // Before signIn, a type-1 push must produce neither a broadcast nor a tray notification.
        assertTrue(received.isEmpty() && tray.allNotifications.isEmpty())

        signIn()
        // An activity of the app is in front, so the pushes below are handled as foreground ones.
        // The background case follows after it is paused and stopped.
        val home = Robolectric.buildActivity(LMTestActivity::class.java).setup()   // a screen of the app in front
        service.onMessageReceived(message("notificationType" to "1", "dataId" to "g7", "groupType" to "2", "twi_title" to "Invitation", "twi_body" to "Join us"))
        service.onMessageReceived(message("notificationType" to "3", "twi_title" to "Joined", "twi_body" to "x"))
        service.onMessageReceived(message("notificationType" to "4503", "twi_title" to "Split", "twi_body" to "y"))
        service.onMessageReceived(message("notificationType" to "400", "twi_title" to "Cancelled", "twi_body" to "z"))
        waitUntil { received.size == 4 }
        // Expected mapping: type 1 and type 400 both go to SEND, 3 to REQUEST_ACCEPT_REJECT and
        // 4503 to SPLIT_FARE_ACCEPT_REJECT. Type 400 arrives rewritten as 300. The list equality
        // also fixes the broadcast order to the order the pushes were sent.
        assertEquals(listOf("ACTION_NOTIFICATION_SEND" to 1, "ACTION_NOTIFICATION_REQUEST_ACCEPT_REJECT" to 3,
            "ACTION_NOTIFICATION_SPLIT_FARE_ACCEPT_REJECT" to 4503, "ACTION_NOTIFICATION_SEND" to 300),
            received.map { it.action to it.getIntExtra("notificationType", 0) })
        // The push's dataId is forwarded as NOTIFICATION_GROUP_ID.
        assertEquals("g7", received[0].getStringExtra("NOTIFICATION_GROUP_ID"))
        // Type 3 posts under the same tray id as type 1, so "Joined" replaces "Invitation". Type
        // 4503 uses id 2, and the rewritten type 300 uses id 300.
        assertEquals("Joined", shadowOf(tray.getNotification(1)).contentTitle.toString())   // group types share id 1
        assertEquals("Split", shadowOf(tray.getNotification(2)).contentTitle.toString())
        assertEquals("Cancelled", shadowOf(tray.getNotification(300)).contentTitle.toString())

        // A push with a sendbird key is handled as chat. A fifth broadcast is expected whose
        // NEW_CHAT is the inner JSON "message" ("Hi", not the outer "Driver: Hi"), and channel_url
        // is stored in LMPreference.
        service.onMessageReceived(message("sendbird" to """{"channel":{"channel_url":"ch_1"},"type":"MESG","message":"Hi"}""", "message" to "Driver: Hi"))
        waitUntil { received.size == 5 }
        assertEquals("Hi", received[4].getStringExtra("NEW_CHAT"))
        assertEquals("ch_1", LMPreference.getChannelUrl(app))

        // In the background the tray notification opens home with the message.
        home.pause().stop()
        // Earlier notifications stay posted, so the count is taken first and exactly one more is
        // expected.
        val before = tray.allNotifications.size
        service.onMessageReceived(message("notificationType" to "8000", "twi_title" to "News", "twi_body" to "Hello"))
        waitUntil { tray.allNotifications.size == before + 1 }
        // received staying at 5 shows that a type-8000 push in the background reaches only the
        // tray, with no local broadcast.
        assertEquals(5, received.size)
        val tapped = tray.allNotifications.first { shadowOf(it).contentTitle.toString() == "News" }.contentIntent
        // The PendingIntent is unwrapped through its shadow to read the intent it was built from.
        // That intent must target LMHomeActivity, with SHOW_NOTIFICATION true and the push body as
        // NOTIFICATION_MESSAGE.
        val open = shadowOf(tapped).savedIntent
        assertEquals(LMHomeActivity::class.java.name, open.component!!.className)
        assertTrue(open.getBooleanExtra("SHOW_NOTIFICATION", false))
        assertEquals("Hello", open.getStringExtra("NOTIFICATION_MESSAGE"))

        // A new FCM token is stored as the device id.
        service.onNewToken("token-42")
        assertEquals("token-42", LMPreference.getDeviceId(app))
    }

    /** A push while home is in front shows its message there and the menu's counts are read anew. */
    @Test
    fun pushWhileHomeIsInFrontIsShown() {
        signIn()
        launch(Intent(app, LMHomeActivity::class.java))
        // Home's first notificationsCount requests are counted, so the wait below can attribute a
        // later increase to the push.
        waitUntil { calls("notificationsCount").isNotEmpty() }
        val counted = calls("notificationsCount").size
        // A separate service instance is enough here. With home in front, the test expects a new
        // count request and a dialog whose utilsDialogMessage holds the push body.
        Robolectric.buildService(NotifyFirebaseMessagingService::class.java).create().get()
            .onMessageReceived(message("notificationType" to "8000", "twi_title" to "News", "twi_body" to "Hello"))
        waitUntil { calls("notificationsCount").size > counted }
        assertEquals("Hello", ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.utilsDialogMessage).text.toString())
    }

    /**
     * Seeds one entry typed home and one typed favourite through direct requests. Tests then
     * expect the favourites list to hold only Gym, with the home entry read separately.
     */
    private fun seedAddresses() {
        post("addToAddressBook", json("sessionId" to session(), "name" to "Home", "address" to "Bahnhofstrasse 1, Zürich",
            "latitude" to 47.37, "longitude" to 8.54, "type" to "home"))
        post("addToAddressBook", json("sessionId" to session(), "name" to "Gym", "address" to "Seestrasse 9, Zürich",
            "latitude" to 47.36, "longitude" to 8.53, "type" to "favourite"))
    }

    /**
     * Returns the data object of a new fetchAddressBook request each time it is called, so waits
     * that use it see current backend state.
     */
    private fun addressBook() = post("fetchAddressBook", json("sessionId" to session())).getAsJsonObject("data")

    /**
     * Only entries under the favourites key; the home entry is read from the separate home key.
     */
    private fun favourites() = addressBook().getAsJsonArray("favourites")

    // Home edited with a recent destination: home keeps its name and stays home.
    @Test
    fun homeEditedWithARecentPlace() {
        signIn()
        seedAddresses()
        // A ride from Zürich HB to Opernhaus is built and accepted; the test expects its drop-off
        // to appear among the search screen's recent places.
        val ride = json("sessionId" to session(), "driverIds" to listOf("drv1"))
        ride.add("routeInfo", json().also {
            it.add("pickUp", json("name" to "Zürich HB", "address" to "Bahnhofplatz, 8001 Zürich", "latitude" to 47.3779, "longitude" to 8.5403))
            it.add("dropOff", json("name" to "Opernhaus", "address" to "Opernhaus Zürich, Falkenstrasse 1", "latitude" to 47.3653, "longitude" to 8.5466))
        })
        post("request/build", ride)
        backend.driverAccepts()
        val homeId = addressBook().getAsJsonObject("home").get("id").asString
        // The search opens in home-editing mode with the home entry's id. Tapping the first recent
        // row is expected to update that entry and finish the screen.
        val search = launch(Intent(app, LMFavSearchActivity::class.java).putExtra("IS_HOME", true).putExtra("ADDRESS_ID", homeId))
        val recents = search.findViewById<RecyclerView>(R.id.recentSearchList)
        waitUntil { (recents.adapter?.itemCount ?: 0) > 0 }
        row(recents, 0).performClick()
        waitUntil { search.isFinishing }
        val home = addressBook().getAsJsonObject("home")
        // id and name must stay unchanged, while the address becomes the expected string for the
        // picked place, which differs from the drop-off address sent with the ride.
        assertEquals(listOf(homeId, "Home", "Falkenstrasse 1, Zürich, Switzerland"), listOf("id", "name", "address").map { home.get(it).asString })
    }

    @Test
    fun manageFavouritePlaces() {
        signIn()
        seedAddresses()
        // showMyFavorites must open LMFavoritesActivity. Its list shows only the favourite,
        // because home is shown in homeAddress.
        val (_, screen) = fromHome { it.showMyFavorites() }
        assertTrue(screen is LMFavoritesActivity)
        val list = screen.findViewById<RecyclerView>(R.id.saved_locations_recyclerview)
        waitUntil { list.adapter?.itemCount == 1 }
        assertEquals("Bahnhofstrasse 1, Zürich", screen.findViewById<TextView>(R.id.homeAddress).text.toString())
        row(list, 0).performClick()                 // not a search: rows are not picked
        assertFalse(screen.isFinishing)

        // Pressing done with an empty name must keep the dialog open and send no editAddressBook
        // request; only a non-empty name is sent.
        row(list, 0).findViewById<View>(R.id.saved_address_edit).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        val name = dialog.findViewById<EditText>(R.id.edit_dialog_edit_text)
        name.setText("")
        dialog.findViewById<View>(R.id.edit_dialog_done).performClick()
        assertTrue(dialog.isShowing)
        assertTrue(calls("editAddressBook").isEmpty())
        name.setText("Fitness")
        dialog.findViewById<View>(R.id.edit_dialog_done).performClick()
        // The rename must keep the entry a favourite: exactly one favourite named Fitness, and
        // type favourite in the request body.
        waitUntil { favourites().size() == 1 && favourites()[0].asJsonObject.get("name").asString == "Fitness" }
        assertEquals("favourite", body("editAddressBook").get("type").asString)

        // The row must show the new name before the toggle is pressed, so the delete acts on the
        // renamed entry.
        waitUntil { list.adapter?.itemCount == 1 && findText(row(list, 0), "Fitness") }
        // The like toggle asks for confirmation. dialog_yes must lead to a deleteAddress request
        // and an empty favourites list.
        row(list, 0).findViewById<View>(R.id.like_unlike).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.dialog_yes).performClick()
        waitUntil { calls("deleteAddress").isNotEmpty() && favourites().size() == 0 }
    }

    @Test
    fun pickSavedPlaceForTrip() {
        signIn()
        seedAddresses()
        val current = LMLocation().apply { latitude = 47.3769; longitude = 8.5417 }
        // With FROM_SEARCH, a tapped row returns a result instead of doing nothing, and the home
        // edit control is hidden.
        val fav = launch(Intent(app, LMFavoritesActivity::class.java).putExtra("FROM_SEARCH", true).putExtra("CURRENT_LOCATION", current))
        val list = fav.findViewById<RecyclerView>(R.id.saved_locations_recyclerview)
        waitUntil { list.adapter?.itemCount == 1 }
        assertEquals(View.GONE, fav.findViewById<View>(R.id.editHomeLocation).visibility)
        row(list, 0).performClick()
        // Picking row 0, the Gym favourite, returns RESULT_OK with an LMLocation under
        // SEARCH_LOCATION: address Seestrasse 9 and latitude 47.36 within 1e-6.
        assertEquals(Activity.RESULT_OK, shadowOf(fav).resultCode)
        val picked = shadowOf(fav).resultIntent.getSerializableExtra("SEARCH_LOCATION") as LMLocation
        assertEquals("Seestrasse 9, Zürich", picked.address)
        assertEquals(47.36, picked.latitude!!, 1e-6)

        val home = launch(Intent(app, LMFavoritesActivity::class.java).putExtra("FROM_SEARCH", true).putExtra("CURRENT_LOCATION", current))
        // A second instance fetches the address book again. Waiting for the second fetch and for
        // the home text keeps the home row from being tapped before it has an address.
        waitUntil { calls("fetchAddressBook").size >= 2 && (home.findViewById<TextView>(R.id.homeAddress).text.contains("Bahnhof")) }
        home.findViewById<View>(R.id.homeLocationLayout).performClick()
        assertEquals("Bahnhofstrasse 1, Zürich", (shadowOf(home).resultIntent.getSerializableExtra("SEARCH_LOCATION") as LMLocation).address)

        // Opened without CURRENT_LOCATION, pressing back must finish the screen with
        // RESULT_CANCELED.
        val back = launch(Intent(app, LMFavoritesActivity::class.java).putExtra("FROM_SEARCH", true))
        back.onBackPressed()
        assertTrue(back.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(back).resultCode)
    }

    /** Declared in the manifest, opened by nothing: each opens with its layout and does what its code does. */
    @Test
    fun undeclaredEntryScreensOpen() {
        // For LMTestActivity only the presence of its content view is checked.
        assertNotNull(launch(Intent(app, LMTestActivity::class.java)).findViewById<View>(android.R.id.content))

        var player: MediaPlayer? = null
        // The listener captures the MediaPlayer the activity creates. addMediaInfo registers the
        // URL with a 1000 ms duration and no preparation delay, so prepare succeeds without a
        // network.
        ShadowMediaPlayer.setCreateListener { p, _ -> player = p }
        val url = "http://127.0.0.1/video.mp4"
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), ShadowMediaPlayer.MediaInfo(1000, 0))
        val video = launch(Intent(app, LMMediaPlayerActivity::class.java).putExtra("URL", url))
        waitUntil { player != null && shadowOf(player).state == ShadowMediaPlayer.State.PREPARED }
        video.window.decorView.viewTreeObserver.dispatchOnGlobalLayout()                          // the host's layout pass
        (video as MediaPlayer.OnVideoSizeChangedListener).onVideoSizeChanged(player!!, 640, 360)   // as the decoder reports
        // After preparation, the layout pass and the size report, playback must be running.
        // Completing playback must then finish the screen.
        assertTrue(player!!.isPlaying)
        shadowOf(player).invokeCompletionListener()
        assertTrue(video.isFinishing)

        // The photo viewer gets a URL on the backend and a MIME type; only its image view and its
        // close button are checked.
        val photo = launch(Intent(app, LMPhotoViewerActivity::class.java).putExtra("URL", "${backend.url}/files/none.png").putExtra("type", "image/png"))
        assertNotNull(photo.findViewById<View>(R.id.main_image_view))
        photo.findViewById<View>(R.id.close).performClick()
        assertTrue(photo.isFinishing)
    }

    /** Adding a favourite: favourites → add → search → pick → name → saved at the backend and listed. */
    @Test
    fun addFavouritePlaceFromSearch() {
        signIn()
        val (_, screen) = fromHome { it.showMyFavorites() }
        waitUntil { calls("fetchAddressBook").isNotEmpty() }
        // Tapping add starts the search screen for a result. That intent is launched by hand, and
        // its result is delivered back with receiveResult at the end.
        screen.findViewById<View>(R.id.fav_address_add_more).performClick()
        val open = shadowOf(screen).nextStartedActivityForResult
        val search = launch(open.intent)
        // Typing ETH is expected to give one search result; picking it opens a dialog for naming
        // the place.
        search.findViewById<EditText>(R.id.searchEditText).setText("ETH")
        val results = search.findViewById<RecyclerView>(R.id.searchList)
        waitUntil { results.adapter?.itemCount == 1 }
        row(results, 0).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<EditText>(R.id.address_name).setText("Uni")
        dialog.findViewById<View>(R.id.add_to_favorite).performClick()
        waitUntil { search.isFinishing }
        // single() fails unless exactly one favourite exists. It must carry the typed name, type
        // favourite and latitude 47.3763.
        val saved = favourites().single().asJsonObject
        assertEquals("Uni", saved.get("name").asString)
        assertEquals("favourite", body("addToAddressBook").get("type").asString)
        assertEquals(47.3763, saved.get("latitude").asDouble, 1e-6)
        // Returns the search screen's result code and intent to the favourites screen under the
        // original request. The test expects the list then to show Uni.
        shadowOf(screen).receiveResult(open.intent, shadowOf(search).resultCode, shadowOf(search).resultIntent)
        val list = screen.findViewById<RecyclerView>(R.id.saved_locations_recyclerview)
        waitUntil { list.adapter?.itemCount == 1 && findText(row(list, 0), "Uni") }
    }
}
