// Stand-in for GeoFire for Android (not served here): queries the locations stored under a
// reference of the in-memory database stand-in. Each child is {g: geohash, l: [latitude, longitude]}
// (written by the driver side; the app only reads them).
package com.firebase.geofire;

import com.google.firebase.database.DatabaseReference;

public class GeoFire {
    final DatabaseReference databaseReference;

    public GeoFire(DatabaseReference databaseReference) {
        this.databaseReference = databaseReference;
    }

    /** The keys within radius km (great-circle distance) of center. */
    public GeoQuery queryAtLocation(GeoLocation center, double radius) {
        return new GeoQuery(this, center, radius);
    }
}
