// Stand-in for UXCam (com.uxcam:uxcam, hosted only on UXCam's own repository; a session-recording
// service the app can't reach): keeps what the app hands it (app key, automatic screen-name
// tagging, tagged screen names, user identity and properties, logged events); nothing is recorded
// or sent.
package com.uxcam;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class UXCam {
    private static String appKey;
    private static boolean automaticScreenNameTagging = true;
    private static String userIdentity;
    private static final Map<String, String> userProperties = new LinkedHashMap<>();
    private static final List<String> screenNames = new ArrayList<>();
    /** Each logged event as {event name, its properties (or null)}. */
    private static final List<Object[]> events = new ArrayList<>();

    private UXCam() {
    }

    public static synchronized void startWithKey(String key) {
        appKey = key;
    }

    public static synchronized void setAutomaticScreenNameTagging(boolean enable) {
        automaticScreenNameTagging = enable;
    }

    public static synchronized void tagScreenName(String screenName) {
        screenNames.add(screenName);
    }

    public static synchronized void setUserIdentity(String identity) {
        userIdentity = identity;
    }

    public static synchronized void setUserProperty(String key, String value) {
        userProperties.put(key, value);
    }

    public static synchronized void logEvent(String eventName, Map<String, ?> properties) {
        Map<String, Object> copy = properties == null ? null
                : Collections.unmodifiableMap(new LinkedHashMap<String, Object>(properties));
        events.add(new Object[]{eventName, copy});
    }
}
