// Stand-in for OneSignal 4.x (com.onesignal:OneSignal, not served here; a push service the app
// can't reach): keeps what the app hands it (log levels, application context, app id, external
// user id); nothing is sent anywhere.
package com.onesignal;

import android.content.Context;

public class OneSignal {
    public enum LOG_LEVEL { NONE, FATAL, ERROR, WARN, INFO, DEBUG, VERBOSE }

    /**
     * Implemented by the class named in the manifest meta-data
     * com.onesignal.NotificationServiceExtension; called for each notification received.
     */
    public interface OSRemoteNotificationReceivedHandler {
        void remoteNotificationReceived(Context context, OSNotificationReceivedEvent notificationReceivedEvent);
    }

    private static volatile LOG_LEVEL logLevel = LOG_LEVEL.WARN;
    private static volatile LOG_LEVEL visualLogLevel = LOG_LEVEL.NONE;
    private static volatile Context appContext;
    private static volatile String appId;
    private static volatile String externalUserId;

    private OneSignal() {
    }

    public static void setLogLevel(LOG_LEVEL inLogCatLevel, LOG_LEVEL inVisualLogLevel) {
        logLevel = inLogCatLevel;
        visualLogLevel = inVisualLogLevel;
    }

    public static void initWithContext(Context context) {
        appContext = context == null ? null : context.getApplicationContext();
    }

    public static void setAppId(String newAppId) {
        appId = newAppId;
    }

    /** Links this device to the app's own user id. */
    public static void setExternalUserId(String externalId) {
        externalUserId = externalId;
    }

    /** Unlinks the device from the external user id (done when the account is deleted). */
    public static void removeExternalUserId() {
        externalUserId = null;
    }
}
