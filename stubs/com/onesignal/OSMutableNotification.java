// Stand-in for OneSignal 4.x (not served here): the changeable copy made by
// OSNotification.mutableCopy().
package com.onesignal;

public class OSMutableNotification extends OSNotification {
    OSMutableNotification(OSNotification source) {
        super(source.notificationId, source.title, source.body, source.additionalData);
    }
}
