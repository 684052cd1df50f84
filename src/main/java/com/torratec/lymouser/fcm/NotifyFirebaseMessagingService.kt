/*
 * Turns incoming FCM messages into local notifications and in-process broadcasts, and stores each
 * refreshed token as the device id. onMessageReceived drops every message while no user id is
 * stored. A payload with a "sendbird" key is parsed as a chat message: its channel URL is saved,
 * then the app is either alerted through a broadcast or sent a tray notification that opens
 * LMHomeActivity. Any other payload is read from the twi_ keys, or from the "title", "alert" and
 * "custom" keys when the OneSignal flag is 1, and then routed by its notificationType. All
 * persistent state goes through LMPreference; the class itself keeps no fields.
 */
package com.torratec.lymouser.fcm

import android.app.ActivityManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.torratec.lymouser.R
import com.torratec.lymouser.activity.home.LMHomeActivity
import com.torratec.lymouser.app.LMApplication
import com.torratec.lymouser.utils.LMPreference
import com.torratec.lymouser.utils.LMUtils
import org.json.JSONException
import org.json.JSONObject
import java.util.Random

class NotifyFirebaseMessagingService : FirebaseMessagingService() {
    /**
     * Returns true only when a running process has the same name as this package, ignoring case,
     * and has IMPORTANCE_FOREGROUND. Within this class only the chat branch calls it; the other
     * branch reads LMApplication's background flag instead.
     */
    fun isAppInForeground(): Boolean {
        val activityManager = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val packageName = packageName
        // Each running process is checked for foreground importance, matched against the package
        // name ignoring case.
        val processes = activityManager.runningAppProcesses ?: return false
        for (process in processes) {
            if (process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND && process.processName.equals(packageName, ignoreCase = true)) {
                return true
            }
        }
        return false
    }

    /**
     * Uses LocalBroadcastManager, so only receivers registered through it inside this process get
     * the intent, never other apps.
     */
    fun broadcastIntent(intent: Intent) {
        LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(intent)
    }

