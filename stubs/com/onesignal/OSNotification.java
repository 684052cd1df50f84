// Stand-in for OneSignal 4.x (not served here): a received notification.
package com.onesignal;

import org.json.JSONObject;

public class OSNotification {
    final String notificationId;
    final String title;
    final String body;
    final JSONObject additionalData;

    public OSNotification(String notificationId, String title, String body, JSONObject additionalData) {
        this.notificationId = notificationId;
        this.title = title;
        this.body = body;
        this.additionalData = additionalData;
    }

    /** A copy that may be changed before it is handed to OSNotificationReceivedEvent.complete. */
    public OSMutableNotification mutableCopy() {
        return new OSMutableNotification(this);
    }
}
