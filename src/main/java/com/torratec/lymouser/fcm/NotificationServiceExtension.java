/*
 * Implements OneSignal's remote-notification handler. For each received event it fetches the
 * notification and then completes the event, so handling of that notification ends within this
 * method.
 */
package com.torratec.lymouser.fcm;

import android.content.Context;

import com.onesignal.OSNotification;
import com.onesignal.OSNotificationReceivedEvent;
import com.onesignal.OneSignal;

/*
Completes every received notification with null, so it is not displayed.
 */

public class NotificationServiceExtension implements OneSignal.OSRemoteNotificationReceivedHandler {
    @Override
    public void remoteNotificationReceived(Context context, OSNotificationReceivedEvent osNotificationReceivedEvent) {
        OSNotification notification = osNotificationReceivedEvent.getNotification();

        notification.mutableCopy();
        osNotificationReceivedEvent.complete(null);
    }
}
