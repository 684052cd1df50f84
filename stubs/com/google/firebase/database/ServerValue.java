// Stand-in for Firebase Realtime Database (not served here): placeholder values the database
// resolves when it stores them. TIMESTAMP becomes System.currentTimeMillis() (a Long), also when it
// is nested inside a map given to setValue/updateChildren.
package com.google.firebase.database;

import java.util.Collections;
import java.util.Map;

public class ServerValue {
    public static final Map<String, String> TIMESTAMP =
            Collections.unmodifiableMap(Collections.singletonMap(".sv", "timestamp"));

    private ServerValue() {
    }

    static boolean isTimestamp(Map<?, ?> value) {
        return value.size() == 1 && "timestamp".equals(value.get(".sv"));
    }
}
