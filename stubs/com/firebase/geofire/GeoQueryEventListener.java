// Stand-in for GeoFire for Android (not served here): the callbacks of a GeoQuery, made on the main
// thread. No nullness annotations, so the app may override them with nullable parameters.
package com.firebase.geofire;

import com.google.firebase.database.DatabaseError;

public interface GeoQueryEventListener {
    /** The key's location is now inside the query's circle. */
    void onKeyEntered(String key, GeoLocation location);

    /** The key left the circle or was removed. */
    void onKeyExited(String key);

    /** The key moved and is still inside the circle. */
    void onKeyMoved(String key, GeoLocation location);

    /** Every key inside the circle has been reported (after the first load and after each change of centre or radius). */
    void onGeoQueryReady();

    void onGeoQueryError(DatabaseError error);
}
