// Stand-in for fused location (play-services-location; its tasks never complete under Robolectric):
// com.google.android.gms.location.SettingsClient, written from the app's call site
// (checkLocationSettings, result ignored). Asks android.location.LocationManager whether the GPS
// or network provider is on: succeeds if one is, else fails with ApiException status 6
// (RESOLUTION_REQUIRED), as the real client does when settings need changing.
package com.google.android.gms.location;

import android.content.Context;
import android.location.LocationManager;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class SettingsClient {
    private final Context context;

    SettingsClient(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public Task<LocationSettingsResponse> checkLocationSettings(LocationSettingsRequest request) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        boolean gps = manager != null && enabled(manager, LocationManager.GPS_PROVIDER);
        boolean network = manager != null && enabled(manager, LocationManager.NETWORK_PROVIDER);
        if (gps || network) {
            return Tasks.forResult(new LocationSettingsResponse(gps, network));
        }
        return Tasks.forException(new ApiException(new Status(6, "Location settings are not satisfied")));
    }

    private static boolean enabled(LocationManager manager, String provider) {
        try {
            return manager.isProviderEnabled(provider);
        } catch (RuntimeException e) {
            return false;
        }
    }
}
