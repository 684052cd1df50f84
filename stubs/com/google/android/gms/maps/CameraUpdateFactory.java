// Stand-in for Google Maps (play-services-maps; a renderer that does not run under Robolectric):
// com.google.android.gms.maps.CameraUpdateFactory, written from the app's call sites
// (newLatLngZoom, newLatLngBounds(bounds, padding), newLatLng, zoomTo, newCameraPosition).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {
    private CameraUpdateFactory() {
    }

    public static CameraUpdate newCameraPosition(CameraPosition cameraPosition) {
        if (cameraPosition == null) throw new NullPointerException("cameraPosition must not be null");
        return new CameraUpdate(CameraUpdate.NEW_CAMERA_POSITION, cameraPosition, null, 0f, null, 0);
    }

    public static CameraUpdate newLatLng(LatLng latLng) {
        if (latLng == null) throw new NullPointerException("latLng must not be null");
        return new CameraUpdate(CameraUpdate.NEW_LAT_LNG, null, latLng, 0f, null, 0);
    }

    public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
        if (latLng == null) throw new NullPointerException("latLng must not be null");
        return new CameraUpdate(CameraUpdate.NEW_LAT_LNG_ZOOM, null, latLng, zoom, null, 0);
    }

    /** Fits the bounds into the map view less padding pixels on each side (worked out when applied). */
    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
        if (bounds == null) throw new NullPointerException("bounds must not be null");
        return new CameraUpdate(CameraUpdate.NEW_LAT_LNG_BOUNDS, null, null, 0f, bounds, padding);
    }

    public static CameraUpdate zoomTo(float zoom) {
        return new CameraUpdate(CameraUpdate.ZOOM_TO, null, null, zoom, null, 0);
    }
}