    override fun onMessageReceived(message: RemoteMessage) {
        //Handle FCM notifications here.
        if (LMPreference.getUserId(applicationContext) == null) {
            // Returning here drops chat and non-chat messages alike, so nothing is shown while
            // logged out.
            return
        }
        //return if the notification data is missing
        if (message.getData() == null) {
            return
        }
        if (message.getData().containsKey("sendbird")) {
            try {
                // A payload that is not valid JSON, or a missing "channel" or "channel_url" key,
                // throws JSONException. The catch below logs it and the message is dropped.
                val sendBird = JSONObject(message.getData().get("sendbird"))
                val channel = sendBird.get("channel") as JSONObject
                val channelUrl = channel.get("channel_url") as String
                // Saved before the text fields are read, so the channel URL stays stored even if a
                // later get throws.
                LMPreference.setChannelUrl(applicationContext, channelUrl)
                val chatMessage = message.getData().get("message") as String?
                val fileType = if (sendBird.get("type") != null && sendBird.get("type") == "FILE") {
                    getString(R.string.image_received)
                } else {
                    sendBird.get("message") as String
                }

                if (isAppInForeground()) {
                    val newChatIntent = Intent("ACTION_NOTIFICATION_NEW_CHAT")
                    newChatIntent.putExtra("NEW_CHAT", fileType)
                    broadcastIntent(newChatIntent)
                    val clickEventIntent = Intent("push_notification.onclick")
                    // A random request code gives each PendingIntent a distinct identity.
                    // FLAG_CANCEL_CURRENT cancels any earlier PendingIntent that matches the same
                    // code and intent.
                    val randomPIRequestCode = Random().nextInt(Integer.MAX_VALUE)
                    val pendingIntent = PendingIntent.getBroadcast(applicationContext, randomPIRequestCode, clickEventIntent, PendingIntent.FLAG_CANCEL_CURRENT)
                    // Tapping this notification fires the "push_notification.onclick" broadcast
                    // instead of opening a screen.
                    LMUtils.showNotification(applicationContext, pendingIntent, "", chatMessage, "", 3)
                } else {
                    val notificationIntent = Intent(applicationContext, LMHomeActivity::class.java)
                    notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    notificationIntent.putExtra("notificationType", 10)
                    // This overload takes the activity Intent itself, so tapping opens
                    // LMHomeActivity with notificationType 10, and CLEAR_TOP clears any activities
                    // above an existing LMHomeActivity in the task.
                    LMUtils.showNotification(applicationContext, notificationIntent, "", chatMessage, "")
                }
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        } else {
            Log.d("Notification", message.toString())
            val notificationData = message.data

            var title = notificationData.get("twi_title")
            var body = notificationData.get("twi_body")
            var image = notificationData.get("image")
            var dataId = notificationData.get("dataId")
            var groupType = notificationData.get("groupType")
            // A missing key gives 0; a value of "300" gives 300.
            var notificationType = if (notificationData.get("notificationType") != null) Integer.parseInt(notificationData.get("notificationType") ?: "0") else 0

            // With the flag at 1, title and body are always replaced by "title" and "alert", even
            // when those keys are absent and the result is null.
            if (LMPreference.getIsOneSignalSubscribed(applicationContext) == 1) {
                title = notificationData.get("title")
                body = notificationData.get("alert")

                if (!notificationData.get("custom").isNullOrBlank()) {
                    // Example: custom = {"a":{"notificationType":"300","dataId":"7"}} sets
                    // notificationType to 300 and dataId to "7". Keys missing from "a" keep the
                    // values read earlier.
                    val customJson = JSONObject(notificationData.get("custom"))

                    if (customJson.has("a")) {
                        val notificationJson = JSONObject(customJson.get("a")?.toString())

                        if (notificationJson.has("image"))
                            image = notificationJson.get("image").toString()
                        if (notificationJson.has("dataId"))
                            dataId = notificationJson.get("dataId")?.toString()
                        if (notificationJson.has("groupType"))
                            groupType = notificationJson.get("groupType")?.toString()
                        if (notificationJson.has("notificationType"))
                            notificationType = Integer.parseInt(notificationJson.get("notificationType")?.toString() ?: "0")
                    }
                }
            }

            // Here foreground means LMApplication's flag, not the process check used for chat
            // messages.
            if (!LMApplication.instance!!.isAppInBackground) {
                // app is in foreground, broadcast the push message
                val emptyIntent = Intent("push_notification.empty")
                val randomPIRequestCode = Random().nextInt(Integer.MAX_VALUE)
                // Tapping any foreground notification only fires the "push_notification.empty"
                // broadcast, so no screen opens; the broadcasts sent in the cases below carry the
                // data to receivers.
                val pendingIntent = PendingIntent.getBroadcast(applicationContext, randomPIRequestCode, emptyIntent, PendingIntent.FLAG_CANCEL_CURRENT)

                // Every listed type both shows a notification and broadcasts an intent whose
                // extras vary by case; an unlisted type only shows a notification, with style
                // argument 0.
                when (notificationType) {
                    1 -> {
                        val groupNotificationIntent = Intent("ACTION_NOTIFICATION_SEND")
                        groupNotificationIntent.putExtra("notificationType", 1)
                        // Type 1 is the only foreground case that forwards dataId, groupType and
                        // image in its broadcast.
                        groupNotificationIntent.putExtra("NOTIFICATION_GROUP_ID", dataId)
                        groupNotificationIntent.putExtra("NOTIFICATION_GROUP_TYPE", groupType)
                        groupNotificationIntent.putExtra("NOTIFICATION_TITLE", title)
                        groupNotificationIntent.putExtra("NOTIFICATION_MESSAGE", body)
                        groupNotificationIntent.putExtra("NOTIFICATION_IMAGE", image)
                        LMUtils.showNotification(applicationContext, pendingIntent, title, body, image, 1)
                        broadcastIntent(groupNotificationIntent)
                    }

                    300, 400 -> {
                        val cancelTripIntent = Intent("ACTION_NOTIFICATION_SEND")
                        // Types 300 and 400 both broadcast notificationType 300, so receivers
                        // cannot tell them apart.
                        cancelTripIntent.putExtra("notificationType", 300)
                        cancelTripIntent.putExtra("NOTIFICATION_TITLE", title)
                        cancelTripIntent.putExtra("NOTIFICATION_MESSAGE", body)
                        LMUtils.showNotification(applicationContext, pendingIntent, title, body, image, 300)
                        broadcastIntent(cancelTripIntent)
                    }

                    1700 -> {
                        val publicNotificationIntent = Intent("ACTION_NOTIFICATION_SEND")
                        publicNotificationIntent.putExtra("notificationType", 1700)
                        publicNotificationIntent.putExtra("NOTIFICATION_TITLE", title)
                        publicNotificationIntent.putExtra("NOTIFICATION_MESSAGE", body)

                        // Type 1700 broadcasts 1700 but passes 300 as the notification style
                        // argument.
                        LMUtils.showNotification(applicationContext, pendingIntent, title, body, image, 300)
                        broadcastIntent(publicNotificationIntent)
                    }

                    3 -> {
                        // Types 3 and 4 share this action and differ only in the notificationType
                        // extra; they carry no title or body.
                        val requestIntent = Intent("ACTION_NOTIFICATION_REQUEST_ACCEPT_REJECT")
                        requestIntent.putExtra("notificationType", 3)
                        LMUtils.showNotification(applicationContext, pendingIntent, title, body, image, 1)
                        broadcastIntent(requestIntent)
                    }

                    4 -> {
                        val requestIntent = Intent("ACTION_NOTIFICATION_REQUEST_ACCEPT_REJECT")
                        requestIntent.putExtra("notificationType", 4)
                        LMUtils.showNotification(applicationContext, pendingIntent, title, body, image, 1)
                        broadcastIntent(requestIntent)
                    }

                    4501 -> {
                        val requestIntent = Intent("ACTION_NOTIFICATION_SEND")
                        requestIntent.putExtra("notificationType", 4501)
                        LMUtils.showNotification(applicationContext, pendingIntent, title, body, image, 2)
                        broadcastIntent(requestIntent)
                    }

                    4502 -> {
                        // Types 4502 and 4503 use their own split-fare action, apart from
                        // ACTION_NOTIFICATION_SEND.
                        val splitFareNotificationIntent = Intent("ACTION_NOTIFICATION_SPLIT_FARE_ACCEPT_REJECT")
                        splitFareNotificationIntent.putExtra("notificationType", 4502)
                        LMUtils.showNotification(applicationContext, pendingIntent, title, body, image, 2)
                        broadcastIntent(splitFareNotificationIntent)
                    }

                    4503 -> {
                        val splitFareNotificationIntent = Intent("ACTION_NOTIFICATION_SPLIT_FARE_ACCEPT_REJECT")
                        splitFareNotificationIntent.putExtra("notificationType", 4503)
                        LMUtils.showNotification(applicationContext, pendingIntent, title, body, image, 2)
                        broadcastIntent(splitFareNotificationIntent)
                    }

                    8000 -> {
                        val sendNotificationIntent = Intent("ACTION_NOTIFICATION_SEND")
                        sendNotificationIntent.putExtra("notificationType", 8000)
                        sendNotificationIntent.putExtra("NOTIFICATION_TITLE", title)
                        sendNotificationIntent.putExtra("NOTIFICATION_MESSAGE", body)
                        LMUtils.showNotification(applicationContext, pendingIntent, title, body, image, 8000)
                        broadcastIntent(sendNotificationIntent)
                    }

                    8001, 8002 -> {
                        val sendNotificationIntent = Intent("ACTION_NOTIFICATION_SEND")
                        // Types 8001 and 8002 both broadcast 8001.
                        sendNotificationIntent.putExtra("notificationType", 8001)
                        sendNotificationIntent.putExtra("NOTIFICATION_TITLE", title)
                        sendNotificationIntent.putExtra("NOTIFICATION_MESSAGE", body)
                        LMUtils.showNotification(applicationContext, pendingIntent, title, body, image, 8001)
                        broadcastIntent(sendNotificationIntent)
                    }
                    else -> LMUtils.showNotification(applicationContext, pendingIntent, title, body, image, 0)
                }
            } else {
                // app is in background, show the notification in notification tray
                val resultIntent = Intent(applicationContext, LMHomeActivity::class.java)
                // CLEAR_TOP makes an existing LMHomeActivity in the task receive this intent, and
                // clears the activities above it.
                resultIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)

                // Every parsed field is copied into the extras, whatever the notificationType, for
                // LMHomeActivity to read when the notification is tapped.
                resultIntent.putExtra("SHOW_NOTIFICATION", true)
                resultIntent.putExtra("notificationType", notificationType)
                resultIntent.putExtra("NOTIFICATION_GROUP_ID", dataId)
                resultIntent.putExtra("NOTIFICATION_GROUP_TYPE", groupType)
                resultIntent.putExtra("NOTIFICATION_TITLE", title)
                resultIntent.putExtra("NOTIFICATION_MESSAGE", body)
                resultIntent.putExtra("NOTIFICATION_IMAGE", image)

                LMUtils.showNotification(applicationContext, resultIntent, title, body, image)
            }
        }
    }


    override fun onNewToken(refreshedToken: String) {
        super.onNewToken(refreshedToken)
        // Overwrites the stored device id. LMDeleteTokenService sets it to null after deleting the
        // instance id and then asks for a new token.
        LMPreference.setDeviceId(applicationContext, refreshedToken)
    }

    companion object
}
