// Stand-in for OneSignal 4.x (not served here): hands a received notification to the service
// extension, which must call complete once: with a notification to display it, or with null to
// suppress it. Only the first call counts.
package com.onesignal;

public class OSNotificationReceivedEvent {
    private final OSNotification notification;
    private boolean completed;
    private OSNotification displayed;

    public OSNotificationReceivedEvent(OSNotification notification) {
        this.notification = notification;
    }

    public OSNotification getNotification() {
        return notification;
    }

    public synchronized void complete(OSNotification notification) {
        if (completed) {
            return;
        }
        completed = true;
        displayed = notification;
    }
}
