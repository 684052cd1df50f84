// Stand-in for fused location (play-services-location; its tasks never complete under Robolectric):
// com.google.android.gms.location.LocationCallback, subclassed by LMLocationUpdateManager.
package com.google.android.gms.location;

public abstract class LocationCallback {
    public LocationCallback() {
    }

    public void onLocationResult(LocationResult result) {
    }
}
