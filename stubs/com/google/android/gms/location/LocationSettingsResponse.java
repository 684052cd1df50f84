// Stand-in for fused location (play-services-location; its tasks never complete under Robolectric):
// com.google.android.gms.location.LocationSettingsResponse: the result of
// SettingsClient.checkLocationSettings (ignored by the app).
package com.google.android.gms.location;

public final class LocationSettingsResponse {
    private final boolean gpsUsable;
    private final boolean networkLocationUsable;

    LocationSettingsResponse(boolean gpsUsable, boolean networkLocationUsable) {
        this.gpsUsable = gpsUsable;
        this.networkLocationUsable = networkLocationUsable;
    }

    /** Stand-in only: whether the GPS provider is on. */
    public boolean isGpsUsable() {
        return gpsUsable;
    }

    /** Stand-in only: whether the network provider is on. */
    public boolean isNetworkLocationUsable() {
        return networkLocationUsable;
    }
}
